/*
 * Runs a tabbed set of trainers chosen by m.bldMode: letter pair to word, word to letter pair,
 * naming or finding targets on a scrambled cube, a timed memo trainer, and a pairs screen. The
 * composables keep their state in remembered Compose state and hand those state holders to
 * top-level functions, which grade an answer, call bld.record and bld.tally, and then replace the
 * question. New questions come from bld.pick with a prefixed key ("p2w:", "w2p:",
 * "find:"/"name:"), and a shared recent list steers the pick away from items just asked. The memo
 * trainer moves through the phases LOADING, MEMO, EXECUTE, RECALL and RESULT. Its per-round state
 * is keyed on a round counter, so raising that counter resets all of it at once.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coffee.liz.rookery.bld.BldSetup
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.epochMillis
import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.MemoSession
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.model.formatTime
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.PuzzleState
import coffee.liz.rookery.puzzle.Puzzles
import coffee.liz.rookery.srs.Grade
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for the trainers: a tab row above one trainer, with the trainer's Box taking the
 * remaining height through weight(1f). The right/total score appears only on wide layouts and only
 * after at least one answer, so a fresh session shows no "0/0".
 */
@Composable
fun BldScreen(m: AppModel) {
    val mode = m.bldMode
    Column(Modifier.fillMaxSize()) {
        // LocalNarrow is read once here and decides both the tab labels and whether the score is
        // shown.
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
            // Reads sessionRight and sessionTotal from m.bld, which bld.tally updates in every
            // trainer, so the label always shows the running score, e.g. "7/10".
            val b = m.bld
            if (!narrow && b.sessionTotal > 0)
                Label("${b.sessionRight}/${b.sessionTotal}", color = Rk.c.inkDim, style = Rk.t.mono)
        }
        Gap(6.dp)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // One branch per BldMode entry, so adding a mode means adding a branch here.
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

// A focusable box that grabs focus whenever `key` changes and forwards key-down presses to `onKey`.
@Composable
private fun KeyBox(
    key: Any,
    onKey: (Key) -> Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so that every recomposition attaches the same requester to the same Box.
    val focus = remember { FocusRequester() }
    // Keyed on key, so focus is requested again each time the key changes, for example on each new
    // batch. runCatching stops a failed focus request from throwing out of the effect.
    LaunchedEffect(key) { runCatching { focus.requestFocus() } }
    Box(
        modifier
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown) onKey(ev.key) else false
            },
    ) {
        content()
    }
}

/** Pick a piece type, in random order, where both letters of the pair map to pieces that are distinct
 * from the buffer and from each other; null if no piece type fits. */
private fun pairOnCube(setup: BldSetup, pair: String, random: Random): Triple<PieceType, Int, Int>? {
    // Shuffling with the caller's Random means the piece type tried first varies from call to
    // call. The first type that passes every check is used.
    for (type in PieceType.entries.shuffled(random)) {
        // position returns null when the scheme has no sticker of this type for the letter, and
        // the loop then moves on to the next type.
        val p0 = setup.scheme.position(type, pair[0]) ?: continue
        val p1 = setup.scheme.position(type, pair[1]) ?: continue
        // Both letters are compared by piece id rather than by sticker, so any sticker of the
        // buffer piece counts as the buffer.
        val buf = Cube3.pieceId(type, setup.buffer(type))
        if (Cube3.pieceId(type, p0) == buf || Cube3.pieceId(type, p1) == buf) continue
        // Two letters naming different stickers of the same piece cannot form a cycle step, so the
        // type is rejected just as for the buffer.
        if (Cube3.pieceId(type, p0) == Cube3.pieceId(type, p1)) continue
        return Triple(type, p0, p1)
    }
    return null
}

// ---------------- Pair → word ----------------

@Composable
private fun PairToWord(m: AppModel) {
    val bld = m.bld
    // Only pairs that have a primary word can be quizzed. Pairs without one are left out of both
    // the batches and the lookup.
    val pairs = m.derived.pairs.filterValues { it.primary != null }
    // Sorted keys are remembered per key set, so the list is rebuilt only when pairs are added or
    // removed, not on every recomposition.
    val keys = remember(pairs.keys) { pairs.keys.sorted() }
    // With no quizzable pair the screen shows a message and composes nothing else.
    if (keys.isEmpty()) { Label("no letter pairs yet"); return }
    // Not keyed, so the recent history lasts across batches for as long as this trainer stays
    // composed.
    val recent = remember { mutableStateListOf<String>() }
    val narrow = LocalNarrow.current
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val cubeColors = remember { Puzzles.colors(Puzzle.CUBE3).map(::rgb) }
    // The solved colours depend on the setup, so the solved cube used to mark pairs is rebuilt
    // when the setup changes.
    val solvedCube = remember(bld.setup) { mapping.state(bld.setup.solvedColors) }
    // One pair per batch when narrow and three when wide. Three is also the number of digit keys
    // the handler below accepts.
    val perBatch = if (narrow) 1 else 3
    // Only the first batch is drawn here. Every later batch is written into this state by
    // pairToWordNext.
    val batch = remember { mutableStateOf(pairToWordNewBatch(perBatch, keys, bld, recent)) }
    val batchCur = batch.value
    // Keyed on the batch list. remember compares keys by equality, so a new batch equal to the old
    // one would keep these values, which is why pairToWordNext also resets them itself.
    val started = remember(batchCur) { mutableLongStateOf(monoMillis()) }
    // Null while the words are hidden. Otherwise it holds the milliseconds from the start of the
    // batch to the reveal.
    val revealedAfter = remember(batchCur) { mutableStateOf<Long?>(null) }
    val missed = remember(batchCur) { mutableStateListOf<String>() }
    // Space/Enter reveals the words, then moves on to the next batch; 1/2/3 toggle a pair as missed.
    val onKey = remember(revealedAfter, started, missed, bld, perBatch, keys) { { k: Key ->
        when {
            // The first Space or Enter reveals the words and stores the time it took.
            revealedAfter.value == null && (k == Key.Spacebar || k == Key.Enter) -> { pairToWordReveal(revealedAfter, started); true }
            // After the reveal, Space or Enter grades the batch and draws the next one.
            revealedAfter.value != null && (k == Key.Enter || k == Key.Spacebar) -> { pairToWordNext(missed, bld, recent, revealedAfter, started, batch, perBatch, keys); true }
            revealedAfter.value != null && k in listOf(Key.One, Key.Two, Key.Three) -> {
                val cur = batch.value
                // Maps One, Two and Three to 0, 1 and 2. getOrNull ignores a digit beyond the
                // batch, e.g. Three when the batch holds one pair.
                val idx = listOf(Key.One, Key.Two, Key.Three).indexOf(k)
                cur.getOrNull(idx)?.let { lt -> if (missed.contains(lt)) missed.remove(lt) else missed.add(lt) }
                true
            }
            else -> false
        }
    } }
    // Keyed on the batch, so each new batch takes the keyboard focus back.
    KeyBox(key = batchCur, onKey = onKey, modifier = Modifier.fillMaxSize()) {
        pairToWordContent(
            pairs, missed, bld, narrow, batch, revealedAfter, solvedCube, cubeColors, mapping, m,
            started, perBatch, keys, recent,
        )
    }
}

