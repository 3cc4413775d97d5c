package coffee.liz.rookery.importer

import coffee.liz.rookery.model.Event
import coffee.liz.rookery.model.Puzzle

/**
 * Maps real-world import formats (cstimer session types, raw scrambles) to our canonical Event enum.
 * Heuristics err on the side of leaving the event null rather than miscategorizing.
 */
object EventGuess {

    /** cstimer session name / type → our Event. Returns null for unknown or custom types. */
    fun fromCsTimerType(t: String?): Event? = when (t) {
        // Standard puzzle types
        "222eg", "222so", "2223", "222o" -> Event.E222
        "333", "333ft", "333oh", "333o" -> if (t == "333oh") Event.E333OH else Event.E333
        "444", "444wca", "444m", "444o" -> Event.E444
        "555", "555wca", "555bld" -> if (t == "555bld") Event.E555BF else Event.E555
        "666", "666wca", "666si" -> Event.E666
        "777", "777wca", "777si" -> Event.E777
        "skbso", "skbo" -> Event.SKEWB
        "pyrso", "pyro", "pyrm" -> Event.PYRAM
        "sq1t", "sq1h", "sqrs" -> Event.SQ1
        "clk", "clko", "clkwca" -> Event.CLOCK
        "mgmp", "mgmo", "mgmc" -> Event.MINX
        // BLD / multi / FMC
        "333bld", "333ni" -> Event.E333BF
        "r3ni" -> Event.E333MBF
        "444bld" -> Event.E444BF
        "333fm" -> Event.E333FM
        "fto", "ftoso" -> Event.FTO
        // Unknown / custom — let the user pick.
        null, "" -> null
        else -> null
    }

    /** True unless the event's puzzle is 2×2, Pyraminx or Skewb. */
    fun isUnambiguous(e: Event): Boolean = e.puzzle !in setOf(Puzzle.CUBE2, Puzzle.PYRAMINX, Puzzle.SKEWB)

    /**
     * Looks at a scramble and returns the best-guess event, or null if uncertain.
     * Heuristic only — covers the common cubes.
     */
    fun fromScramble(scr: String): Event? {
        // Trimming first keeps split from producing an empty leading or trailing token, which
        // would fail the per-token matches and the first-character check below.
        val s = scr.trim()
        // Blank or whitespace-only input gives null.
        if (s.isEmpty()) return null

        // Both '/' and '(' are required, so a '/' alone does not classify as SQ1.
        if (s.contains('/') && s.contains('(')) return Event.SQ1   // (a,b) / (c,d) pair format
        // Clock has a distinct pin-and-dial format like "UR5+ DR5+ ..."
        if (Regex("\\b(UR|DR|DL|UL|ALL)\\d[+-]").containsMatchIn(s) || s.contains("y2 ")) return Event.CLOCK
        // Megaminx scrambles use '++'/'--' suffixes.
        if (s.contains("++") || s.contains("--")) return Event.MINX

        // Tokens are never empty here, since the input is trimmed and non-blank.
        val tokens = s.split(Regex("\\s+"))
        // FTO tokens include BR/BL (back-right / back-left) which no other cube has.
        if (tokens.any { it.matches(Regex("(BR|BL)'?")) }) return Event.FTO
        // Pyraminx + Skewb use single-letter faces + ' suffix only.
        if (tokens.all { it.matches(Regex("[ULRBulrb]'?")) }) {
            // both Pyraminx and Skewb match; default to SKEWB unless there are lowercase tip moves
            return if (tokens.any { it[0].isLowerCase() }) Event.PYRAM else Event.SKEWB
        }
        // Cube size heuristic: 3-layer wide moves (e.g. "3Rw") mean 6×6/7×7, other wide moves 4×4/5×5;
        // scramble length decides between the two.
        val hasWide3 = tokens.any { it.matches(Regex("3[URFDLB]w.*")) }
        // Any lowercase 'w' counts, so this is also true whenever hasWide3 is; the order in the
        // when below decides.
        val hasWide  = tokens.any { it.contains('w') }
        val size = when {
            // For example, 80 tokens with "3Rw" gives E666, and 90 or more gives E777.
            hasWide3 -> if (tokens.size >= 90) Event.E777 else Event.E666
            // For example, 45 tokens with "Rw" gives E444, and 55 or more gives E555.
            hasWide  -> if (tokens.size >= 55) Event.E555 else Event.E444
            else     -> null
        }
        if (size != null) return size
        // Short scrambles made only of U/R/F turns are taken as 2×2; anything else stays unknown.
        if (tokens.size in 8..12 && tokens.all { it.matches(Regex("[URF][2']?")) }) return Event.E222
        // Plain face-turn scrambles without wide moves that are not short U/R/F-only, including
        // 3×3, end here.
        return null
    }
}
