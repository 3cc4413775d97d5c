/*
 * Binds an event and scramble string so the scrambler's SVG preview can be fetched later.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Event

/** Renders the scramble preview as SVG. */
internal class AppModelScrambleSvg(
    private val model: AppModel,
    private val event: Event,
    private val s: String,
) {
    suspend operator fun invoke(): String? =
        model.scrambler.previewSvg(event, s)
}
