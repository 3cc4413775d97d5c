/*
 * Adapts a key function of index and solve into a key lookup by index alone.
 */
package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Solve

class SolveItemKey(
        private val key: (index: Int, item: Solve) -> Any,
        private val items: List<Solve>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
