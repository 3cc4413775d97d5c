/*
 * Immutable session record tying an id and name to an Event.
 */
package coffee.liz.rookery.model

data class Session(val id: String, val name: String, val event: Event, val createdAt: Long)
