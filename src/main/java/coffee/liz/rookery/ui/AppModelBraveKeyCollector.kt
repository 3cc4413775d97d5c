package coffee.liz.rookery.ui

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the model on every emission and picks up the Brave key once a non-blank one is stored. */
internal class AppModelBraveKeyCollector(
    private val model: AppModel,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model.refresh()
        // Once a key is set it is kept; later emissions only refresh.
        if (model.braveKey == null) {
            // A missing or blank preference leaves the key null, so the next emission retries.
            model.braveKey = model.repo.pref("braveApiKey").orEmpty().ifBlank { null }
        }
    }
}
