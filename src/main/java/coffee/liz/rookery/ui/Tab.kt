/*
 * Enumerates the app's tabs, each with a label and a short label defaulting to it.
 */
package coffee.liz.rookery.ui

enum class Tab(val label: String, val short: String = label) {
    TIMER("timer"), BLD("blindfolded", "bld"), ALGS("algs"), IMPORT("import"), SETTINGS("settings")
}
