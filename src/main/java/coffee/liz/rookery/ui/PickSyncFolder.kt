/*
 * Asks the host to pick a folder into syncPath, leaving it unchanged on null.
 */
package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableState

class PickSyncFolder(private val m: AppModel, private val syncPath: MutableState<String>) {
    suspend operator fun invoke() {
        m.host.pickFolder("Sync folder")?.let { syncPath.value = it }
    }
}
