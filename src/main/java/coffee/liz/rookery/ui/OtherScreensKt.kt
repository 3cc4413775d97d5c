package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Settings screen body: the left column holds the timer, appearance, sync folder and image search
// controls plus the smart cube and Stackmat sections; the right column holds the BLD setup.
@Composable
private fun SettingsScreen(m: AppModel) {
    // Draft of the sync folder, read from the host only on first composition, so typing never
    // writes through until apply.
    val syncPath = remember { mutableStateOf(m.host.syncFolder) }
    // Once set, this stays true for as long as the screen is composed, even if the draft is edited
    // back.
    val moved = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    WideOrNarrowPane("preferences", "tie it all together", m.data, { BldSetup(m) }) { narrow, left, right ->
        Column(left) {
        Heading("timer")
        Checkbox("WCA inspection", m.inspection) { m.inspection = it }
        Checkbox("show hundredths while running", m.runningHundredths) { m.runningHundredths = it }
        Checkbox("sound", m.sound) { m.sound = it }
        Row {
            RetroButton("test PB sound", action = { m.testChime() })
            Label(" \u00b7 ", modifier = Modifier.padding(vertical = 4.dp), color = Rk.c.inkDim)
            RetroButton("test PB animation", action = { m.testParty() })
        }
        Hr()
        Heading("appearance")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("theme: ", color = Rk.c.inkDim)
            Tabs(
                ThemeMode.entries,
                m.themeMode,
                { when (it) { ThemeMode.SYSTEM -> "system"; ThemeMode.LIGHT -> "light"; ThemeMode.DARK -> "dark" } },
                { m.setTheme(it) },
            )
        }
        Checkbox("reduce motion", m.reducedMotion) { m.reducedMotion = it }
        Hr()
        Heading("sync folder")
        Row(verticalAlignment = Alignment.CenterVertically) {
            RetroField(
                value = syncPath.value,
                onValueChange = { syncPath.value = it },
                modifier = Modifier.weight(1f),
                style = Rk.t.mono.copy(fontSize = 13.sp),
                contentDescription = "sync folder",
            )
            Spacer(Modifier.width(6.dp))
            // Runs in the composition's scope, so it is cancelled if the screen leaves
            // composition.
            RetroButton("browse", action = { scope.launch { browseSyncFolder(m, syncPath) } })
            // Enabled only while the draft differs from the host value, so it turns off again
            // right after applying.
            RetroButton("apply", enabled = syncPath.value != m.host.syncFolder, action = {
                m.host.syncFolder = syncPath.value
                moved.value = true
            })
        }
        // The new sync folder only takes effect after a restart.
        if (moved.value) Label("Restart to apply.", color = Rk.c.gold)
        Hr()
        Heading("image search")
        // Cleared after saving, so the typed key does not linger in this field.
        val key = remember { mutableStateOf("") }
        // With a key stored, the key itself is never shown again; only removal is offered.
        if (m.braveKey != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("Brave key set (synced)  ")
                RetroButton("remove", action = { m.changeBraveKey(null) })
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RetroField(
                    value = key.value,
                    onValueChange = { key.value = it.trim() },
                    modifier = Modifier.weight(1f),
                    placeholder = "Brave Search API key",
                    style = Rk.t.mono.copy(fontSize = 13.sp),
                    contentDescription = "Brave Search API key",
                )
                RetroButton("save", enabled = key.value.isNotBlank(), action = {
                    m.changeBraveKey(key.value)
                    key.value = ""
                })
            }
        }
        Hr()
        SmartCubes(m)
        Hr()
        Stackmat(m)
        }
        Column(right) {
            // In the narrow layout the columns stack, so this divider separates BLD setup from the
            // sections above.
            if (narrow) Hr()
            BldSetup(m)
        }
    }
}
