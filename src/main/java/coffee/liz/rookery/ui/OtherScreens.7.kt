package coffee.liz.rookery.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bt.BleAdvertisement
import java.util.Locale

@Composable
fun SmartCubes(contentPadding: PaddingValues) {
    val model: CubeModel = viewModel()
    val environment by model.environment.collectAsState()
    val known = model.known.collectAsState().value
    val nearby = model.nearby.collectAsState().value
    val scanning by model.scanning.collectAsState()
    // This is null when the composition's context isn't an Activity.
    val activity = LocalContext.current as? Activity

    // Back is only intercepted while a pairing QR is showing. It closes the QR, the same as "close
    // qr", rather than leaving the screen.
    BackHandler(enabled = environment.pairingQrPayload != null) {
        model.clearPairQr()
    }

    Screen(contentPadding, selectedTab = 1) {
        Header("smart cubes")
        // The first matching branch wins. Missing bluetooth LE support hides the "off" message,
        // and a disabled adapter hides the permission prompt.
        when {
            environment.bluetoothUnsupported -> {
                Label(
                    "this device doesn't support bluetooth le, so smart cubes are unavailable here.",
                    color = Rk.c.inkDim, style = Rk.t.body
                )
            }
            !environment.bluetoothEnabled -> {
                Label("bluetooth is off. turn it on in this device's settings to find nearby smart cubes.",
                    color = Rk.c.inkDim, style = Rk.t.body)
                Spacer(Modifier.height(8.dp))
                Row {
                    RetroButton("open bluetooth settings", onClick = {
                        Toast.makeText(activity, "turn on bluetooth in settings", Toast.LENGTH_LONG).show()
                    }, style = Rk.t.label)
                }
            }
            environment.permissionsMissing -> {
                Label("the scanner needs nearby-device/bluetooth permission to find your smart cube.",
                    color = Rk.c.inkDim, style = Rk.t.body)
                Spacer(Modifier.height(8.dp))
                Row {
                    RetroButton("grant permission", onClick = {
                        Toast.makeText(activity, "grant nearby-device permission in settings", Toast.LENGTH_LONG).show()
                    }, style = Rk.t.label)
                }
            }
            else -> {
                // smart cubes (connected + known)
                Label("smart cubes", style = Rk.t.blockHead)
                Box(modifier = Modifier.border(1.dp, Rk.c.accent).padding(8.dp)) {
                    val connected = model.connected
                    val myMac = model.settings.myPairedCubeMac
                    // With no connection, the box shows a prompt instead of the sprite and the
                    // name.
                    if (connected != null) {
                        coffee.liz.rookery.io.cube.CubeSpriteView(connection = connected, modifier = Modifier.size(160.dp))
                        Spacer(Modifier.height(4.dp))
                        // A connected cube with an empty name shows as "(unnamed)".
                        Label("connected: ${connected.name().ifEmpty { "(unnamed)" }}", style = Rk.t.body)
                        // "Primary" means the connected cube's MAC matches the one saved in
                        // settings. Any other cube counts as a guest.
                        Label(
                            if (connected.mac == myMac) "your primary cube" else "guest cube",
                            color = Rk.c.inkDim, style = Rk.t.label)
                    } else {
                        Label("no cube connected. scan below and tap pair to add one.",
                            color = Rk.c.inkDim, style = Rk.t.body)
                    }
                }
                // QR pairing is only offered when the model is persistent. Otherwise the screen
                // only points to the main screen.
                if (model.persistent) {
                    Spacer(Modifier.height(4.dp))
                    Row {
                        RetroButton("add by qr code…", onClick = {
                            Toast.makeText(activity, "scan your cube's qr code", Toast.LENGTH_SHORT).show()
                        }, style = Rk.t.label)
                    }
                    // The QR block only shows while the environment holds a payload. Clearing it
                    // through the button or back removes the block.
                    environment.pairingQrPayload?.let { qr ->
                        Spacer(Modifier.height(4.dp))
                        Box(modifier = Modifier.border(1.dp, Rk.c.accent).padding(8.dp)) {
                            QrCodeView(payload = qr, modifier = Modifier.size(160.dp))
                        }
                        Spacer(Modifier.height(2.dp))
                        // The raw payload is clipped to two lines under the code.
                        Text(qr, color = Rk.c.inkDim, style = Rk.t.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(2.dp))
                        Row {
                            RetroButton("close qr", onClick = { model.clearPairQr() }, style = Rk.t.label)
                        }
                    }
                } else {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "manage smart cube pairing and connections from the main screen. this view shows your paired cubes.",
                        color = Rk.c.inkDim, style = Rk.t.body)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "no smart cube? pick a different sprite source with the \"sprites\" button on the build screen — image files, webp animations, sprite sheets, or live previews from your device's apps.",
                    color = Rk.c.inkDim, style = Rk.t.body)

                // discover
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label(
                        if (scanning) "searching for smart cubes…" else "discover smart cubes",
                        style = Rk.t.blockHead,
                        modifier = Modifier.weight(1f))
                    RetroButton("rescan", onClick = { model.scan() }, style = Rk.t.label)
                }
                // Every column has weight 2f, so the table splits into equal thirds. Known cubes
                // come first, then scan results, and a device can appear in both lists.
                Table {
                    Row {
                        HeaderCell("name", 2f)
                        HeaderCell("address", 2f)
                        HeaderCell("", 2f)
                    }

                    // known (known on this device)
                    known.forEach { d ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Cell(d.name, width = 2f, style = Rk.t.body)
                            Cell(d.mac, width = 2f, style = Rk.t.mono.copy(fontSize = 12.sp))
                            Row(verticalAlignment = Alignment.Top, modifier = Modifier.weight(2f)) {
                                RetroButton("connect", onClick = { model.connectKnown(d) }, style = Rk.t.label)
                                RetroButton("forget", onClick = { model.forget(d.mac) }, style = Rk.t.label)
                            }
                        }
                    }

                    // nearby (discovered by scan)
                    nearby.forEach { ad: BleAdvertisement ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Advertisements without a name show "?".
                            Cell(ad.name ?: "?", width = 2f, style = Rk.t.body)
                            Cell(ad.address, width = 2f, style = Rk.t.mono.copy(fontSize = 12.sp))
                            Row(verticalAlignment = Alignment.Top, modifier = Modifier.weight(2f)) {
                                RetroButton("pair", onClick = { model.pair(ad) }, style = Rk.t.label)
                                // Signal strength only shows when the advertisement reports one.
                                ad.rssi?.let { Label(" ${it} dBm", color = Rk.c.inkDim, style = Rk.t.label, modifier = Modifier.padding(vertical = 4.dp)) }
                            }
                        }
                    }
                }
            }
        }
    }
}

// Letter entry for one sticker: keeps only the first letter typed and, once there is one,
// stores it in the setup's scheme and closes the editor.
private fun onLetterInput(
    bld: BldModel,
    setup: BldSetup,
    type: PieceType,
    pos: Int,
    v: MutableState<String>,
    editing: MutableState<Pair<PieceType, Int>?>,
    nv: String,
) {
    // Locale.ROOT keeps the uppercase mapping the same whatever the device language. Filtering
    // after uppercasing keeps only letters, so "3b" becomes "B", "ab" becomes "A", and "7" becomes
    // an empty string.
    val c = nv.uppercase(Locale.ROOT).filter { it.isLetter() }.take(1)
    v.value = c
    // With no letter, the field is cleared but nothing is stored and the editor stays open, so the
    // user can type again.
    if (c.isNotEmpty()) {
        // c[0] always exists here because of the isNotEmpty check.
        bld.updateSetup(setup.copy(scheme = assign(setup.scheme, type, pos, c[0])))
        // The editor only closes after a letter is stored.
        editing.value = null
    }
}
