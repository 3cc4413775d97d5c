package coffee.liz.rookery.ui

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, swallowing any failure. */
fun requestFocusLater(focus: FocusRequester) { runCatching { focus.requestFocus() } }
