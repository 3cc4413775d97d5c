package coffee.liz.rookery.model

/** Format a solve time. DNF → "DNF". Without round = truncated hundredths; with round = rounded to nearest. */
fun formatTime(ms: Long?, round: Boolean = false): String {
    if (ms == null) return "-"
    if (ms == DNF) return "DNF"
    // Rounding adds 5 ms before dividing, so 1235 ms gives 124 centiseconds (1.24); truncating
    // gives 123 (1.23).
    val cs = if (round) (ms + 5) / 10 else ms / 10 // centiseconds
    val min = cs / 6000
    val sec = cs / 100 % 60
    val frac = (cs % 100).toString().padStart(2, '0')
    // Minutes appear only from 60 s up, so 83456 ms reads "1:23.45".
    return if (min > 0) "$min:${sec.toString().padStart(2, '0')}.$frac" else "$sec.$frac"
}

fun formatSolve(s: Solve): String = when (s.penalty) {
    Penalty.NONE -> formatTime(s.ms)
    // The two seconds are added only for display.
    Penalty.PLUS2 -> formatTime(s.ms + 2000) + "+"
    Penalty.DNF -> "DNF(${formatTime(s.ms)})"
}
