package coffee.liz.rookery.model

/**
 * Solve penalties, keyed by a short code. Unknown codes read as NONE.
 */
enum class Penalty(val code: String) {
    NONE("ok"),
    PLUS2("+2"),
    DNF("dnf"),
    ;

    companion object {
        /**
         * A null or unrecognised code falls back to NONE instead of failing.
         */
        fun of(code: String?): Penalty = entries.find { it.code == code } ?: NONE
    }
}
