package coffee.liz.rookery.bt

// A move with its optional host arrival timestamp and cube-reported timestamp.
data class TimedMove(val move: String, val hostTimestampMs: Long?, val cubeTimestampMs: Long?, val skewMs: Long? = null)
