package coffee.liz.rookery.ui

/** Waits [ms], then clears [penguinSays]. */
internal suspend fun AppModel.say(ms: Long) { kotlinx.coroutines.delay(ms); penguinSays = null }