@Composable
private fun WordToPair(m: AppModel) {
    val bld = m.bld
    // Same filtering and sorting as in PairToWord: only pairs with a primary word can be asked.
    val pairs = m.derived.pairs.filterValues { it.primary != null }
    val keys = remember(pairs.keys) { pairs.keys.sorted() }
    if (keys.isEmpty()) { Label("no letter pairs yet"); return }
    // The scope belongs to this composition. Its jobs, such as the delayed move to the next
    // question, are cancelled if the trainer leaves the screen.
    val scope = rememberCoroutineScope()
    val recent = remember { mutableStateListOf<String>() }
    // Keys are prefixed "w2p:" for pick and stripped back afterwards; chosen once here, later
    // changes come through wordToPairAnswer.
    val current = remember { mutableStateOf(bld.pick(keys.map { "w2p:$it" }, emptyList())!!.removePrefix("w2p:")) }
    val item = current.value
    // The timer restarts when the item changes. wordToPairAnswer also resets it for a repeat of
    // the same pair.
    val started = remember(item) { mutableLongStateOf(monoMillis()) }
    // Also keyed on the start time, which a fresh question of the same pair restarts.
    val typed = remember(item, started.longValue) { mutableStateOf("") }
    // Holds whether the answer was right and the grade bld.record returned. While it is non-null,
    // wordToPairAnswer ignores further answers.
    val verdict = remember(item) { mutableStateOf<Pair<Boolean, Grade>?>(null) }
    // lp is null when the current item has no entry in pairs, and the word is then shown as an
    // empty string.
    val lp = pairs[item]
    val word = lp?.primary ?: ""
    // When pairImage gives nothing, the weighted box above the word stays empty but still takes
    // its space.
    val img = pairImage(m, lp?.image)
    val focus = remember { FocusRequester() }
    // Focus goes back to the input on every new item, so the next pair can be typed without a
    // click.
    LaunchedEffect(item) { runCatching { focus.requestFocus() } }

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight(1f) gives all spare height to the image, keeping the word and the field at the
        // bottom.
        Box(Modifier.weight(1f).fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
            if (img != null) {
                Image(img, contentDescription = word, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        BasicText(word, style = Rk.t.h1.copy(color = Rk.c.ink, fontSize = 44.sp, textAlign = TextAlign.Center))
        lp?.note?.let { Label(it, color = Rk.c.inkDim, style = Rk.t.body.copy(fontStyle = FontStyle.Italic)) }
        Gap()
        // Grades the entered pair against the current one; null when skipped with Tab.
        fun answer(entered: String?) {
            wordToPairAnswer(pairs, word, bld, scope, verdict, current, started, recent, keys, entered)
        }
        RetroField(
            typed.value,
            onValueChange = { v ->
                val clean = v.uppercase().filter { it in "ABCDEFGHIJKLMNOPQRSTUVWX" }.take(2)
                typed.value = clean
                if (clean.length == 2) answer(clean)
            },
            Modifier.width(110.dp).focusRequester(focus).onPreviewKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyDown && ev.key == Key.Tab) { answer(null); true } else false
            },
            style = Rk.t.mono.copy(fontSize = 40.sp, textAlign = TextAlign.Center),
            description = "pair for $word",
        )
        // The fixed height keeps the layout from jumping when the verdict appears or goes away.
        Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
            // The verdict shows the correct pair, not what was typed, in the good or bad colour.
            // The polite live region has screen readers announce it.
            verdict.value?.let { Label(item, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, if (it.first) Rk.c.good else Rk.c.bad, Rk.t.heading.copy(fontSize = 20.sp)) }
        }
    }
}

// 25 face turns, never turning the same face twice in a row.
private fun randomScramble(rng: Random = Random): String {
    // A face index drawn from 0 to 5 picks a letter here, and a second draw from 0 to 2 picks the
    // suffix: none, prime or double.
    val faces = "URFDLB"
    val sfx = listOf("", "'", "2")
    val out = mutableListOf<String>()
    // -1 matches no face, so the first draw is always taken.
    var last = -1
    while (out.size < 25) {
        val f = rng.nextInt(6)
        // A draw equal to the previous face is thrown away and the loop draws again, so the result
        // always has exactly 25 turns. Opposite faces may still follow each other, e.g. "R L R".
        if (f != last) {
            last = f
            out.add("${faces[f]}${sfx[rng.nextInt(3)]}")
        }
    }
    return out.joinToString(" ")
}

// ---- Targets --------------------------------------------------------------

