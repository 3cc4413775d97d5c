/*
 * Compose screens for importing data and for settings. ImportScreen starts an import through the
 * AppModel and colours each line of its import log. SettingsScreen picks a narrow column or wide
 * row layout and hands two modifiers to settingsContent, which fills a left column of general,
 * smart cube and Stackmat sections and a right column holding the blindfolded setup. State lives
 * in AppModel, except for drafts kept locally: the sync path, the key field and the sticker being
 * re-lettered. In the BLD section, a picked sticker is resolved by target, and a typed letter
 * passes through onLetterInput and assign before the setup is updated.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.LetterScheme
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bt.GanCubeConnector
import coffee.liz.rookery.model.CubeDevice
import coffee.liz.rookery.model.formatTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Import screen: one button per supported source app, followed by the log of import results.
@Composable
fun ImportScreen(m: AppModel) {
    // widthIn comes after verticalScroll, so the scrolled content is capped at 760dp wide, not the
    // viewport.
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
        // The divider and log appear only after at least one import has written a line.
        if (m.importLog.isNotEmpty()) {
            Hr()
            for (line in m.importLog) {
                // Failures, warnings, indented detail lines and summary lines each get their own colour
                Label(
                    line,
                    style = Rk.t.mono.copy(fontSize = 13.sp),
                    color = when {
                        // The order of checks decides the colour: an indented line containing
                        // "failed" is shown in the bad colour, not ink, because the first match
                        // wins.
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

// The SettingsScreen composable lays its settings body out in a scrolling column on narrow
// screens and in a scrolling row otherwise.
// ── Settings ─────────────────────────────────────────────────────────────────
@Composable
fun SettingsScreen(m: AppModel) {
    // The scope is passed down so the browse button can run the folder picker as a coroutine.
    val scope = rememberCoroutineScope()
    // Draft of the sync folder, seeded once from the host; edits stay here until apply copies them
    // back.
    val syncPath = remember { mutableStateOf(m.host.syncFolder) }
    // Set by apply and never cleared here, so the restart notice stays up for as long as this
    // composition lives.
    val moved = remember { mutableStateOf(false) }
    val narrow = LocalNarrow.current

    // Narrow: a vertical column; wide: a horizontal weight-split over a shared
    // vertical scroll. Each panel caps to a readable width as it stretches.
    val body: @Composable (Modifier, Modifier) -> Unit = { left, right ->
        settingsContent(m, scope, syncPath, moved, narrow, left, right)
    }
    if (narrow) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { body(Modifier.fillMaxWidth(), Modifier.fillMaxWidth()) }
    } else {
        Row(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row evenly, and each half stops growing at 560dp.
            body(Modifier.weight(1f).widthIn(max = 560.dp),
                 Modifier.weight(1f).widthIn(max = 560.dp))
        }
    }

}

// Settings screen body: the left column holds the timer, appearance, sync folder and image search
// controls plus the smart cube and Stackmat sections; the right column holds the BLD setup.
// The sync folder field edits a draft (syncPath), so typing never writes through until apply.
@Composable
private fun settingsContent(
    m: AppModel,
    scope: CoroutineScope,
    syncPath: MutableState<String>,
    moved: MutableState<Boolean>,
    narrow: Boolean,
    left: Modifier,
    right: Modifier,
) {
        // Both columns are filled in one call, so the narrow and wide layouts share the same
        // section order.
        Column(left) {
        Heading("timer")
        Checkbox("WCA inspection", m.inspection, InspectionToggle(m))
        Checkbox("show hundredths while running", m.runningHundredths, RunningHundredthsToggle(m))
        Checkbox("sound", m.sound, SoundToggle(m))
        Row {
            RetroButton("test PB sound", onClick = { m.testChime() })
            Label(" \u00b7 ", modifier = Modifier.padding(vertical = 4.dp), color = Rk.c.inkDim)
            RetroButton("test PB animation", onClick = { m.testParty() })
        }
        Hr()
        Heading("appearance")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("theme: ", color = Rk.c.inkDim)
            // The label lambda maps each ThemeMode entry to its lowercase tab caption.
            Tabs(
                ThemeMode.entries,
                m.themeMode,
                { when (it) { ThemeMode.SYSTEM -> "system"; ThemeMode.LIGHT -> "light"; ThemeMode.DARK -> "dark" } },
                { m.setTheme(it) },
            )
        }
        Checkbox("reduce motion", m.reducedMotion, ReducedMotionToggle(m))
        Hr()
        Heading("sync folder")
        Row(verticalAlignment = Alignment.CenterVertically) {
            RetroField(
                value = syncPath.value,
                onValueChange = { syncPath.value = it },
                modifier = Modifier.weight(1f),
                style = Rk.t.mono.copy(fontSize = 13.sp),
                description = "sync folder",
            )
            Spacer(Modifier.width(6.dp))
            // The picker runs in the screen's coroutine scope and is given the draft state, not
            // the host setting.
            RetroButton("browse", onClick = { scope.launch { PickSyncFolder(m, syncPath)() } })
            // Apply is enabled only while the draft differs from the stored folder; clicking
            // writes the draft to the host and raises the restart notice.
            RetroButton("apply", enabled = syncPath.value != m.host.syncFolder, onClick = {
                m.host.syncFolder = syncPath.value
                moved.value = true
            })
        }
        // The new sync folder only takes effect after a restart.
        if (moved.value) Label("Restart to apply.", color = Rk.c.gold)
        Hr()
        Heading("image search")
        // Local draft for a new key; it is never filled from the stored key.
        val key = remember { mutableStateOf("") }
        // Once a key is stored, only a remove button is offered, so the stored value is never
        // shown in a field.
        if (m.braveKey != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Label("Brave key set (synced)  ")
                RetroButton("remove", onClick = { m.changeBraveKey(null) })
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RetroField(
                    value = key.value,
                    onValueChange = { key.value = it.trim() },
                    modifier = Modifier.weight(1f),
                    placeholder = "Brave Search API key",
                    style = Rk.t.mono.copy(fontSize = 13.sp),
                    description = "Brave Search API key",
                )
                // Save requires a non-blank draft, then clears the field after handing the key to
                // the model.
                RetroButton("save", enabled = key.value.isNotBlank(), onClick = {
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
            // When narrow, the columns stack vertically, so a rule separates the BLD section from
            // the Stackmat section above it.
            if (narrow) Hr()
            BldSetup(m)
        }
}

/**
 * Smart cube section: shows the connected cube's live state, or otherwise the known and
 * advertising devices plus scan controls.
 */
