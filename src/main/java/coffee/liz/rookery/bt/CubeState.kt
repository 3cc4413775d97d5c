package coffee.liz.rookery.bt

/**
 * As a data class, equality compares all four lists element by element.
 */
data class CubeState(
    val cp: List<Int>,   // corner permutation
    val co: List<Int>,   // corner orientation
    val ep: List<Int>,   // edge permutation
    val eo: List<Int>,   // edge orientation
)