@Composable
private fun Targets(m: AppModel) {
    val bld = m.bld
    val setup = bld.setup
    // The tracer depends on the setup and is rebuilt when the setup changes.
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    // false is name mode, where a ringed piece is shown and its letter is typed. true is find
    // mode, where a letter is given and its sticker is tapped.
    val findState = remember { mutableStateOf(false) }
    val find by findState
    // Both piece types start selected. toggleTargetType keeps at least one selected.
    val typesState = remember { mutableStateOf(setOf(PieceType.CORNER, PieceType.EDGE)) }
    val types by typesState
    // Items already asked, so new ones prefer targets not seen yet.
    val recent = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // One camera for the whole trainer, so the name-mode view turns from where it was rather than
    // jumping.
    val camera = remember { Camera() }

    // A fresh question whenever the mode, the piece types or the setup change.
    val qState = remember(find, types, setup) { mutableStateOf(targetsNewQuestion(bld, recent, setup, tracer, typesState, findState)) }
    val q by qState
    // Timer, verdict and typed letter are keyed on the question, so each new question starts
    // untimed from now, ungraded and empty.
    val started = remember(q) { mutableLongStateOf(monoMillis()) }
    val verdict = remember(q) { mutableStateOf<Boolean?>(null) }
    val typed = remember(q) { mutableStateOf("") }
    // Built in the same "mode:type:home" form as targetsNewQuestion, e.g. "name:c:5". This lets
    // record and the recent list refer to the same item.
    val item = "${if (find) "find" else "name"}:${if (q.type == PieceType.CORNER) "c" else "e"}:${q.home}"

    // q.where is the index at which tracer.homes lists the asked home. It is turned into a slot to
    // highlight, to aim the camera at, and to compare taps against.
    val whereSlot = Cube3.slotOf(q.type, q.where)
    // The current view corner. It is not keyed, so each aim starts from the previous one.
    var corner by remember { mutableStateOf(Triple(1, 1, 1)) }
    LaunchedEffect(q) {
        if (find) return@LaunchedEffect // the camera is only re-aimed when naming
        // The next view corner is picked relative to the current one.
        corner = Cube3.viewCorner(whereSlot, corner)
        val (y, p) = cornerView(corner)
        // The camera turns over 260 ms, or jumps at once when reduced motion is set.
        camera.animateTo(y, p, if (m.reducedMotion) 0 else 260)
    }

    // The letter is taken from the asked home, so in find mode it is the letter the user must
    // locate.
    val letter = setup.scheme.letter(q.type, q.home)
    val kind = if (q.type == PieceType.CORNER) "corner" else "edge"

    Panes {
        // The view speaks of stickers and the answers of slots; the mapping converts.
        PuzzleView(
            mapping.state(q.state), colors, Modifier.main(), camera,
            description = if (find) "scrambled cube; tap where the $kind $letter sits" else "scrambled cube with one $kind ringed",
            highlight = if (find) null else mapping.stickerOfSlot(whereSlot),
            // Find mode answers with the tapped slot, name mode with the letter.
            onStickerTap = if (find) { sticker ->
                targetsForSlot(mapping.slotOf[sticker], bld, item, recent, scope, verdict, started, setup, tracer, typesState, findState, qState, whereSlot)
            } else null,
            draggable = true,
        )
        Column(Modifier.side(300.dp).sideScroll(), verticalArrangement = Arrangement.Top) {
            // Switching mode changes find, which is a key of qState and so brings a new question.
            Tabs(listOf(false, true), find, { if (it) "find" else "name" }, { findState.value = it })
            for (t in PieceType.entries) {
                // Toggling a type changes types, which is also a key of qState, so the question is
                // replaced.
                Checkbox(if (t == PieceType.CORNER) "corners" else "edges", t in types, { toggleTargetType(t, typesState) })
            }
            Gap()
            Label(if (find) "Find $kind $letter" else "Name this $kind", color = Rk.c.heading, style = Rk.t.heading)
            if (!find) {
                // Each edit goes to targetsLetterAnswer, which keeps one letter and grades it
                // right away.
                RetroField(
                    typed.value,
                    { targetsLetterAnswer(setup, typed, qState, bld, item, recent, scope, verdict, started, tracer, typesState, findState, it) },
                    Modifier.width(80.dp),
                    style = Rk.t.mono.copy(fontSize = 28.sp, textAlign = TextAlign.Center),
                    description = "letter of the ringed $kind",
                )
            }
            // Only the first answer is graded and recorded; the next question follows on its own.
            verdict.value?.let { Label(if (it) "✓ $letter" else "✗ $letter", color = if (it) Rk.c.good else Rk.c.bad, style = Rk.t.heading) }
        }
    }
}

