package coffee.liz.rookery.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Presses on the first touch and releases once the pointer goes up or the gesture is cancelled. */
internal suspend fun AwaitPointerEventScope.timerDeviceGesture(m: AppModel) {
    // Release follows a cancelled gesture too, so a press is never left unreleased.
    awaitFirstDown(); m.press(); waitForUpOrCancellation(); m.release()
}
