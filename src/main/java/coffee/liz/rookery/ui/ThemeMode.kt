package coffee.liz.rookery.ui

/** The requested appearance: follow the system, or force one. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
