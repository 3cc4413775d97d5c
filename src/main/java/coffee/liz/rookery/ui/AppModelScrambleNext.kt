/*
 * Suspending callable bound to one event, delegating each call to the model's scrambler.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Event

/** Asks for the next scramble. */
internal class AppModelScrambleNext(
    private val model: AppModel,
    private val event: Event,
) {
    suspend operator fun invoke(): String =
        model.scrambler.next(event)
}
