package coffee.liz.rookery.store

/**
 * Issues timestamps that only ever march forward, and lets a replica pull its
 * clock up to whatever it has seen from elsewhere so local edits land above
 * remote ones. The wall clock is injected.
 */
class HlcClock(private val node: String, private val now: () -> Long) {
    private var last = Hlc(0, 0, node)

    fun tick(): Hlc {
        val t = now()
        // A stalled or backward wall clock keeps the old wall and bumps the counter, so each tick
        // is strictly greater.
        last = if (t > last.wall) {
            Hlc(t, 0, node)
        } else {
            Hlc(last.wall, last.counter + 1, node)
        }
        return last
    }

    fun observe(remote: Hlc) {
        // Keeps our own node, so the next tick lands above the remote stamp.
        if (remote.wall > last.wall || (remote.wall == last.wall && remote.counter > last.counter)) {
            last = Hlc(remote.wall, remote.counter, node)
        }
    }
}
