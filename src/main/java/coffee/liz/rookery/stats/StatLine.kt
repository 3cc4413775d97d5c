/*
 * Holds a stat kind's current and best values; either may be null.
 */
package coffee.liz.rookery.stats

data class StatLine(val kind: StatKind, val current: Long?, val best: Long?)
