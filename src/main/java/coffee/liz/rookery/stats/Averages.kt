package coffee.liz.rookery.stats

private const val DNF = Long.MAX_VALUE

// Averages drop the fastest and slowest 5% (at least one each from five results
// up) and average the rest. DNFs are Long.MAX_VALUE and sort to the slow end; a
// DNF left after trimming makes the whole average a DNF.
object Averages {
    /**
     * For n of 12, 50, 100 and 1000 this trims 1, 3, 5 and 50 from each end.
     */
    fun trim(n: Int): Int = if (n < 5) 0 else maxOf(1, (n + 19) / 20)

    fun average(window: List<Long>): Long {
        if (window.isEmpty()) return DNF
        val sorted = window.sorted()
        return trimmedMean(sorted, trim(window.size))
    }

    fun mean(window: List<Long>): Long =
        if (window.isEmpty() || DNF in window) DNF else window.sum() / window.size

    private fun trimmedMean(sorted: List<Long>, t: Int): Long {
        val kept = sorted.subList(t, sorted.size - t)
        if (DNF in kept) return DNF
        // Round to the nearest millisecond.
        return (kept.sum() + kept.size / 2) / kept.size
    }

    // Best rolling window of size n. The window is kept sorted by binary insert
    // and remove instead of sorting each window anew.
    fun best(results: List<Long>, n: Int, mean: Boolean = false): Long? {
        if (results.size < n) return null
        val window = ArrayList<Long>(n + 1)
        var best = DNF
        for (i in results.indices) {
            window.add(lowerBound(window, results[i]), results[i])
            // Any copy equal to the leaving value can be removed, so duplicates keep the window
            // correct.
            if (i >= n) window.removeAt(lowerBound(window, results[i - n]))
            if (i < n - 1) continue
            // The mean of a window truncates, the same as mean().
            val v = if (mean) (if (DNF in window) DNF else window.sum() / n)
                    else trimmedMean(window, trim(n))
            if (v < best) best = v
        }
        return best
    }

    private fun lowerBound(xs: List<Long>, v: Long): Int {
        var lo = 0
        var hi = xs.size
        while (lo < hi) {
            val m = (lo + hi) ushr 1
            if (xs[m] < v) lo = m + 1 else hi = m
        }
        return lo
    }
}
