package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Import screen: one button per supported source app, followed by the log of import results.
@Composable
fun ImportScreen(m: AppModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).widthIn(max = 760.dp)
    ) {
        Heading("import")
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            RetroButton("csTimer (.txt)", onClick = { m.importCsTimer() })
        }
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            RetroButton("Letter Pair Gym (.zip)", onClick = { m.importLetterPairGym() })
        }
        // With an empty log the screen shows only the heading and buttons, with no divider.
        if (m.importLog.isNotEmpty()) {
            Hr()
            for (line in m.importLog) {
                // Failures, warnings, indented detail lines and summary lines each get their own colour
                Label(
                    line,
                    style = Rk.t.mono.copy(fontSize = 13.sp),
                    color = when {
                        // Order matters: a line containing both "failed" and "warning" is coloured
                        // as a failure, and an indented line mentioning either takes that colour
                        // instead of ink.
                        line.contains("failed") -> Rk.c.bad
                        line.contains("warning") -> Rk.c.gold
                        line.startsWith(" ") -> Rk.c.ink
                        else -> Rk.c.heading
                    },
                )
            }
        }
    }
}
