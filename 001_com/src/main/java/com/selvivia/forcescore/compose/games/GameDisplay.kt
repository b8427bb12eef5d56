package com.selvivia.forcescore.compose.games

import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.displayLabel
import com.selvivia.forcescore.utils.GameDateFormat
import com.selvivia.forcescore.utils.RosterPaths

import kotlin.time.Clock

// Display text for a game row. A blank name falls back to a neutral placeholder;
// absolute date formatting stays in the [GamesPlatform].

internal fun gameTitle(game: GameVO): String =
        game.opponentName?.takeIf { it.isNotBlank() }
                ?: game.missionName?.takeIf { it.isNotBlank() }
                ?: "Game"

/**
 * Monogram from a raw string: first+last word initials of a multi-word string,
 * else up to 2 leading chars of a single word, else [fallback].
 */
internal fun initials(name: String?, fallback: String): String {
  // After trimming and splitting on whitespace runs, "  Ann  Lee " gives AL, and a blank name
  // gives the fallback.
  val words = name?.trim()?.split(Regex("\\s+"))?.filter { it.isNotBlank() }.orEmpty()
  return when {
    words.isEmpty() -> fallback
    words.size == 1 -> words[0].take(2).uppercase()
    else -> (words.first().take(1) + words.last().take(1)).uppercase()
  }
}

internal fun gameDateLabel(millis: Long, platform: GamesPlatform): String {
  val nowMillis = Clock.System.now().toEpochMilliseconds()
  // Relative wording wins whenever GameDateFormat offers it for this distance from now.
  GameDateFormat.relativeOrNull(millis, nowMillis)?.let { return it }
  return platform.formatAbsoluteDate(millis)
}

/**
 * One plain status line: the status noun plus the played-at date when one is set.
 */
internal fun gameStatusLine(game: GameVO, platform: GamesPlatform): String =
        when (GameStatus.fromDb(game.status)) {
          GameStatus.PLANNED ->
                  game.playedAt?.let { "Scheduled · ${gameDateLabel(it, platform)}" }
                          ?: "Not played yet · Not scheduled"
          GameStatus.PLAYED ->
                  "Played" + (game.playedAt?.let { " · ${gameDateLabel(it, platform)}" }.orEmpty())
          GameStatus.PLAYING ->
                  GameStatus.PLAYING.displayLabel +
                          (game.playedAt?.let { " · ${gameDateLabel(it, platform)}" }.orEmpty())
        }

/** Recorded result, or null when neither score is set. */
internal fun gameScoreLine(game: GameVO): String? =
        if (game.myScore == null && game.opponentScore == null) {
          // Only null when both are missing; one score alone still prints, e.g. "12––".
          null
        } else {
          "${game.myScore ?: "–"}–${game.opponentScore ?: "–"}"
        }

/**
 * Display name for the logged roster: the matching meta's name, or the file name
 * minus its extension when the meta is missing or its name is blank, or null when
 * none was logged.
 */
internal fun rosterDisplayName(rosterFileName: String?, metas: List<RosterMetaVO>): String? {
  val fileName = rosterFileName ?: return null
  // Matches on leaf name only, so the first meta with that file name wins.
  val meta = metas.firstOrNull { fileName == RosterPaths.leafName(it.filePath) }
  // "army.v2.ros" falls back to "army.v2", since only the last extension is cut.
  return meta?.name?.takeIf { it.isNotBlank() } ?: fileName.substringBeforeLast('.')
}
