/*
 * Chooses whether games appear as a list or a calendar.
 */
package com.selvivia.forcescore.compose.games

enum class GamesViewMode {
    LIST,

    CALENDAR,
}
