package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun SmartCubes(m: AppModel) {
    val c = m.cube
    Heading("smart cube")
    // Without a backend, only the heading and this note are drawn.
    if (c.backend == null) { Label("no Bluetooth on this platform", c = Rk.c.inkDim); return }

    // ---- auto-start delay after the scramble ----
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Label("auto-start after scramble: ", c = Rk.c.inkDim)
        // The delay list is in seconds.
        val delays = listOf(-1, 0, 1, 2, 3) // -1 = off
        Tabs(
            options = delays,
            selected = m.autoStart,
            labelOf = { d -> if (d < 0) "off" else "${d}s" },
            onSelect = { m.changeAutoStart(it) },
            t = Rk.t.label,
        )
    }

    // ---- connected device + live state ----
    c.connected?.let { dev ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Label(dev.name ?: dev.address)
            Label("   " + listOfNotNull(
                c.hardware,
                c.battery?.let { "battery $it%" },
                "${c.moves} moves",
                c.lastMove,
            ).joinToString("  ·  "), c = Rk.c.inkDim, t = Rk.t.label)
        }
        // The live state as a cube net, once all 54 facelets are known.
        c.facelets?.takeIf { it.length == 54 }?.let { f ->
            Gap(4.dp)
            // A character outside "URFDLB" gives -1 from indexOf and is drawn as index 0, so 'X'
            // shows in the same colour as 'U' instead of failing.
            CubeNet(IntArray(54) { "URFDLB".indexOf(f[it]).coerceAtLeast(0) }, cell = 16.dp)
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            RetroButton("mark solved", { c.markSolved() }, hint = "tell the cube it is solved now")
            Label(" · ", c = Rk.c.inkDim, modifier = Modifier.padding(vertical = 4.dp))
            RetroButton("disconnect", { c.disconnect() })
        }
        // While a cube is connected, the device list and scan controls are not shown.
        return
    }

    // ---- devices: the known ones first, then other advertisers, strongest signal first ----
    val known = m.repo.devices()
    // Addresses are uppercased here because advertised and stored MACs may differ in case.
    val knownMacs = known.map { it.mac.uppercase() }.toSet()
    // An advertiser is hidden if its address matches a known cube, ignoring case, or its name
    // equals a known cube's name. Missing signal strength sorts as -999, so those advertisers go
    // last.
    val others = c.found.values.filter { ad ->
        ad.address.uppercase() !in knownMacs &&
            known.none { it.name == ad.name }
    }.sortedByDescending { it.rssi ?: -999 }

    if (known.isNotEmpty() || others.isNotEmpty()) {
        Table {
            for (k in known) {
                val mine = c.connected?.address.equals(k.mac, ignoreCase = true)
                val nearby = c.found.values.any { it.address.equals(k.mac, ignoreCase = true) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Label("  ${k.id.replaceFirstChar { it.uppercase() }}: ",
                        c = Rk.c.accent)
                    Label(k.mac, c = Rk.c.inkDim)
                    Label("  ${if (nearby) "nearby" else "not seen"}${k.name?.let { "  $it" } ?: ""}",
                        c = Rk.c.inkDim, t = Rk.t.label)
                    if (mine) {
                        RetroButton("disconnect", { c.disconnect() })
                    } else if (nearby) {
                        RetroButton("connect", { c.connectKnown(k) })
                    }
                    RetroButton("forget", { c.forget(k.mac) })
                }
            }
            for (ad in others) {
                // Only an explicit false for isBuilding counts here; a null isBuilding does not
                // mark the advertiser as solved.
                val solvedState = ad.isBuilding == false || ad.isMat == true ||
                    ad.name?.contains("solv", ignoreCase = true) == true
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Label(" ${ad.rssi?.let { "$it dBm" } ?: ""} ", c = Rk.c.inkDim)
                    Label(ad.name ?: "(unnamed)", c = if (ad.isCube || ad.isMat == true) Rk.c.text
                        else Rk.c.inkDim)
                    Label("  ${ad.address}", c = Rk.c.inkDim, t = Rk.t.label)
                    if (ad.isBuilding != null)
                        Label("building(blocks)", c = Rk.c.inkDim, t = Rk.t.label)
                    if (ad.isMat != null || solvedState)
                        Label("state-named: ${if (solvedState) "solved" else "unsolved"}",
                            c = Rk.c.inkDim, t = Rk.t.label)
                    if (ad.manufacturerData.isNotEmpty())
                        // Masking with 0xFF prints each byte as two hex digits. Without it, byte
                        // -1 would format as FFFFFFFF rather than FF.
                        Label("mfr ${ad.manufacturerData.joinToString(" ") { b -> "%02X".format(b.toInt() and 0xFF) }}",
                            c = Rk.c.inkDim, t = Rk.t.label)
                    if (ad.isCube) {
                        RetroButton("connect", { c.connect(ad) })
                        // The new id counts the known cubes shown on this pass: with two known,
                        // the next is "cube3".
                        RetroButton("＋ add to my cubes", {
                            c.forget(ad.address)
                            Repo.saveKnownCube(id = "cube${known.size + 1}",
                                name = ad.name ?: "cube", mac = ad.address)
                        })
                    }
                }
            }
        }
    }

    // ---- scan controls + status ----
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (c.scanning) RetroButton("stop", { c.stopScan() })
        else RetroButton("scan", { c.scan() })
        // An empty status reads "scanning" during a scan and stays blank otherwise.
        Label("  ${c.status.ifEmpty { if (c.scanning) "scanning" else "" }}",
            c = Rk.c.inkDim, t = Rk.t.label)
    }
}