@Composable
private fun MemoTrainer(m: AppModel) {
    val bld = m.bld
    val setup = bld.setup
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    val camera = remember { Camera() }
    // Every remember(round) below resets when this counter rises, so one increment starts a clean
    // round.
    val roundState = remember { mutableIntStateOf(0) }
    val round by roundState
    val scrambleState = remember(round) { mutableStateOf<String?>(null) }
    var scramble by scrambleState
    val phaseState = remember(round) { mutableStateOf(MemoPhase.LOADING) }
    var phase by phaseState
    val memoStartState = remember(round) { mutableLongStateOf(0L) }
    var memoStart by memoStartState
    val memoMsState = remember(round) { mutableLongStateOf(0L) }
    val executeLeftState = remember(round) { mutableLongStateOf(0L) }
    var executeLeft by executeLeftState
    // Not keyed on the round. It only supplies the current time for the live memo clock.
    val nowState = remember { mutableLongStateOf(monoMillis()) }
    var now by nowState
    // Row 0 holds corners and row 1 edges, as idx and memoTrainerIdx map them. Each row keeps its
    // text and cursor.
    val trace = remember(round) { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    val recall = remember(round) { mutableStateListOf(TextFieldValue(""), TextFieldValue("")) }
    val activeState = remember(round) { mutableStateOf(PieceType.CORNER) }
    val active by activeState
    val results = remember(round) { mutableStateOf<List<TypeResult>?>(null) }
    // The pause is loaded from the saved preference. A missing or non-numeric value means 0, and
    // no pause is used.
    val pauseState = remember { mutableIntStateOf(m.repo.pref("bld.execPause")?.toIntOrNull() ?: 0) }
    val pause by pauseState
    // One requester per row, in the same 0 and 1 order as trace and recall.
    val focus = remember { listOf(FocusRequester(), FocusRequester()) }

    // Index of a piece type's row in the trace and recall lists.
    fun idx(type: PieceType): Int = if (type == PieceType.CORNER) 0 else 1

    // Each round resets the camera, fetches a scramble and enters MEMO with the clock starting
    // now. Until then the phase is LOADING and the state is null.
    LaunchedEffect(round) {
        camera.reset()
        scramble = m.freshScramble(Event.E333BF)
        phase = MemoPhase.MEMO
        memoStart = monoMillis()
    }

    // LaunchedEffect cancels the running block when the phase changes. That is the only thing that
    // ends the endless MEMO loop and the EXECUTE countdown.
    LaunchedEffect(phase) {
        when (phase) {
            MemoPhase.MEMO -> {
                runCatching { focus[0].requestFocus() }
                // Ticks the memo clock until the phase changes.
                while (true) {
                    now = monoMillis()
                    // A 50 ms tick updates the live memo clock about twenty times a second.
                    delay(50L)
                }
            }
            MemoPhase.EXECUTE -> {
                // A pause of 0 makes until already reached, so the loop is skipped and the phase
                // goes straight to RECALL.
                val until = monoMillis() + pause * 1000L
                while (monoMillis() < until) {
                    // Stores the time left for the countdown, e.g. 9400 ms, which the panel rounds
                    // up to whole seconds.
                    executeLeft = until - monoMillis()
                    delay(100L)
                }
                // Reached only if the countdown runs out. Skipping sets RECALL earlier, which
                // cancels this block.
                phase = MemoPhase.RECALL
            }
            // Recall starts with the corner row focused.
            MemoPhase.RECALL -> runCatching { focus[0].requestFocus() }
            else -> {}
        }
    }

    // The cube state is null until the scramble arrives. The panel shows a placeholder and
    // checking does nothing while it is null.
    val state = remember(scramble, setup) { scramble?.let { setup.stateOf(it) } }

    // The piece the cursor points at: the buffer at the start of the row,
    // otherwise the target of the letter before the cursor.
    val tv = trace[idx(active)]
    // Clamped so a stale selection can never index past the text.
    val cursor = tv.selection.start.coerceIn(0, tv.text.length)
    // With the cursor at 0 the view shows the buffer. Otherwise it shows the letter just before
    // the cursor, e.g. text "ABC" with the cursor at 2 looks at 'B'.
    val lookPos = if (cursor == 0) setup.buffer(active)
        else setup.scheme.position(active, tv.text[cursor - 1])
    // A letter missing from the scheme leaves lookSlot null, so nothing is highlighted and the
    // camera stays put.
    val lookSlot = lookPos?.let { Cube3.slotOf(active, it) }

    // The view corner is reset each round, just as the camera is reset in the round effect.
    var corner by remember(round) { mutableStateOf(Triple(1, 1, 1)) }
    // Keyed on both values, so the camera follows each cursor move but only while memorizing.
    LaunchedEffect(lookSlot, phase) {
        if (phase == MemoPhase.MEMO && lookSlot != null) {
            corner = Cube3.viewCorner(lookSlot, corner)
            val (y, p) = cornerView(corner)
            camera.animateTo(y, p, if (m.reducedMotion) 0 else 260)
        }
    }

    // The panel receives the state holders rather than their values, so its buttons and fields can
    // move the phase, the cursor and the round.
    Panes {
        memoTrainerPanel(
            state, mapping, lookSlot, colors, camera, phaseState, m, executeLeftState, activeState, trace, cursor, focus, tv,
            memoMsState, memoStartState, recall, tracer, results, scrambleState, bld, nowState, pauseState, setup, roundState,
        )
    }
}

@Composable
private fun marked(letters: String, mark: Int?) = buildAnnotatedString {
    val hot = SpanStyle(
        color = Rk.c.accent,
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
    )
    // Empty text with no mark shows "nothing". Empty text with a mark still shows the gap, e.g.
    // mark 0 gives " __".
    if (letters.isEmpty() && mark == null) {
        append("nothing")
        return@buildAnnotatedString
    }
    letters.forEachIndexed { i, ch ->
        if (i > 0 && i % 2 == 0) append(' ')
        if (i == mark) withStyle(hot) { append(ch) } else append(ch)
    }
    // e.g. letters "AB" with mark 2 gives "AB __", pointing at the first target that was not
    // written.
    if (mark != null && mark >= letters.length) {
        append(' ')
        withStyle(hot) { append("__") }
    }
}

/**
 * Trace results, one table per piece type, followed by a parity label when a state is given.
 */
@Composable
private fun MemoResults(results: List<TypeResult>, setup: BldSetup, tracer: Tracer, state: IntArray?) {
    // The round counts as solved only if the recall of every piece type solves it.
    val solved = results.all { it.recallSolves }
    Heading(if (solved) "solved" else "DNF")
    results.forEach { r ->
        val name = if (r.type == PieceType.CORNER) "corners" else "edges"
        val tm = r.traceMistake
        Table(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
            Row {
                HeaderCell(name, 1f)
                // A recall that solves is "ok". A recall that fails with a clean trace is "memory
                // error", and one that fails with a faulty trace is "tracing error".
                HeaderCell(
                    if (r.recallSolves) "ok" else if (tm == null) "memory error" else "tracing error",
                    1f,
                )
            }
            Row(Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
                Label("traced ", Modifier.width(64.dp), Rk.c.inkDim)
                // The traced letters have the first trace mistake marked, if there is one.
                Label(marked(r.traced, tm?.index), style = Rk.t.mono)
            }
            Row(Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
                Label("recalled ", Modifier.width(64.dp), Rk.c.inkDim)
                // The recalled letters are marked at the first difference from the trace, but only
                // when the recall did not solve.
                Label(marked(r.recalled, if (!r.recallSolves) r.firstDiff else null), style = Rk.t.mono)
            }
            // The first matching case wins. An incomplete trace is checked before a
            // broken-into-solved target, e.g. traced "ABCD" with the mistake at index 4 reads
            // "Trace incomplete; next target …".
            val verdict = if (r.recallSolves && tm == null) {
                ""
            } else if (r.recallSolves) {
                "Recall solves; trace had an error."
            } else if (tm == null) {
                "Recall differs from trace at target ${(r.firstDiff ?: 0) + 1}."
            } else if (tm.index >= r.traced.length) {
                "Trace incomplete" + (tm.expected?.let { "; next target ${memoResultsLetter(setup, r, it)}." } ?: ".")
            } else if (tm.brokeIntoSolved) {
                "Target ${tm.index + 1} is on a solved piece."
            } else {
                "Target ${tm.index + 1} should be ${tm.expected?.let { memoResultsLetter(setup, r, it) }}."
            }
            Column(Modifier.fillMaxWidth().edge(Rk.c, true).padding(4.dp)) {
                if (verdict.isNotEmpty()) {
                    Label(verdict, color = if (r.recallSolves) Rk.c.ink else Rk.c.bad)
                }
                // Lists the pieces left wrong after running the recall, shown only when the recall
                // failed.
                if (!r.recallSolves && r.leftWrong.isNotEmpty()) {
                    Label("unsolved: ${r.leftWrong.joinToString(", ")}", color = Rk.c.inkDim, style = Rk.t.label)
                }
                // Parse messages from the trace and the recall, one label each.
                r.typos.forEach { Label(it, color = Rk.c.gold, style = Rk.t.label) }
            }
        }
    }
    // Parity is judged from the corner trace of the scrambled state alone.
    if (state != null) Label(
		if (tracer.hasParity(tracer.trace(state, PieceType.CORNER))) "parity" else "no parity",
		color = Rk.c.inkDim, style = Rk.t.label)
}

// Picks up to perBatch keys, skipping recent ones and those already in the batch.
private fun pairToWordNewBatch(perBatch: Int, keys: List<String>, bld: BldModel, recent: SnapshotStateList<String>): List<String> {
	val out = mutableListOf<String>()
	// The number of draws is capped by the number of keys, e.g. perBatch 3 with 2 keys draws only
	// twice.
	repeat(minOf(perBatch, keys.size)) {
		// Keys carry the "p2w:" prefix inside bld; keys already chosen are left out of the candidates,
		// and recent ones are avoided. A null pick adds nothing, so the batch can be shorter than perBatch.
		bld.pick((keys - out.toSet()).map { "p2w:$it" }, recent)?.let{out.add(it.removePrefix("p2w:"))}
	}
	return out
}

/**
 * Only the first reveal is timed. Pressing reveal again keeps the time already stored.
 */
private fun pairToWordReveal(revealedAfter: MutableState<Long?>, started: MutableLongState) {
	if (revealedAfter.value == null) revealedAfter.value = monoMillis() - started.longValue
}

// Records every pair of the batch with the elapsed time split evenly, then draws a new batch.
internal fun pairToWordNext(missed: SnapshotStateList<String>, bld: BldModel, recent: SnapshotStateList<String>, revealedAfter: MutableState<Long?>, started: MutableLongState, batch: MutableState<List<String>>, perBatch: Int, keys: List<String>) {
	// Uses the reveal time, or the time since the start if nothing was revealed, split evenly with
	// integer division, e.g. 4500 ms over 3 pairs gives 1500 ms each.
	val ms = (revealedAfter.value ?: (monoMillis() - started.longValue)) / batch.value.size
	batch.value.forEach { p ->
		val ok = p !in missed
		bld.record("p2w:$p", ok, ms)
		// The session score counts each pair of the batch on its own.
		bld.tally(ok)
	}
	// The recent list holds the same prefixed keys that pick receives, so these pairs are avoided
	// in the next draw.
	recent.addAll(batch.value.map { "p2w:$it" })
	// The next batch starts hidden, timed afresh and unmarked, also when it draws the same pairs.
	revealedAfter.value = null; started.longValue = monoMillis(); missed.clear()
	batch.value = pairToWordNewBatch(perBatch, keys, bld, recent)
}

// Answer handling for the word-to-pair and target trainers, and question generation for the
// target trainer.
internal fun wordToPairAnswer(
    pairs: Map<String, LetterPair>,
    word: String,
    bld: BldModel,
    scope: CoroutineScope,
    verdict: MutableState<Pair<Boolean, Grade>?>,
    current: MutableState<String>,
    started: MutableLongState,
    recent: SnapshotStateList<String>,
    keys: List<String>,
    guess: String?,
) {
    // Only the first answer counts. Later answers are ignored until the delayed reset below clears
    // the verdict.
    if (verdict.value != null) return
    // A guess is correct if it is the current pair or if its own primary word equals this word,
    // ignoring case. Two pairs sharing one word both count.
    val ok = guess != null && (guess == current.value || pairs[guess]?.primary?.equals(word, ignoreCase = true) == true)
    val elapsed = monoMillis() - started.longValue
    // The pair and grade are stored together so the verdict label and any later use share one
    // value.
    verdict.value = ok to bld.record("w2p:${current.value}", ok, elapsed, 2000)
    bld.tally(ok)
    scope.launch {
        // The pause before the next question is 600 ms after a right answer and 1800 ms after a
        // wrong one, giving time to read the correct pair.
        delay(if (ok) 600 else 1800)
        // Added after the delay, so the question just answered is in recent before the next pick.
        recent.add("w2p:${current.value}")
        // The next question starts ungraded and timed afresh, also when the pick is the same pair.
        verdict.value = null; started.longValue = monoMillis()
        current.value = bld.pick(keys.map { "w2p:$it" }, recent)!!.removePrefix("w2p:")
    }
}

// Picks the next target question from the memo positions of the selected piece types, then
// sets up a fresh random scramble to ask it on.
internal fun targetsNewQuestion(
    bld: BldModel,
    recent: SnapshotStateList<String>,
    setup: BldSetup,
    tracer: Tracer,
    types: MutableState<Set<PieceType>>,
    find: MutableState<Boolean>,
): Question {
    // Every selected type is crossed with each of its memo positions, in the same "mode:type:home"
    // form Targets builds, e.g. "find:e:7".
    val items = types.value.flatMap { t ->
        bld.memoPositions(t).map {
            "${if (find.value) "find" else "name"}:${if (t == PieceType.CORNER) "c" else "e"}:$it"
        }
    }
    // parts[0] is the mode, parts[1] is "c" or "e", and parts[2] is the home position.
    val parts = bld.pick(items, recent)!!.split(':')
    val type = if (parts[1] == "c") PieceType.CORNER else PieceType.EDGE
    val home = parts[2].toInt()
    // Each question gets its own random scramble, so the same home lands in different places.
    val state = setup.stateOf(randomScramble())
    // where is the index at which tracer.homes lists the chosen home on this scrambled state.
    return Question(state, type, home, tracer.homes(state, type).indexOf(home))
}

private fun targetsAnswer(
    bld: BldModel,
    item: String,
    recent: SnapshotStateList<String>,
    scope: CoroutineScope,
    verdict: MutableState<Boolean?>,
    started: MutableLongState,
    setup: BldSetup,
    tracer: Tracer,
    types: MutableState<Set<PieceType>>,
    find: MutableState<Boolean>,
    question: MutableState<Question>,
    ok: Boolean,
) {
    // The first answer locks the verdict. Taps or letters after it are ignored until the new
    // question arrives.
    if (verdict.value != null) return
    verdict.value = ok
    bld.record(item, ok, monoMillis() - started.longValue, 2000)
    bld.tally(ok)
    // Added to recent at once, unlike the word trainer, which adds after its delay.
    recent.add(item)
    scope.launch {
        // The pause is 500 ms after a right answer and 2000 ms after a wrong one, so the verdict
        // stays up longer for a miss.
        delay(if (ok) 500 else 2000)
        // Replacing the question makes Targets reset its timer, verdict and typed letter, which
        // are keyed on it.
        question.value = targetsNewQuestion(bld, recent, setup, tracer, types, find)
    }
}

/**
 * Same mapping as idx in MemoTrainer: corners use row 0 and edges row 1.
 */
private fun memoTrainerIdx(t: PieceType): Int = if (t == PieceType.CORNER) 0 else 1

// ---------- trainer state ----------

private fun trainerActive(active: MutableState<PieceType>): PieceType = active.value

private fun setTrainerResults(results: MutableState<List<TypeResult>?>, value: List<TypeResult>) {
    results.value = value
}

private fun setTrainerPhase(phase: MutableState<MemoPhase>, value: MemoPhase) {
    phase.value = value
}

private fun trainerMemoMs(memoMs: MutableLongState): Long = memoMs.longValue

private fun trainerScramble(scramble: MutableState<String?>): String? = scramble.value

/** Moves the active field's cursor by [d], kept inside its text, and focuses that field. */
private fun memoTrainerStep(
    trace: SnapshotStateList<TextFieldValue>,
    cursor: Int,
    active: MutableState<PieceType>,
    focus: List<FocusRequester>,
    d: Int,
) {
    val i = memoTrainerIdx(trainerActive(active))
    // The cursor is clamped to the text, e.g. text "ABCD" with cursor 4 and d = 1 stays at 4. A
    // collapsed range places the cursor without selecting text.
    trace[i] = trace[i].copy(selection = TextRange((cursor + d).coerceIn(0, trace[i].text.length)))
    // Moving the cursor changes lookSlot in MemoTrainer, so the camera follows. Refocusing keeps
    // typing in the same row after a button press.
    runCatching { focus[i].requestFocus() }
}

/** Scores the traced and recalled letters of every piece type, shows the results and stores the session. */
internal fun memoTrainerCheck(
    state: IntArray?,
    m: AppModel,
    bld: BldModel,
    tracer: Tracer,
    trace: SnapshotStateList<TextFieldValue>,
    recall: SnapshotStateList<TextFieldValue>,
    results: MutableState<List<TypeResult>?>,
    phase: MutableState<MemoPhase>,
    memoMs: MutableLongState,
    scramble: MutableState<String?>,
) {
    // Before a scramble arrives there is nothing to score, so checking does nothing.
    val s = state ?: return
    val out = PieceType.entries.map { type ->
        val (tt, tErr) = tracer.parse(trace[memoTrainerIdx(type)].text, type)
        val (rt, rErr) = tracer.parse(recall[memoTrainerIdx(type)].text, type)
        // The recalled targets are run on the scrambled state. Whether that solves decides
        // correctness, not how closely the recall matches the trace.
        val after = tracer.execute(s, rt)
        val tl = tracer.letters(tt)
        val rl = tracer.letters(rt)
        // The trace is checked on its own against the state to find the first wrong or missing
        // target.
        val mistake = tracer.firstMistake(s, tt, type)
        val solved = tracer.isSolved(after, type)
        TypeResult(
            type,
            tl,
            rl,
            mistake,
            solved,
            // first position where traced and recalled letters differ
            (0 until maxOf(tl.length, rl.length)).firstOrNull { tl.getOrNull(it) != rl.getOrNull(it) },
            tracer.wrongPieces(after, type),
            (tErr + rErr).distinct(),
        )
    }
    setTrainerResults(results, out)
    // RESULT stops the memo loop and makes the panel show MemoResults and the next button.
    setTrainerPhase(phase, MemoPhase.RESULT)
    val solved = out.all { it.recallSolves }
    // Counts all targets of both types in pairs, rounding up, e.g. 9 corner and 12 edge targets
    // give (21 + 1) / 2 = 11.
    val pairsTotal = (PieceType.entries.sumOf { tracer.trace(s, it).size } + 1) / 2
    // A solved round scores every pair and a failed round scores 0. The recalled and traced
    // letters are stored with the scramble.
    m.repo.addMemoSession(
        MemoSession(epochMillis(), pairsTotal, trainerMemoMs(memoMs), if (solved) pairsTotal else 0),
        mapOf(
            "scramble" to (trainerScramble(scramble) ?: ""),
            "corners" to out[0].recalled,
            "edges" to out[1].recalled,
            "tracedCorners" to out[0].traced,
            "tracedEdges" to out[1].traced,
        ),
    )
    // A whole round adds one entry to the session score, not one per piece type.
    bld.tally(solved)
    m.say(if (solved) "squawk!" else "peck.")
}

/** A sticker's letter in the setup's scheme, followed by the sticker's name. */
private fun memoResultsLetter(setup: BldSetup, r: TypeResult, pos: Int): String =
    "${setup.scheme.letter(r.type, pos)} (${Cube3.stickerName(r.type, pos)})"

// One row of the pair table: the pair shown on a cube, then its words once revealed.
@Composable
private fun pairToWordCell(
    pair: String,
    where: Triple<PieceType, Int, Int>?,
    solvedCube: PuzzleState,
    cubeColors: List<Color>,
    cubeMapping: CubeMapping,
    lp: LetterPair?,
    m: AppModel,
    miss: Boolean,
    narrow: Boolean,
    i: Int,
    revealedAfter: MutableState<Long?>,
    table: ColumnScope,
) {
    // The first box shows the pair in large letters and, when the pair fits a piece type, a solved
    // cube marking where its two letters sit.
    Column(
        Modifier.fillMaxWidth().edge(Rk.c, sunk = false).padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            pair,
            style = Rk.t.mono.copy(color = Rk.c.ink, fontSize = 64.sp, fontWeight = FontWeight.Bold),
        )
        if (where != null) {
            // The two slots follow the letter order, so mark "1" and the arrow tail are on the
            // first letter.
            val slots = listOf(Cube3.slotOf(where.first, where.second), Cube3.slotOf(where.first, where.third))
            // Remembered per pair and placement, so dragging the cube is not undone on
            // recomposition. bestView picks a corner from which both slots can be seen.
            val camera = remember(pair, where) {
                val (yaw, pitch) = cornerView(Cube3.bestView(slots))
                Camera(yaw, pitch)
            }
            PuzzleView(
                solvedCube, cubeColors, Modifier.size(180.dp),
                camera,
                description = "$pair on the cube; drag to spin",
                draggable = true,
                marks = mapOf(cubeMapping.stickerOfSlot(slots[0]) to "1",
                    cubeMapping.stickerOfSlot(slots[1]) to "2"),
                arrow = cubeMapping.stickerOfSlot(slots[0])
                    to cubeMapping.stickerOfSlot(slots[1]),
            )
            val type = if (where.first == PieceType.CORNER) "corners" else "edges"
            // Shows the sticker names, e.g. "corners: X → Y", for the two letters.
            val (b1, b2) = Cube3.stickerName(where.first, where.second) to Cube3.stickerName(where.first, where.third)
            Label("$type: ${b1} → ${b2}", color = Rk.c.inkDim, style = Rk.t.label)
        } else {
            // Shown when pairOnCube found no piece type whose two letters avoid the buffer piece
            // and each other.
            Label (
                "not a possible pair with your buffers",
                color = Rk.c.inkDim, style = Rk.t.label
            )
        }
    }
    // weight needs ColumnScope, so the table's scope is passed in and applied with with(table).
    Column(
        with(table) { Modifier
                .fillMaxWidth()
                .weight(1f) }
            .edge(Rk.c, sunk = false)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Nothing is shown before the reveal, or for a pair with no entry.
        if (revealedAfter.value != null && lp != null) {
            val box = Modifier.fillMaxWidth().weight(1f)
            // A missing image is replaced by a spacer with the same weight, so the word lands in
            // the same place either way.
            pairImage(m, lp.image)?.let {
                Image(
                    it, lp.primary, box,
                    contentScale = ContentScale.Fit
                )
            } ?: Spacer(Modifier.weight(1f))
            BasicText(
                lp.primary.orEmpty(),
                style = Rk.t.h1.copy(
                    color = if (miss) Rk.c.bad else Rk.c.ink,
                    fontSize = 28.sp, textDecoration = if (miss) TextDecoration.LineThrough else null,
                    textAlign = TextAlign.Center
                )
            )
            // The other words exclude the primary word and are sorted, e.g. "bat, cab".
            val others = lp.words - setOfNotNull(lp.primary)
            if (others.isNotEmpty())
                Label(others.sorted().joinToString(", "),
                    color = Rk.c.inkDim, style = Rk.t.label)
            lp.note?.let {
                Label(
                    it, color = Rk.c.inkDim,
                    style = Rk.t.label.copy(fontStyle = FontStyle.Italic)
                )
            }
            // "missed" once marked. Before that the hint is the tap on narrow layouts and the
            // digit key on wide ones, e.g. "2: mark missed" for the second cell.
            val label = if (miss) "missed" else if (narrow) "tap: mark missed" else "${i + 1}: mark missed"
            Label(label, color = if (miss) Rk.c.bad else Rk.c.inkDim, style = Rk.t.label)
        }
    }
}

