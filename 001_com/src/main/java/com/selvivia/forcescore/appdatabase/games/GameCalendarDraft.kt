package com.selvivia.forcescore.appdatabase.games

/**
 * A game rendered as the fields of a calendar event.
 *
 * Every field except [title] is nullable.
 *
 * @property startMillis kickoff time, i.e. [GameVO.playedAt] verbatim.
 */
data class GameCalendarDraft(
    val title: String,
    val location: String?,
    val notes: String?,
    val startMillis: Long,
)
