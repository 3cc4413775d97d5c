/*
 * Draws one session row in a lazy list and highlights it when its id matches the current session.
 * Tapping the row selects that session in the app model, resets the shared mode state and then
 * calls the picked callback.
 */
package coffee.liz.rookery.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coffee.liz.rookery.model.Session

internal class SessionItemContent(
    private val items: List<Session>,
    private val current: Session?,
    private val onPicked: () -> Unit,
    private val m: AppModel,
    private val mode: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val s = items[index]
        // Matching is by id, and a null current leaves every row unselected.
        val sel = s.id == current?.id
        Row(
                Modifier
                        .fillMaxWidth()
                        .then(if (sel) Modifier.background(Rk.c.select) else Modifier)
                        .clickable {
                            // The row selects the session and resets the shared mode before it
                            // calls onPicked, so the callback runs after both updates.
                            m.selectSession(s.id)
                            mode.value = ""
                            onPicked()
                        }
                        .padding(horizontal = 4.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
            // Weight gives the name all the width the event label leaves free, and maxLines keeps
            // the name to one line.
            Label(text = s.name,
                 modifier = Modifier.weight(1f),
                 color = if (sel) Rk.c.selectInk else Rk.c.link,
                 maxLines = 1)
            Label(text = s.event.short,
                color = if (sel) Rk.c.selectInk else Rk.c.inkDim,
                style = Rk.t.label)
        }
    }
}
