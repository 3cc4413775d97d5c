package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BldScreen(m: AppModel) {
    val mode = m.bldMode
    Column(Modifier.fillMaxSize()) {
        val narrow = LocalNarrow.current
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Narrow layouts use the short tab names and the smaller label style.
            Tabs(
                BldMode.entries,
                mode,
                { if (narrow) it.short else it.label },
                { m.bldMode = it },
                Modifier.weight(1f),
                if (narrow) Rk.t.label else null
            )
            val b = m.bld
            // The session score is hidden on narrow layouts and until at least one answer is
            // counted, so 0/0 never shows.
            if (!narrow && b.sessionTotal > 0)
                Label("${b.sessionRight}/${b.sessionTotal}", color = Rk.c.inkDim, font = Rk.t.mono)
        }
        Gap(6.dp)
        // The weight gives the trainer all the height left below the tab row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // This covers every BldMode, so a new entry will not compile until it gets a screen
            // here.
            when (mode) {
                BldMode.P2W -> PairToWord(m)
                BldMode.W2P -> WordToPair(m)
                BldMode.TARGETS -> Targets(m)
                BldMode.MEMO -> MemoTrainer(m)
                BldMode.PAIRS -> PairsScreen(m)
            }
        }
    }
}