private fun batchOf(batch: MutableState<List<String>>): List<String> = batch.value

private fun revealedAfterOf(revealedAfter: MutableState<Long?>): Long? = revealedAfter.value

// One batch of letter pairs as clickable cells, followed by the reveal or next controls.
@Composable
private fun pairToWordContent(
    pairs: Map<String, LetterPair>,
    missed: SnapshotStateList<String>,
    bld: BldModel,
    narrow: Boolean,
    batchState: MutableState<List<String>>,
    revealedAfterState: MutableState<Long?>,
    solvedCube: PuzzleState,
    cubeColors: List<Color>,
    cubeMapping: CubeMapping,
    m: AppModel,
    startedState: MutableLongState,
    perBatch: Int,
    keys: List<String>,
    recent: SnapshotStateList<String>,
) = Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The index i ties each cell to its digit key, 1 to 3.
        batchOf(batchState).forEachIndexed { i, pair ->
            val lp = pairs[pair]
            val miss = missed.contains(pair)
            // pairOnCube is random, so its result is remembered per pair and setup to keep the
            // cube view from changing on every recomposition.
            val where = remember(pair, bld.setup) { pairOnCube(bld.setup, pair, Random.Default) }
            Table(
                (if (narrow) Modifier.weight(1f) else Modifier.width(280.dp)).fillMaxHeight().clickable(
                    enabled = revealedAfterOf(revealedAfterState) != null,
                    onClick = {
                        if (miss) missed.remove(pair) else missed.add(pair)
                    },
                ),
            ) {
                pairToWordCell(pair, where, solvedCube, cubeColors, cubeMapping, lp, m, miss, narrow, i, revealedAfterState, this)
            }
        }
    }
    Gap(6.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Before the reveal there is only a reveal button. After it there is the reveal time and a
        // next button that grades the batch.
        if (revealedAfterOf(revealedAfterState) == null) {
            RetroButton("reveal", { pairToWordReveal(revealedAfterState, startedState) })
        } else {
            Label("${formatTime(revealedAfterOf(revealedAfterState))}  ", color = Rk.c.inkDim, style = Rk.t.mono)
            RetroButton("next", {
                pairToWordNext(missed, bld, recent, revealedAfterState, startedState, batchState, perBatch, keys)
            })
        }
    }
}

