package coffee.liz.rookery.ui

import coffee.liz.rookery.bld.PieceType
import coffee.liz.rookery.bld.Tracer

/** Result of checking a typed recall against the traced answer. */
internal class TypeResult(
  val type: PieceType, val traced: String, val recalled: String,
  val traceMistake: Tracer.Mistake?,
  val recallSolves: Boolean, val firstDiff: Int?,
  val leftWrong: List<String>, val typos: List<String>,
)
