package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Solve

class SolveItemContentType(
        private val items: List<Solve>) : (Int) -> Any? {
    // The item is looked up, but solves have no content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        return null
    }
}