// A tapped slot counts as an answer only if it holds a corner or an edge piece;
// it is correct when it is the slot being asked for.
internal fun targetsForSlot(
    s: Int,
    bld: BldModel, item: String, recent: SnapshotStateList<String>, scope: CoroutineScope,
    verdict: MutableState<Boolean?>, started: MutableLongState, setup: BldSetup,
    tracer: Tracer,
    types: MutableState<Set<PieceType>>, find: MutableState<Boolean>,
    q: MutableState<Question>,
    where: Int,
) {
    // A tap counts only if the slot holds a corner or an edge sticker, whatever types are
    // selected. A tap on any other sticker is ignored and leaves the question open.
    if (Cube3.positionOf(PieceType.CORNER, s) != null ||
        Cube3.positionOf(PieceType.EDGE, s) != null
    ) {
        targetsAnswer(
            bld, item, recent, scope, verdict, started, setup, tracer, types, find, q,
            s == where,
        )
    }
}

internal fun targetsLetterAnswer(
    setup: BldSetup, typed: MutableState<String>, q: MutableState<Question>,
    bld: BldModel, item: String, recent: SnapshotStateList<String>, scope: CoroutineScope,
    verdict: MutableState<Boolean?>, started: MutableLongState,
    tracer: Tracer, types: MutableState<Set<PieceType>>,
    find: MutableState<Boolean>, v: String,
) {
    // Keeps one uppercased letter, e.g. "b" or "b7" gives "B". The field therefore never holds
    // more than one letter.
    val cap = v.uppercase().filter { it.isLetter() }.take(1)
    setTypedLetter(typed, cap)
    if (cap.isNotEmpty()) { // the typed letter is correct when the scheme maps it to the asked piece's home
        // The letter is looked up under the asked piece's type. A letter the scheme does not know
        // gives null and is graded wrong.
        val target = setup.scheme.position(targetsQuestion(q).type, cap[0])
        targetsAnswer(
            bld, item, recent, scope, verdict, started, setup, tracer, types, find, q,
            target != null && target == targetsQuestion(q).home,
        )
    }
}

