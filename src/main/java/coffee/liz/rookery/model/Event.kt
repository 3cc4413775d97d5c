/*
 * Enumerates timed events, each tying an id, a full title, a short label and a Puzzle; wca
 * defaults to true, so only FTO is flagged non-WCA.
 */
package coffee.liz.rookery.model

/**
 * Every event worth timing.
 */
enum class Event(
    val id: String,
    val title: String,
    val short: String,
    val puzzle: Puzzle,
    /** Whether this is an official WCA event. */
    val wca: Boolean = true,
) {
    // ── WCA events ──
    E333("333", "3x3x3", "3x3", Puzzle.CUBE3),
    E222("222", "2x2x2", "2x2", Puzzle.CUBE2),
    E444("444", "4x4x4", "4x4", Puzzle.CUBE4),
    E555("555", "5x5x5", "5x5", Puzzle.CUBE5),
    E666("666", "6x6x6", "6x6", Puzzle.CUBE6),
    E777("777", "7x7x7", "7x7", Puzzle.CUBE7),
    /**
     * Several events share Puzzle.CUBE3, so the puzzle alone cannot identify an event.
     */
    E333BF("333bf", "3x3x3 Blindfolded", "3BLD", Puzzle.CUBE3),
    E333FM("333fm", "3x3x3 Fewest Moves", "FMC", Puzzle.CUBE3),
    E333OH("333oh", "3x3x3 One-Handed", "OH", Puzzle.CUBE3),
    CLOCK("clock", "Clock", "Clock", Puzzle.CLOCK),
    MINX("minx", "Megaminx", "Mega", Puzzle.MEGAMINX),
    PYRAM("pyram", "Pyraminx", "Pyra", Puzzle.PYRAMINX),
    SKEWB("skewb", "Skewb", "Skewb", Puzzle.SKEWB),
    SQ1("sq1", "Square-1", "Sq-1", Puzzle.SQUARE1),
    E444BF("444bf", "4x4x4 Blindfolded", "4BLD", Puzzle.CUBE4),
    E555BF("555bf", "5x5x5 Blindfolded", "5BLD", Puzzle.CUBE5),
    E333MBF("333mbf", "3x3x3 Multi-Blind", "MBLD", Puzzle.CUBE3),

    // ── Non-WCA ──
    FTO("fto", "Face-Turning Octahedron", "FTO", Puzzle.FTO, wca = false);

    /**
     * True only for E333BF, E444BF, E555BF and E333MBF; E333OH and E333FM stay false.
     */
    val blind: Boolean
        get() = this == E333BF || this == E444BF || this == E555BF || this == E333MBF

    companion object {
        /**
         * Linear scan matching id exactly and case-sensitively; byId("333") gives E333,
         * byId("3x3") gives null.
         */
        fun byId(id: String): Event? = entries.find { it.id == id }
    }
}
