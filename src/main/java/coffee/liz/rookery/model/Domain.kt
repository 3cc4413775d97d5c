package coffee.liz.rookery.model

// Sentinel time for a DNF, never a real time.
const val DNF: Long = Long.MAX_VALUE
