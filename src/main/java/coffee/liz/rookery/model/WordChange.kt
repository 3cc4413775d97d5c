/*
 * Plain data record of one change, with nullable from and to strings; data-class equality compares
 * all five fields.
 */
package coffee.liz.rookery.model

data class WordChange(
    val pair: String,
    val from: String?,
    val to: String?,
    val at: Long,
    val source: String,
)
