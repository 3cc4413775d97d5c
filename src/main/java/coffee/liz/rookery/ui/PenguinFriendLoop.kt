package coffee.liz.rookery.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Drives the penguin's animation from its mood: alert when READY, alternating alert and idle when HAPPY, tired when SAD.
 * When FREE it idles, now and then pecks once it has been still for a while, and sleeps after a long stillness.
 * Reduced motion keeps it from alternating, pecking or sleeping.
 */
suspend fun penguinFriendLoop(
    mood: Mood,
    reducedMotion: Boolean,
    frame: MutableIntState,
    anim: MutableState<PenguinAnim>,
) {
    var stillMs = 0L
    var eatFrames = 0
    var prevMs = 0L
    var first = true
    while (true) {
        // The first pass draws the starting frame without advancing, so stillMs only counts delays
        // already waited.
        if (!first) {
            stillMs += prevMs
            frame.intValue = frame.intValue + 1
        }
        first = false
        val next = when {
            mood == Mood.READY -> PenguinAnim.ALERT
            mood == Mood.HAPPY -> if (reducedMotion || frame.intValue % 2 == 0) PenguinAnim.ALERT else PenguinAnim.IDLE
            mood == Mood.SAD -> PenguinAnim.TIRED
            mood == Mood.FREE && !reducedMotion -> when {
                stillMs > 40_000 -> PenguinAnim.SLEEP
                eatFrames > 0 -> { eatFrames--; PenguinAnim.PECK }
                else -> {
                    // Past 5 s still, each idle tick has a 1-in-60 chance of an 8-frame peck,
                    // about 1.4 s at 180 ms.
                    if (stillMs > 5_000 && Random.nextInt(60) == 0) eatFrames = 8
                    PenguinAnim.IDLE
                }
            }
            else -> PenguinAnim.IDLE
        }
        anim.value = next
        // Sleep frames last 700 ms; all other frames last 180 ms.
        prevMs = if (anim.value == PenguinAnim.SLEEP) 700L else 180L
        delay(prevMs)
    }
}
