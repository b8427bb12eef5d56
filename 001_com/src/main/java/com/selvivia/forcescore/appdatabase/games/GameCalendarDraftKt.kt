@file:JvmName("GameCalendarDraftKt")

package com.selvivia.forcescore.appdatabase.games

import com.selvivia.forcesmodels.AppCopy

/**
 * Maps a game to its calendar-event fields, or null when the game has no kickoff date.
 */
fun GameVO.toCalendarDraft(): GameCalendarDraft? {
    val date = playedAt ?: return null
    // A missing or blank opponent gets the plain title "Game" instead of the formatted one.
    val title = opponentName
        ?.takeIf { it.isNotBlank() }
        ?.let(AppCopy::gamesCalendarEventTitle)
        ?: "Game"
    // Mission, points limit and roster name, one per line; null when none is set.
    val notes = listOfNotNull(
        missionName?.takeIf { it.isNotBlank() },
        pointsLimit?.let(AppCopy::gamesCalendarPointsNote),
        rosterFileName?.substringBeforeLast('.'),
    ).takeIf { it.isNotEmpty() }?.joinToString("\n")
    // Blank addresses become null. The roster line drops only the last extension, e.g.
    // "army.v2.json" becomes "army.v2".
    return GameCalendarDraft(
        title = title,
        location = address?.takeIf { it.isNotBlank() },
        notes = notes,
        startMillis = date,
    )
}
