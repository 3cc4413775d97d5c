package coffee.liz.rookery.ui

/** Stages of a memo attempt. */
internal enum class MemoPhase { LOADING, MEMO, EXECUTE, RECALL, RESULT }
