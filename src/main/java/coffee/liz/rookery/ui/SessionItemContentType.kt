package coffee.liz.rookery.ui

import coffee.liz.rookery.model.Session

class SessionItemContentType(
        private val items: List<Session>) : (Int) -> Any? {
    // The item is looked up, but sessions have no content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        return null
    }
}
