/*
 * Fits a straight line between the timestamps a cube reports for each move and the host's receive
 * times, to measure drift between the two clocks. linearFit fills gaps in the cube timestamps,
 * regresses host time on cube time, and stamps each move with its fitted time minus the fitted
 * time of the first move. skewPercent regresses the other way and reports how far the slope is
 * from 1, as a percentage. Both use one least-squares helper.
 */
package coffee.liz.rookery.bt

import kotlin.math.roundToLong

object GanTimestampFit {

    /**
     * Ordinary least squares over index-matched pairs, skipping any pair with a null on either
     * side; y must be at least as long as x.
     */
    private fun linregress(x: List<Long?>, y: List<Long?>): Pair<Double, Double> {
        var sumX = 0.0; var sumY = 0.0; var sumXY = 0.0; var sumXX = 0.0
        var n = 0
        for (i in x.indices) {
            val xi = x[i]?.toDouble() ?: continue
            val yi = y[i]?.toDouble() ?: continue
            n++
            sumX += xi; sumY += yi
            sumXY += xi * yi
            sumXX += xi * xi
        }
        val varX = n * sumXX - sumX * sumX
        val covXY = n * sumXY - sumX * sumY
        // Fewer than two pairs, or near-constant x, falls back to slope 1.
        val slope = if (varX < 0.001) 1.0 else covXY / varX
        // With no usable pairs the intercept is 0.
        val intercept = if (n < 1) 0.0 else sumY / n - slope * sumX / n
        return slope to intercept
    }

    fun linearFit(moves: List<TimedMove>): List<TimedMove> {
        if (moves.isEmpty()) return emptyList()
        val localCube = moves.map { it.cubeTimestampMs }.toMutableList()
        if (localCube.size >= 2) {
            // Fill missing cube timestamps from their neighbours, 50 ms apart.
            for (idx in localCube.size - 1 downTo 1) {
                if (localCube[idx] != null && localCube[idx - 1] == null) {
                    localCube[idx - 1] = localCube[idx]!! - 50
                }
            }
            // The forward pass then fills trailing gaps; an all-null list stays all null.
            for (idx in 0 until localCube.size - 1) {
                if (localCube[idx] != null && localCube[idx + 1] == null) {
                    localCube[idx + 1] = localCube[idx]!! + 50
                }
            }
        }
        val localHost = moves.map { it.hostTimestampMs }
        val (a, b) = linregress(localCube, localHost)
        // Null only when every cube timestamp was null, which makes every skew null.
        val offset: Long? = localCube[0]?.let { t -> (a * t + b).roundToLong() }
        return moves.mapIndexed { idx, m ->
            val cts = localCube[idx]
            val skew: Long? = if (cts != null && offset != null) {
                (a * cts + b).roundToLong() - offset
            } else null
            m.copy(skewMs = skew)
        }
    }

    fun skewPercent(moves: List<TimedMove>): Double {
        if (moves.isEmpty()) return 0.0
        val hts = moves.map { it.hostTimestampMs }
        val cts = moves.map { it.cubeTimestampMs }
        val (a, _) = linregress(hts, cts)
        // A slope of 1.00012 gives 12 after scaling and rounding, reported as 0.012 percent.
        return ((a - 1) * 100000).roundToLong() / 1000.0
    }
}
