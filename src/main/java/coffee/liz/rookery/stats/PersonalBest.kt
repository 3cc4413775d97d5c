/*
 * Pairs a stat kind with a value and a nullable previous value.
 */
package coffee.liz.rookery.stats

data class PersonalBest(val kind: StatKind, val value: Long, val previous: Long?)
