package com.selvivia.forcescore.appdatabase.games

/**
 * Status is parsed on each access, so an unknown stored value reads as PLANNED: neither played nor
 * playing.
 */
val GameVO.isPlayed: Boolean get() = GameStatus.fromDb(status) == GameStatus.PLAYED
val GameVO.isPlaying: Boolean get() = GameStatus.fromDb(status) == GameStatus.PLAYING
fun GameVO.withNotes(notes: String?): GameVO = copy(notes = notes)

/** Short, user-facing label for a game status. */
val GameStatus.displayLabel: String
    get() = when (this) {
        GameStatus.PLANNED -> "Not played yet"
        GameStatus.PLAYING -> "Playing"
        GameStatus.PLAYED -> "Played"
    }

val GameOutcome.displayLabel: String
    get() = when (this) {
        GameOutcome.WIN -> "Win"
        GameOutcome.LOSS -> "Loss"
        GameOutcome.DRAW -> "Draw"
        GameOutcome.UNFINISHED -> "Unfinished"
    }