private fun setTypedLetter(typed: MutableState<String>, letter: String) {
    typed.value = letter
}

private fun targetsQuestion(q: MutableState<Question>): Question = q.value

private fun targetsTypes(types: MutableState<Set<PieceType>>): Set<PieceType> = types.value

private fun setTargetsTypes(types: MutableState<Set<PieceType>>, value: Set<PieceType>) {
    types.value = value
}

// Toggles a piece type, but never removes the last selected one.
private fun toggleTargetType(t: PieceType, types: MutableState<Set<PieceType>>) =
    setTargetsTypes(
        types,
        if (t in targetsTypes(types) && targetsTypes(types).size > 1) targetsTypes(types) - t
        else targetsTypes(types) + t,
    )

// The memo field that takes focus picks the piece type being typed.
private fun memoTrainerFocus(type: PieceType, active: MutableState<PieceType>, focus: FocusState) {
    // Only gaining focus changes the active type. Losing focus leaves it as it was.
    if (focus.isFocused) active.value = type
}

// The chosen pause is saved, so the next round and the next start keep it.
private fun memoTrainerPauseChange(m: AppModel, pause: MutableIntState, seconds: Int) {
    // The state and the stored preference are set together, matching how MemoTrainer loads
    // "bld.execPause".
    pause.intValue = seconds
    m.repo.setPref("bld.execPause", seconds.toString())
}

// Ends the memo time and starts the execution phase, which waits out the pause.
private fun memoTrainerDone(memoStart: MutableLongState, memoMs: MutableLongState, pause: MutableIntState, phase: MutableState<MemoPhase>) {
    // Freezes the memo time. The panel's clock then shows this value instead of the live one.
    memoMs.longValue = monoMillis() - memoStart.longValue
    // Entering EXECUTE starts the countdown effect in MemoTrainer, which moves to RECALL when the
    // pause ends.
    phase.value = MemoPhase.EXECUTE
}

/**
 * Fills two panes: the cube or the waiting screen on the main side, and the scramble, the clock
 * and the phase controls on the side.
 */
