package coffee.liz.rookery.srs

/** The four answer grades a drill produces. */
enum class Grade(val value: Int) { AGAIN(1), HARD(2), GOOD(3), EASY(4) }
