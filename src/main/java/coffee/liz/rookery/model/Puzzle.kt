package coffee.liz.rookery.model

/**
 * Only CUBE2 to CUBE7 get a cubeSize, so new NxN puzzles need a case below.
 */
enum class Puzzle {
    CUBE2, CUBE3, CUBE4, CUBE5, CUBE6, CUBE7,
    PYRAMINX, SKEWB, MEGAMINX, SQUARE1, CLOCK, FTO;

    /** Edge length for NxN cubes; null for other puzzles. */
    val cubeSize: Int?
        get() = when (this) {
            CUBE2 -> 2
            CUBE3 -> 3
            CUBE4 -> 4
            CUBE5 -> 5
            CUBE6 -> 6
            CUBE7 -> 7
            else -> null
        }
}
