package coffee.liz.rookery.ui

/** Runs a sync of the store and returns what it reports. */
internal class AppModelSync(
    private val model: AppModel,
) {
    suspend fun run(): Int {
        // The count is whatever the store's sync reports, passed back unchanged.
        return model.repo.store.sync()
    }
}
