package coffee.liz.rookery.ui

/** Passes a facelet string to [AppModel.onCubeFacelets]. */
internal class AppModelCubeFaceletsRef(
    private val model: AppModel,
) : (String) -> Unit {
    override fun invoke(facelets: String) {
        // The facelet string is forwarded as is; nothing is checked here.
        model.onCubeFacelets(facelets)
    }
}
