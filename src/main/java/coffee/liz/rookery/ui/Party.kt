package coffee.liz.rookery.ui

/** An identity card: a title and a detail line. */
data class Party(val title: String, val detail: String)
