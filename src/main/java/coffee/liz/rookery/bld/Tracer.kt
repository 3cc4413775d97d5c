package coffee.liz.rookery.bld

/**
 * Traces, executes and checks blindfold targets on flat arrays of slot stickers
 * for the given setup.
 */
class Tracer(private val setup: BldSetup) {

    private val solved = setup.solvedColors

    /** For each position, the position the piece currently sitting there belongs to. */
    fun homes(state: IntArray, type: PieceType): IntArray {
        val home = IntArray(24)
        for (p in 0 until 24) {
            // Stickers are read in order starting at p, so a match also fixes which sticker of the
            // home piece p is, not just which piece.
            val stickers = Cube3.pieceFrom(type, p).map { state[Cube3.slotOf(type, it)] }
            // Find the position whose solved colors match the piece sitting here.
            home[p] = (0 until 24).first { q ->
                Cube3.pieceFrom(type, q).map { solved[Cube3.slotOf(type, it)] } == stickers
            }
        }
        return home
    }

    fun isSolved(state: IntArray, type: PieceType) =
        (0 until 24).all { state[Cube3.slotOf(type, it)] == solved[Cube3.slotOf(type, it)] }

    /**
     * The targets that solve this piece type: the buffer's own cycle first, then
     * every remaining cycle, each started at its lowest-lettered position.
     */
    fun trace(state: IntArray, type: PieceType): List<Target> {
        val home = homes(state, type)
        val buffer = setup.buffer(type)
        val bufferPiece = Cube3.pieceId(type, buffer)
        // Marking the buffer done keeps the cycle-start search from ever choosing it.
        val done = hashSetOf(bufferPiece)
        val targets = mutableListOf<Int>() // positions to dump into the buffer

        // Pieces sitting on their own spot never enter the buffer.
        for (p in 0 until 24) if (pieceSolved(type, home, p)) done += Cube3.pieceId(type, p)

        // The cycle the buffer piece itself sits in chains the buffer through.
        var cur = buffer
        while (true) {
            val dest = home[cur]
            // Stop before adding the target: the last swap already brought the buffer piece home,
            // so shooting to it would be an extra target.
            if (Cube3.pieceId(type, dest) == bufferPiece) break
            targets += dest
            done += Cube3.pieceId(type, dest)
            cur = dest
        }

        // Every other cycle chains through its lowest-lettered piece.
        while (true) {
            // Ends once every piece is done; minByOrNull is null on an empty list.
            val start = (0 until 24)
                .filter { Cube3.pieceId(type, it) !in done }
                .minByOrNull { setup.scheme.letter(type, it) }
                ?: break
            val marker = Cube3.pieceId(type, start)
            done += marker
            targets += start
            cur = start
            while (true) {
                val dest = home[cur]
                // The target is added before the marker check, so each cycle closes by shooting
                // its start piece again. A piece twisted in place yields two targets: start, then
                // its own sibling sticker.
                targets += dest
                done += Cube3.pieceId(type, dest)
                if (Cube3.pieceId(type, dest) == marker) break
                cur = dest
            }
        }
        return targets.map { Target(type, it) }
    }

    private fun pieceSolved(type: PieceType, home: IntArray, pos: Int) =
        Cube3.pieceFrom(type, pos).all { home[it] == it }

    /**
     * Exchange whatever is at each target with the buffer, sticker by sticker,
     * on a copy of [state].
     */
    fun execute(state: IntArray, targets: List<Target>): IntArray {
        val s = state.copyOf()
        for (t in targets) {
            val buf = Cube3.pieceFrom(t.type, setup.buffer(t.type))
            val there = Cube3.pieceFrom(t.type, t.pos)
            for (k in buf.indices) {
                val a = Cube3.slotOf(t.type, buf[k])
                val b = Cube3.slotOf(t.type, there[k])
                // The k-th buffer sticker trades with the k-th sticker read from t.pos, so which
                // sticker of a piece is targeted decides its resulting twist.
                val tmp = s[a]; s[a] = s[b]; s[b] = tmp
            }
        }
        return s
    }

    /**
     * First target whose precondition already fails against [state], or null.
     *
     * Walks piece by piece and re-reads the homes each time, since every swap
     * changes them.
     */
    fun firstMistake(state: IntArray, targets: List<Target>, type: PieceType): Mistake? {
        var s = state
        val buffer = setup.buffer(type)
        val bufferPiece = Cube3.pieceId(type, buffer)
        for ((i, t) in targets.withIndex()) {
            val home = homes(s, type)
            val want = home[buffer]
            // Buffer home means a cycle just closed, so any target into an unsolved piece is a
            // valid cycle break.
            if (Cube3.pieceId(type, want) == bufferPiece) {
                // Buffer is home — a cycle just closed; breaking into an already
                // solved piece is a mistake.
                if (Cube3.pieceFrom(type, t.pos).all { home[it] == it })
                    return Mistake(index = i, expected = null, brokeIntoSolved = true)
            } else if (t.pos != want) {
                return Mistake(index = i, expected = want)
            }
            s = execute(s, listOf(t))
        }
        if (isSolved(s, type)) return null
        // Finished the list but didn't finish the piece type.
        val want = homes(s, type)[buffer]
        // Expected is null when the buffer is already home, since no single position is then
        // required.
        return Mistake(index = targets.size, expected = want.takeIf { Cube3.pieceId(type, it) != bufferPiece })
    }

    /** Names of the pieces with at least one sticker out of place. */
    fun wrongPieces(state: IntArray, type: PieceType): List<String> =
        (0 until 24).map { Cube3.pieceId(type, it) }.distinct()
            .filter { id -> Cube3.pieceFrom(type, id).any { state[Cube3.slotOf(type, it)] != solved[Cube3.slotOf(type, it)] } }
            .map { Cube3.pieceName(type, it) }

    /** A memo line for a target list, under the setup's scheme. */
    fun letters(targets: List<Target>): String =
        targets.joinToString("") { setup.scheme.letter(it.type, it.pos).toString() }

    /**
     * Letters → targets. Non-letters are ignored; letters that aren't usable
     * targets are skipped and described in the returned error list.
     */
    fun parse(text: String, type: PieceType): Pair<List<Target>, List<String>> {
        val errors = mutableListOf<String>()
        val buf = Cube3.pieceId(type, setup.buffer(type))
        val targets = text.filter { it.isLetter() }.mapNotNull { ch ->
            val pos = setup.scheme.position(type, ch)
            when {
                pos == null -> { errors += "'$ch' isn't a ${type.name.lowercase()} letter"; null }
                Cube3.pieceId(type, pos) == buf -> { errors += "'$ch' is on the buffer piece"; null }
                else -> Target(type, pos)
            }
        }
        return targets to errors
    }

    /** True when this corner list has an odd number of targets. */
    fun hasParity(cornerTargets: List<Target>): Boolean = cornerTargets.size % 2 == 1

    data class Mistake(val index: Int, val expected: Int?, val brokeIntoSolved: Boolean = false)
}
