/*
 * Three game states, parsed from stored text.
 */
package com.selvivia.forcescore.appdatabase.games

enum class GameStatus {
    PLANNED, PLAYING, PLAYED;
    companion object {
        /**
         * The match is exact and case-sensitive, so "played" yields PLANNED.
         */
        fun fromDb(value: String): GameStatus =
            entries.firstOrNull { it.name == value } ?: PLANNED
    }
}
