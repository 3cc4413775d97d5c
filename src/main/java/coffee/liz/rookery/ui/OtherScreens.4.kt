package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.model.formatTime

@Composable
private fun Stackmat(m: AppModel) {
    Heading("stackmat")
    Checkbox("use stackmat", m.stackmat.enabled, m.stackmat::change)

    // A null entry stands for the default input.
    val inputs = remember { listOf<String?>(null) + m.host.audioInputs() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("input: ", color = Rk.c.inkDim)
        // A saved input that is no longer listed falls back to null, which selects the "default"
        // tab.
        Tabs(inputs, m.stackmat.input.takeIf { it in inputs }, { it ?: "default" },
            remember(m.stackmat) { { it: String? -> m.stackmat.chooseInput(it) } },
            style = Rk.t.label)
    }

    val error = m.stackmat.error
    if (error != null) Label(error, color = Rk.c.bad)
    if (m.stackmat.enabled) {
        val p = m.stackmat.packet
        // First match wins, so running outranks ready and hands down; an unrecognised status reads
        // as "reset".
        val status = when {
            p == null -> "reset"
            p.running -> "running"
            p.ready -> "ready"
            p.handsDown -> "hands down"
            p.status == 'S' -> "stopped"
            else -> "reset"
        }
        // Without a live signal, level shows as a truncated percentage, e.g. 0.427 gives 42.
        val detail = if (m.stackmat.live && p != null)
            "signal ok  \u00b7  ${p.ms.formatTime()}  \u00b7  $status"
        else "no signal  \u00b7  level ${(m.stackmat.level * 100).toInt()}"
        val mono = Rk.t.mono
        val bright = if (m.stackmat.live) Rk.c.ink else Rk.c.gold
        Label(detail, color = bright, style = mono.let { it.copy(fontSize = 13.sp) })
    }
}
