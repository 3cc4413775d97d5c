package coffee.liz.rookery.ui

/** Stages of a memo attempt. */
private enum class MemoPhase { LOADING, MEMO, EXECUTE, RECALL, RESULT }
