package coffee.liz.rookery.puzzle

/**
 * Follows a cube through a scramble, one move at a time.
 *
 * The plan is the list of turns still needed to reach the scrambled state. A move that matches the
 * next planned turn (or the one after it, when the two turn opposite faces) is taken off the plan;
 * any other move makes the tracker solve for a fresh plan from where the cube now is.
 */
class ScrambleTracker(private val solver: (String) -> String?) {

  /** Whether the cube's state is known. */
  var known = false
    private set

  /** The scramble, as face turns. */
  private var target: List<String> = emptyList()

  private var cube = NxnCube(3)

  /** The facelets of the cube once [target] has been applied to a solved cube. */
  private var targetFacelets = Cube3x3.SOLVED

  /** The turns still owed to reach the scrambled state. */
  var plan: List<String> = emptyList()
    private set

  /** The turns of the current plan as it was when it began. */
  var sequence: List<String> = emptyList()
    private set

  /** Indices into [sequence] of the turns that have been made. */
  var done: Set<Int> = emptySet()
    private set

  /** Indices into [sequence] of the turns still owed, in the same order as [plan]. */
  private var remaining: MutableList<Int> = ArrayList()

  /** Whether [plan] was worked out by the solver rather than taken straight from the scramble. */
  var corrected = false
    private set

  /** Whether the cube has reached the scrambled state. */
  val scrambled: Boolean get() = known && plan.isEmpty() && target.isNotEmpty()

  /** How many turns the scramble has. */
  val total: Int get() = target.size

  /** The index into [sequence] of the next owed turn, or -1 if none. */
  val current: Int get() = remaining.firstOrNull() ?: -1

  private fun begin(moves: List<String>) {
    plan = moves
    sequence = moves
    done = emptySet()
    remaining = moves.indices.toMutableList()
  }

  /** Start tracking `scramble`, from the cube as `facelets` reports it now. */
  fun reset(scramble: String, facelets: String?) {
    // A scramble that can't be parsed becomes empty. With no target, [scrambled] stays false and
    // the plan stays empty.
    target = runCatching { Cube3x3.faceTurns(scramble) }.getOrDefault(emptyList())
    targetFacelets = Cube3x3.facelets(NxnCube(3).apply(target.joinToString(" ")))
    if (known) {
      // The cube's state is already known, so only the plan has to change.
      start()
    } else {
      sync(facelets)
    }
  }

  /** Take `facelets` as the cube's current state. The state becomes unknown if it can't be solved. */
  fun sync(facelets: String?) {
    if (facelets == null) {
      known = false
      begin(emptyList())
      return
    }
    val solution = solver(facelets)
    if (solution == null) {
      known = false
      begin(emptyList())
      return
    }
    // The inverse of the solving turns, applied to a solved cube, rebuilds the reported state.
    cube = NxnCube(3).apply(Notation.invert(solution))
    known = true
    start()
  }

  private fun start() {
    if (target.isEmpty()) {
      begin(emptyList())
    } else if (cube.isSolved()) {
      // From a solved cube the plan is the scramble itself.
      begin(target)
      corrected = false
    } else {
      replan()
    }
  }

  /** Apply `m` to the cube and take it off the plan, or re-plan if it doesn't fit. */
  fun move(m: String) {
    // While the state is unknown, moves are ignored.
    if (!known) return
    cube.apply(m)
    // The move may match the first owed turn, or the second one when the first turns the opposite
    // face, since those two turns commute.
    val face = m[0]
    val amount = amount(m)
    val at = when {
      plan.isNotEmpty() && plan[0][0] == face -> 0
      // The face only matches the second turn when the first owed turn is on the opposite face.
      plan.size > 1 && plan[1][0] == face && opposite(plan[0][0]) == face -> 1
      else -> -1
    }
    if (at < 0) {
      replan()
      return
    }
    // Quarter turns still left on that face once this move is taken off.
    val left = ((amount(plan[at]) - amount) % 4 + 4) % 4
    val next = plan.toMutableList()
    if (left == 0) next.removeAt(at) else next[at] = "$face${suffix(left)}"
    plan = next
    // An index counts as done only once its whole turn is used up. Removing from [remaining] at
    // the same position keeps it aligned with [plan].
    if (left == 0) done = done + remaining.removeAt(at)
  }

  val facelets: String? get() = if (known) Cube3x3.facelets(cube) else null

  /**
   * Rebase onto the cube as [reported]. Returns whether the tracked state changed.
   */
  fun correct(reported: String): Boolean {
    // This method never changes the plan. A state that can't be solved returns false and leaves
    // the cube as it was.
    if (known && Cube3x3.facelets(cube) == reported) return false
    // A solved report needs no solver call.
    if (reported == Cube3x3.SOLVED) {
      cube = NxnCube(3)
      known = true
      return true
    }
    val solution = solver(reported) ?: return false
    cube = NxnCube(3).apply(Notation.invert(solution))
    known = true
    return true
  }

  /** Plan afresh from where the cube stands. */
  fun replanFromHere() {
    if (known) start()
  }

  /** Turn the cube without touching the plan. */
  fun turn(m: String) {
    if (known) cube.apply(m)
  }

  /** Whether the cube is solved. */
  val solved get() = known && cube.isSolved()

  /** Plan from the cube as it stands to the scrambled state. */
  private fun replan() {
    val whereTo = Cube3x3.facelets(cube)
    // The cube is already at the scrambled state, so every turn of the current sequence counts as
    // made.
    if (whereTo == targetFacelets) {
      plan = emptyList()
      done = sequence.indices.toSet()
      remaining.clear()
      known = true
      return
    }
    // Solving this cube, taken relative to the scrambled state, gives the turns from here to there.
    val relative = NxnCube(3).apply(Notation.invert(target.joinToString(" ")))
    // If either solve fails, the state becomes unknown and the plan is cleared.
    val toSolved = solver(Cube3x3.facelets(cube)) ?: run { known = false; begin(emptyList()); return }
    relative.apply(Notation.invert(toSolved))
    val path = solver(Cube3x3.facelets(relative)) ?: run { known = false; begin(emptyList()); return }
    // Tokens are split on runs of whitespace, and empty tokens are dropped.
    begin(path.split(Regex("\\s+")).filter { it.isNotEmpty() })
    corrected = true
    known = true
  }

  private fun amount(m: String) = when {
    m.endsWith("2") -> 2
    m.endsWith("'") -> 3
    else -> 1
  }

  private fun suffix(n: Int) = when (n) {
    2 -> "2"
    3 -> "'"
    else -> ""
  }

  /** The face opposite [f]. In `URFDLB` opposite faces are 3 apart. */
  private fun opposite(f: Char) = "URFDLB"["URFDLB".indexOf(f).let { (it + 3) % 6 }]
}
