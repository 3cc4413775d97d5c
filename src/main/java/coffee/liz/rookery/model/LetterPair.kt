/*
 * Bundles a pair string, optional texts, a word set and optional difficulty.
 */
package coffee.liz.rookery.model

data class LetterPair(
    val pair: String,
    val primary: String?,
    val words: Set<String>,
    val note: String?,
    val image: String?,
    val difficulty: Double? = null,
)
