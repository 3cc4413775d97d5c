/*
 * Records one graded answer to an item at a timestamp.
 */
package coffee.liz.rookery.srs

data class Review(val item: String, val at: Long, val grade: Grade, val ms: Long? = null)
