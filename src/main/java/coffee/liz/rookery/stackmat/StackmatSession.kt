package coffee.liz.rookery.stackmat

// Turns a stream of Stackmat packets into solves: a stop packet files its time
// once the session has been armed by a zero or running packet.
class StackmatSession(private val onSolve: (Long) -> Unit) {
    var last: StackmatPacket? = null
        private set
    private var armed = false

    fun packet(p: StackmatPacket) {
        last = p
        // A zero or running packet arms the session; the next stop packet with a
        // time files the solve once.
        if (p.ms == 0L || p.running) { armed = true; return }
        // Clearing armed makes repeated stop packets file the solve only once.
        if (p.status == 'S' && armed) { armed = false; onSolve(p.ms) }
    }
}
