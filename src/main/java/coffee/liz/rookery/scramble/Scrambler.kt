package coffee.liz.rookery.scramble

import coffee.liz.rookery.model.Event

/** Generates scrambles (TNoodle) and solves (min2phase). Single implementation: [TnoodleScrambler]. */
interface Scrambler {
    /** Next scramble for the event (TNoodle), pre-warmed in the background. */
    fun next(event: Event): String

    /** Starts preparing a scramble for the event ahead of time; does nothing by default. */
    fun warm(event: Event) {}

    /** 3x3 solution for the facelet string via min2phase, or null if none was found. */
    fun solve3x3(facelets: String): String? = null

    /** Scramble image as SVG markup for the puzzle's drawer, or null if unsupported for the event. */
    fun previewSvg(event: Event, scramble: String): String?
}
