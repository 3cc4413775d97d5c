package coffee.liz.rookery.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import coffee.liz.rookery.bld.Cube3
import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer
import coffee.liz.rookery.model.Puzzle
import coffee.liz.rookery.monoMillis
import coffee.liz.rookery.puzzle.CubeMapping
import coffee.liz.rookery.puzzle.Puzzles
import kotlin.random.Random
import kotlinx.coroutines.launch

// 25 face turns, never turning the same face twice in a row.
private fun randomScramble(rng: Random = Random): String {
    val faces = "URFDLB"
    val sfx = listOf("", "'", "2")
    val out = mutableListOf<String>()
    var last = -1
    while (out.size < 25) {
        val f = rng.nextInt(6)
        // A repeated face is redrawn without counting, so the result always has exactly 25 moves.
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
    data class Question(val type: PieceType, val home: Int, val where: Int)

    val bld = m.bld
    val setup = bld.setup
    val tracer = remember(setup) { Tracer(setup) }
    val mapping = remember { CubeMapping(Puzzles.cube(3), 3) }
    val colors = remember { Puzzles.colors(Puzzle.CUBE3).map { rgb(it) } }
    var find by remember { mutableStateOf(false) }
    var types by remember { mutableStateOf(setOf(PieceType.CORNER, PieceType.EDGE)) }
    // Questions already asked, so new ones prefer targets not seen yet.
    val recent = remember { mutableStateListOf<Question>() }
    val scope = rememberCoroutineScope()
    val camera = remember { Camera() }

    fun newQuestion(): Question {
        val type = types.random()
        val homes = setup.scheme.targets(type)
        // Homes of this type not yet asked are preferred. Once every home has been asked, the
        // choice falls back to all of them, so repeats begin again.
        val home = homes.filter { h -> recent.none { it.type == type && it.home == h } }.ifEmpty { homes }.random()
        // In find mode the asked slot is the home itself. In name mode the tracer gives where the
        // home's piece sits in the current scramble.
        val where = if (find) home else tracer.where(bld.scramble, type, home)
        return Question(type, home, where).also { recent.add(it) }
    }

    // A fresh question whenever the mode, the piece types or the setup change.
    var q by remember(find, types, setup) { mutableStateOf(newQuestion()) }
    // Keyed on q, so the timer restarts with each new question and the recorded time covers only
    // this one.
    var started by remember(q) { mutableLongStateOf(monoMillis()) }
    var verdict by remember(q) { mutableStateOf<Boolean?>(null) }
    var typed by remember(q) { mutableStateOf("") }
    // Stats key such as "name:c:7", kept separate per mode, piece type and home.
    val item = "${if (find) "find" else "name"}:${if (q.type == PieceType.CORNER) "c" else "e"}:${q.home}"

    val whereSlot = Cube3.slotOf(q.type, q.where)
    var corner by remember { mutableStateOf(Triple(1, 1, 1)) }
    LaunchedEffect(q) {
        if (find) return@LaunchedEffect // the camera is only re-aimed when naming
        // The next view corner is picked relative to the current one.
        corner = Cube3.viewCorner(whereSlot, corner)
        val (y, p) = cornerView(corner)
        // With reduced motion the camera jumps at once instead of animating.
        camera.animateTo(y, p, if (m.reducedMotion) 0 else 260)
    }

    val letter = setup.scheme.letter(q.type, q.home)
    val kind = if (q.type == PieceType.CORNER) "corner" else "edge"

    Panes {
        TargetsPane(
            mapping = mapping,
            colors = colors,
            camera = camera,
            highlight = if (find) null else whereSlot,
            prompt = if (find) "Find $kind $letter" else "Name this $kind",
            typed = typed,
            verdict = verdict,
            onTyped = { if (verdict == null) typed = it },
            onAnswer = { answer ->
                if (verdict == null) {
                    // Find mode answers with the slot, name mode with the letter.
                    val correct = if (find) answer == whereSlot.toString()
                    else answer.trim().equals(letter.toString(), ignoreCase = true)
                    // Only the first answer is graded and recorded. Later ones are ignored until
                    // the next question.
                    verdict = correct
                    bld.record(item, correct, monoMillis() - started)
                }
            },
            onView = { yaw, pitch -> scope.launch { camera.animateTo(yaw, pitch, 0) } },
            onFind = { find = it },
            onTypes = { types = it },
            onNext = { q = newQuestion() },
        )
    }
}
