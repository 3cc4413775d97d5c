/*
 * Lists the drill modes; each has a display label and a short label that defaults to the display
 * label.
 */
package coffee.liz.rookery.ui

enum class BldMode(val label: String, val short: String = label) {
    P2W("pair → word", "p→w"),
    W2P("word → pair", "w→p"),
    TARGETS("targets"),
    MEMO("memo"),
    PAIRS("letter pairs", "pairs"),
}