@Composable
private fun SmartCubes(m: AppModel) {
    val c = m.cube
    Heading("smart cube")
    // Without a Bluetooth backend, the section ends after this notice and shows no delay, device
    // or scan controls.
    if (c.backend == null) { Label("no Bluetooth on this platform", color = Rk.c.inkDim); return }

    // ---- auto-start delay after the scramble ----
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Label("auto-start after scramble: ", color = Rk.c.inkDim)
        val delays = listOf(-1, 0, 1, 2, 3) // -1 = off
        // Captions come from the delay value: -1 reads "off" and 2 reads "2s".
        Tabs(
            items = delays,
            selected = m.autoStart,
            label = { d -> if (d < 0) "off" else "${d}s" },
            onSelect = { m.changeAutoStart(it) },
            style = Rk.t.label,
        )
    }

    // ---- connected device + live state ----
    c.connected?.let { dev ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A device without a name is shown by its address.
            Label(dev.name ?: dev.address)
            // listOfNotNull drops absent parts. For example, with no hardware, battery 80, 12
            // moves and last move R', this reads "battery 80%  ·  12 moves  ·  R'".
            Label("   " + listOfNotNull(
                c.hardware,
                c.battery?.let { "battery $it%" },
                "${c.moves} moves",
                c.lastMove,
            ).joinToString("  ·  "), color = Rk.c.inkDim, style = Rk.t.label)
        }
        // The live state as a cube net, once all 54 facelets are known.
        c.facelets?.takeIf { it.length == 54 }?.let { f ->
            Gap(4.dp)
            // Each facelet character is turned into its index in "URFDLB", so 'F' becomes 2; any
            // other character gives -1, which is raised to 0.
            CubeNet(IntArray(54) { "URFDLB".indexOf(f[it]).coerceAtLeast(0) }, cell = 16.dp)
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            RetroButton("mark solved", { c.markSolved() }, description = "tell the cube it is solved now")
            Label(" · ", color = Rk.c.inkDim, modifier = Modifier.padding(vertical = 4.dp))
            RetroButton("disconnect", { c.disconnect() })
        }
        // While a cube is connected, the device list and scan controls are not shown.
        return
    }

    // ---- devices: the known ones first, then other advertisers, strongest signal first ----
    // Reading the store version makes the list recompose when a cube is forgotten or added.
    m.repo.store.version.collectAsState().value
    // Known devices come from the repository; advertisers come from the connector's scan results.
    val known = m.repo.devices()
    val knownMacs = known.map { it.mac.uppercase() }.toSet()
    // An advertiser is dropped if its address matches a known MAC in any letter case, or if its
    // name matches a known device's name.
    val others = c.found.values.filter { ad ->
        ad.address.uppercase() !in knownMacs &&
            known.none { it.name == ad.name }
    }.sortedByDescending { it.rssi ?: -999 }

    if (known.isNotEmpty() || others.isNotEmpty()) {
        Table {
            for (k in known) {
                val mine = c.connected?.address.equals(k.mac, ignoreCase = true)
                // A known cube is "nearby" only if the current scan results include its MAC,
                // compared case-insensitively.
                val nearby = c.found.values.any { it.address.equals(k.mac, ignoreCase = true) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Label("  ${k.protocol.replaceFirstChar { it.uppercase() }}: ",
                        color = Rk.c.accent)
                    Label(k.mac, color = Rk.c.inkDim)
                    // A saved name, when present, is appended after the seen status.
                    Label("  ${if (nearby) "nearby" else "not seen"}${k.name?.let { "  $it" } ?: ""}",
                        color = Rk.c.inkDim, style = Rk.t.label)
                    if (mine) {
                        RetroButton("disconnect", { c.disconnect() })
                    } else if (nearby) {
                        // Connect is offered only for cubes seen in the scan; forget is always
                        // offered.
                        RetroButton("connect", { c.connectKnown(k) })
                    }
                    RetroButton("forget", { c.forget(k.mac) })
                }
            }
            for (ad in others) {
                // Advertised names containing "solv" in any case get an extra state label.
                val solvedState = ad.name?.contains("solv", ignoreCase = true) == true
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Label(" ${ad.rssi?.let { "$it dBm" } ?: ""} ", color = Rk.c.inkDim)
                    Label(ad.name ?: "(unnamed)", color = if (GanCubeConnector.isGanCube(ad)) Rk.c.ink
                        else Rk.c.inkDim)
                    Label("  ${ad.address}", color = Rk.c.inkDim, style = Rk.t.label)
                    if (solvedState)
                        Label("state-named: ${if (solvedState) "solved" else "unsolved"}",
                            color = Rk.c.inkDim, style = Rk.t.label)
                    if (ad.manufacturerData.isNotEmpty())
                        // Manufacturer bytes from all entries are joined as hex. Masking with 0xFF
                        // stops signed bytes from widening to negative ints, so byte -1 prints as
                        // "FF".
                        Label("mfr ${ad.manufacturerData.values.flatMap { it.asList() }.joinToString(" ") { b -> "%02X".format(b.toInt() and 0xFF) }}",
                            color = Rk.c.inkDim, style = Rk.t.label)
                    if (GanCubeConnector.isGanCube(ad)) {
                        RetroButton("connect", { c.pair(ad) })
                        // Only adverts that GanCubeConnector recognises get connect and save
                        // buttons. Saving first calls forget on the address, then stores it with
                        // protocol "gan" and the name "cube" if it has none.
                        RetroButton("＋ add to my cubes", {
                            c.forget(ad.address)
                            m.repo.saveDevice(CubeDevice(ad.address, ad.name ?: "cube", "gan"))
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
        // An empty status shows "scanning" during a scan and nothing otherwise.
        Label("  ${c.status.ifEmpty { if (c.scanning) "scanning" else "" }}",
            color = Rk.c.inkDim, style = Rk.t.label)
    }
}

/**
 * Stackmat section: enable toggle, audio input choice, any error, and, when enabled, signal and
 * timer state.
 */
@Composable
private fun Stackmat(m: AppModel) {
    Heading("stackmat")
    Checkbox("use stackmat", m.stackmat.enabled, m.stackmat::change)

    // A null entry stands for the default input.
    val inputs = remember { listOf<String?>(null) + m.host.audioInputs() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("input: ", color = Rk.c.inkDim)
        // If the saved input is no longer offered, takeIf yields null, so the "default" tab is
        // highlighted instead.
        Tabs(inputs, m.stackmat.input.takeIf { it in inputs }, { it ?: "default" },
            remember(m.stackmat) { { it: String? -> m.stackmat.chooseInput(it) } },
            style = Rk.t.label)
    }

    val error = m.stackmat.error
    if (error != null) Label(error, color = Rk.c.bad)
    if (m.stackmat.enabled) {
        val p = m.stackmat.packet
        // Flags are checked in order: a packet both ready and hands-down shows "ready", and a
        // running packet shows "running" whatever its status char.
        val status = when {
            p == null -> "reset"
            p.running -> "running"
            p.ready -> "ready"
            p.handsDown -> "hands down"
            p.status == 'S' -> "stopped"
            else -> "reset"
        }
        // The timer readout needs both a live signal and a packet; otherwise the raw level is
        // shown as a percentage, so 0.42 becomes "level 42".
        val detail = if (m.stackmat.live && p != null)
            "signal ok  \u00b7  ${formatTime(p.ms)}  \u00b7  $status"
        else "no signal  \u00b7  level ${(m.stackmat.level * 100).toInt()}"
        val bright = if (m.stackmat.live) Rk.c.ink else Rk.c.gold
        Label(detail, color = bright, style = Rk.t.mono.copy(fontSize = 13.sp))
    }
}

/**
 * Blindfolded setup: pick the orientation and the buffers, then
 * optionally customize the lettering by clicking a sticker in the net.
 */
@Composable
private fun BldSetup(m: AppModel) {
    val bld = m.bld
    val s = bld.setup
    // Holds the piece type and position currently being re-lettered, or null when no editor is
    // open.
    val editing = remember { mutableStateOf<Pair<PieceType, Int>?>(null) }

    Heading("blindfolded")

    // Orientation.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label("orientation: ", color = Rk.c.inkDim)
        val opts = listOf(
            "yellow up, orange front" to "x2 y'",
            "white up, green front" to "",
            "yellow up, green front" to "z2",
            "white up, orange front" to "y'"
        )
        // A stored rotation that matches no option falls back to highlighting the first option.
        Tabs(opts, opts.firstOrNull { it.second == s.rotation } ?: opts[0],
            label = { it.first }, onSelect = { bld.updateSetup(s.copy(rotation = it.second)) },
            style = Rk.t.label)
    }

    // Buffers.
    for (type in listOf(PieceType.CORNER, PieceType.EDGE)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label((if (type == PieceType.CORNER) "corner" else "edge") + " buffer: ",
                color = Rk.c.inkDim)
            // candidate buffer positions; the first is the fallback
            val slots = if (type == PieceType.CORNER) listOf(0, 2, 1, 3) else listOf(1, 2, 0, 3)
            // Slots are compared by pieceId rather than position, so a stored buffer still
            // highlights the slot of its piece; if none matches, the first slot is highlighted.
            val current = slots.firstOrNull {
                Cube3.pieceId(type, it) == Cube3.pieceId(type, s.buffer(type))
            } ?: slots[0]
            Tabs(slots, current, label = { Cube3.pieceName(type, it) }, onSelect = {
                bld.updateSetup(if (type == PieceType.CORNER) s.copy(cornerBuffer = it)
                else s.copy(edgeBuffer = it))
            })
        }
    }

    // Lettering: show each sticker's letter; click a sticker to re-letter it.
    Gap()
    Label("lettering (click a sticker to change it)", color = Rk.c.inkDim)
    Gap(6.dp)
    // Smaller cells keep the net narrow enough for the narrow layout.
    val faceSize = if (LocalNarrow.current) 27.dp else 34.dp
    // Slots that target cannot resolve get no text or description and clear the editor when
    // picked.
    CubeNet(
        colors = s.solvedColors,
        cell = faceSize,
        text = { slot ->
            val target = target(slot) ?: return@CubeNet null
            s.scheme.letter(target.first, target.second).toString()
        },
        selected = editing.value?.let { pos -> Cube3.slotOf(pos.first, pos.second) },
        describe = { slot ->
            val target = target(slot) ?: return@CubeNet null
            Cube3.stickerName(target.first, target.second) + " " +
                s.scheme.letter(target.first, target.second)
        },
        onPick = { slot -> editing.value = target(slot) }
    )

    val pos = editing.value
    if (pos != null) {
        // Keyed on pos, so picking another sticker starts with an empty field.
        val v = remember(pos) { mutableStateOf("") }
        val fr = remember { FocusRequester() }
        // Focus is requested each time pos changes, and any failure from requestFocus is swallowed
        // so the editor still appears.
        LaunchedEffect(pos) { runCatching { fr.requestFocus() } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("${Cube3.stickerName(pos.first, pos.second)}: ")
            RetroField(v.value, onValueChange = { nv -> onLetterInput(bld, s, pos.first, pos.second, v, editing, nv) },
                modifier = Modifier.width(48.dp).focusRequester(fr),
                placeholder = "?", style = Rk.t.mono.copy(fontSize = 18.sp))
        }
    }

    // Replaces only the lettering with a default LetterScheme; orientation and buffers are kept.
    RetroButton("reset to Speffz", onClick = { bld.updateSetup(s.copy(scheme = LetterScheme())) })
}

// Finds which piece type and position a sticker slot belongs to, trying corners before edges.
private fun target(slot: Int): Pair<PieceType, Int>? {
    // Corners are tried first, so a slot both lookups would resolve is treated as a corner.
    Cube3.positionOf(PieceType.CORNER, slot)?.let { return PieceType.CORNER to it }
    Cube3.positionOf(PieceType.EDGE, slot)?.let { return PieceType.EDGE to it }
    return null
}

// Gives the letter to the position; a position that already held it receives the old letter instead.
private fun assign(s: LetterScheme, type: PieceType, pos: Int, letter: Char): LetterScheme {
    // Keeps letters unique by swapping. With corners starting "ABC", assigning 'C' to position 0
    // moves 'A' to position 2 and gives "CBA"; assigning a position its own letter changes
    // nothing.
    val arr = (if (type == PieceType.CORNER) s.corners else s.edges).toCharArray()
    val previous = arr[pos]
    val dup = arr.indexOf(letter)
    if (dup >= 0) arr[dup] = previous
    arr[pos] = letter
    return if (type == PieceType.CORNER) s.copy(corners = arr.concatToString())
    else s.copy(edges = arr.concatToString())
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
    // Locale.ROOT keeps case mapping the same in every locale. Typing "3b" yields "B", while
    // digits alone yield "" and leave the editor open with an empty field.
    val c = nv.uppercase(Locale.ROOT).filter { it.isLetter() }.take(1)
    v.value = c
    if (c.isNotEmpty()) {
        // The letter is assigned against the setup captured when the editor rendered, and closing
        // the editor hides the field.
        bld.updateSetup(setup.copy(scheme = assign(setup.scheme, type, pos, c[0])))
        editing.value = null
    }
}
