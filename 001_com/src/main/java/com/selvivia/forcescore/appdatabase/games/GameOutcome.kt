package com.selvivia.forcescore.appdatabase.games

/**
 * Result of a game, derivable from the two scores.
 */
enum class GameOutcome {
    WIN, LOSS, DRAW, UNFINISHED;

    companion object {
        /**
         * Unknown stored strings decode as UNFINISHED instead of throwing, so a renamed constant
         * reads old rows as UNFINISHED.
         */
        fun fromDb(value: String): GameOutcome =
            entries.firstOrNull { it.name == value } ?: UNFINISHED

        /** Null when either score is missing. */
        fun fromScores(myScore: Int?, opponentScore: Int?): GameOutcome? =
            if (myScore == null || opponentScore == null) null
            else when {
                myScore > opponentScore -> WIN
                myScore < opponentScore -> LOSS
                else -> DRAW
            }
    }
}
