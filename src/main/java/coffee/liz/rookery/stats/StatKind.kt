/*
 * Each kind carries a label and a window size n; MO3 alone sets mean to true.
 */
package coffee.liz.rookery.stats

enum class StatKind(val label: String, val n: Int, val mean: Boolean = false) {
    SINGLE("single", 1),
    MO3("mo3", 3, mean = true),
    AO5("ao5", 5),
    AO12("ao12", 12),
    AO50("ao50", 50),
    AO100("ao100", 100),
    AO1000("ao1000", 1000),
}
