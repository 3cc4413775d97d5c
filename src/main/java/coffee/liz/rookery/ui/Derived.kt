package coffee.liz.rookery.ui

import coffee.liz.rookery.model.LetterPair
import coffee.liz.rookery.model.Session
import coffee.liz.rookery.model.Solve
import coffee.liz.rookery.stats.StatSummary

/** Values derived for the screen: sessions, the current session's solves and stats, and pairs. */
data class Derived(
    val sessions: List<Session> = emptyList(),
    val session: Session? = null,
    val sessionSolves: List<Solve> = emptyList(),
    val sessionStats: StatSummary = StatSummary.of(emptyList()),
    val eventStats: StatSummary = StatSummary.of(emptyList()),
    val pairs: Map<String, LetterPair> = emptyMap(),
)