@Composable
internal fun PaneScope.memoTrainerPanel(
    state: IntArray?,
    mapping: CubeMapping,
    lookSlot: Int?,
    colors: List<Color>,
    camera: Camera,
    phase: MutableState<MemoPhase>,
    m: AppModel,
    executeLeft: MutableLongState,
    active: MutableState<PieceType>,
    trace: SnapshotStateList<TextFieldValue>,
    cursor: Int,
    focus: List<FocusRequester>,
    tv: TextFieldValue,
    memoMs: MutableLongState,
    memoStart: MutableLongState,
    recall: SnapshotStateList<TextFieldValue>,
    tracer: Tracer,
    results: MutableState<List<TypeResult>?>,
    scramble: MutableState<String?>,
    bld: BldModel,
    now: MutableLongState,
    pause: MutableIntState,
    setup: BldSetup,
    round: MutableIntState,
) {
    Column(
        Modifier.main(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when {
            // Shows a placeholder while the scramble is still loading.
            state == null -> Box(
                Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) { Label("…", color = Rk.c.inkDim) }

            // The cube stays visible while memorizing and after the result. It is hidden during
            // execution and recall, so recall must be done from memory.
            phase.value != MemoPhase.EXECUTE && phase.value != MemoPhase.RECALL -> {
                PuzzleView(
                    state = mapping.state(state),
                    faceColors = colors,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    camera = camera,
                    // the view only follows the typed target while memorizing
                    highlight = lookSlot?.takeIf { phase.value == MemoPhase.MEMO }?.let { mapping.stickerOfSlot(it) },
                    description = "scrambled cube; the view follows what you type, and you can drag it",
                    draggable = true
                )
                if (phase.value == MemoPhase.MEMO) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RetroButton(
                            "←",
                            { memoTrainerStep(trace, cursor, active, focus, -1) },
                            enabled = cursor > 0,
                            description = "previous target"
                        )
                        // Shows "buffer" at the start of a row, otherwise the cursor over the
                        // length, e.g. "3/8".
                        Label(
                            if (cursor == 0) "  buffer  " else "  $cursor/${tv.text.length}  ",
                            color = Rk.c.inkDim,
                            style = Rk.t.mono
                        )
                        RetroButton(
                            "→",
                            { memoTrainerStep(trace, cursor, active, focus, 1) },
                            enabled = cursor < tv.text.length,
                            description = "next target"
                        )
                    }
                }
            }

            else -> {
                // During execution and recall the main pane shows a sleeping penguin instead of
                // the cube.
                Box(
                    Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Penguin(
                            PenguinAnim.SLEEP,
                            128.dp,
                            reducedMotion = m.reducedMotion,
                            frameMs = 700L
                        )
                        if (phase.value == MemoPhase.EXECUTE) {
                            // Rounds the time left up to whole seconds, e.g. 1200 ms shows 2 and
                            // 1000 ms shows 1.
                            val left = (executeLeft.longValue + 999) / 1000
                            Label(
                                "$left",
                                color = Rk.c.inkDim,
                                style = Rk.t.mono.copy(fontSize = 28.sp)
                            )
                        }
                        if (phase.value == MemoPhase.EXECUTE) {
                            // Skipping sets RECALL at once. The phase change cancels the running
                            // countdown.
                            RetroButton("skip", { phase.value = MemoPhase.RECALL })
                        }
                    }
                }
            }
        }
    }

    Column(Modifier.side(400.dp).sideScroll(), verticalArrangement = Arrangement.Top) {
        Label(
            scramble.value ?: "…",
            color = Rk.c.inkDim,
            style = Rk.t.mono.copy(fontSize = 13.sp)
        )
        // While memorizing the clock runs live from memoStart. Otherwise it shows the frozen memo
        // time, which is 0 before done is pressed.
        BasicText(
            formatTime(
                if (phase.value == MemoPhase.MEMO)
                    now.longValue - memoStart.longValue
                else
                    memoMs.longValue
            ),
            style = Rk.t.mono.copy(fontSize = 40.sp, color = Rk.c.ink)
        )
        when (phase.value) {
            MemoPhase.LOADING -> {}

            MemoPhase.MEMO -> {
                for (type in PieceType.entries) {
                    val i = memoTrainerIdx(type)
                    Label(
                        if (type == PieceType.CORNER) "corners" else "edges",
                        color = if (active.value == type) Rk.c.accent else Rk.c.heading,
                        style = Rk.t.heading
                    )
                    // Every edit, including a cursor move, replaces the row's value. That moves
                    // the cursor MemoTrainer reads and so the highlighted piece.
                    SecretField(
                        value = trace[i],
                        onValueChange = { trace[i] = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus[i])
                            .onFocusChanged { memoTrainerFocus(type, active, it) },
                        style = Rk.t.mono.copy(fontSize = 24.sp),
                        description = "${type.name.lowercase()} memo"
                    )
                }
                Gap()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label("execution delay: ", color = Rk.c.inkDim)
                    // The pause is chosen from 0, 10, 20 or 40 seconds, with 0 labelled "off". The
                    // choice is saved for later rounds.
                    Tabs(
                        listOf(0, 10, 20, 40),
                        pause.intValue,
                        { seconds -> if (seconds == 0) "off" else "${seconds}s" },
                        { memoTrainerPauseChange(m, pause, it) },
                        style = Rk.t.label
                    )
                }
                RetroButton(
                    "done",
                    { memoTrainerDone(memoStart, memoMs, pause, phase) }
                )
            }

            MemoPhase.EXECUTE -> {}

            MemoPhase.RECALL -> {
                for (type in PieceType.entries) {
                    val i = memoTrainerIdx(type)
                    Label(
                        if (type == PieceType.CORNER) "corners" else "edges",
                        color = Rk.c.heading,
                        style = Rk.t.heading
                    )
                    // Recall rows share the focus requesters with the memo rows, so the corner row
                    // is focused when recall starts.
                    SecretField(
                        value = recall[i],
                        onValueChange = { recall[i] = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus[i]),
                        style = Rk.t.mono.copy(fontSize = 24.sp),
                        description = "${type.name.lowercase()} recall",
                        onSubmit = {
                            memoTrainerCheck(
                                state,
                                m,
                                bld,
                                tracer,
                                trace,
                                recall,
                                results,
                                phase,
                                memoMs,
                                scramble
                            )
                        }
                    )
                }
                Gap()
                RetroButton(
                    "check",
                    {
                        memoTrainerCheck(
                            state,
                            m,
                            bld,
                            tracer,
                            trace,
                            recall,
                            results,
                            phase,
                            memoMs,
                            scramble
                        )
                    }
                )
            }

            MemoPhase.RESULT -> {
                val res = results.value
                // Results are null only until memoTrainerCheck sets them. RESULT is entered in the
                // same call, so they are normally present.
                if (res != null) MemoResults(res, setup, tracer, state)
                Gap()
                // Raising the round resets every per-round state and reruns the round effect,
                // which fetches a new scramble.
                RetroButton("next", { round.intValue = round.intValue + 1 })
            }
        }
    }
}
