package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// This file shows part 2 of 8 of the top-level functions in OtherScreens.kt. This part holds the
// SettingsScreen composable, which lays its settings body out in a scrolling column on narrow
// screens and in a scrolling row otherwise. Members used here and declared in other parts:
//   @Composable private fun settingsContent(m: AppModel, scope: CoroutineScope, syncPath: MutableState<String>, moved: MutableState<Boolean>, narrow: Boolean, left: Modifier, right: Modifier)

// ── Settings ─────────────────────────────────────────────────────────────────
@Composable
fun SettingsScreen(m: AppModel) {
    val scope = rememberCoroutineScope()
    // remember has no key, so this keeps its first value from m.host.syncFolder and later changes
    // there do not reset it while the screen stays composed.
    val syncPath = remember { mutableStateOf(m.host.syncFolder) }
    val moved = remember { mutableStateOf(false) }
    val narrow = LocalNarrow.current

    // Narrow: a vertical column; wide: a horizontal weight-split over a shared
    // vertical scroll. Each panel caps to a readable width as it stretches.
    val body: @Composable (Modifier, Modifier) -> Unit = { left, right ->
        settingsContent(m, scope, syncPath, moved, narrow, left, right)
    }
    // Both branches pass two modifiers to the same body, so only the layout differs.
    if (narrow) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { body(Modifier.fillMaxWidth(), Modifier.fillMaxWidth()) }
    } else {
        // One scroll state on the Row moves both panels together.
        Row(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier.weight only exists in RowScope, so these modifiers must be built inside the
            // Row. Equal weights split the width evenly, and each panel stops at 560dp.
            body(Modifier.weight(1f).widthIn(max = 560.dp),
                 Modifier.weight(1f).widthIn(max = 560.dp))
        }
    }

}
