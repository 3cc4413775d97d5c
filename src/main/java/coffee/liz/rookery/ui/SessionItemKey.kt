/*
 * Adapts a key function of index and session into a key lookup by index alone.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Session

class SessionItemKey(
        private val key: (index: Int, item: Session) -> Any,
        private val items: List<Session>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
