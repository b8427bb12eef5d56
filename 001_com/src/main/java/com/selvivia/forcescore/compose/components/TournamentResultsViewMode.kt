/*
 * Lists the two view choices, LIST and MAP, with no extra data.
 */
package com.selvivia.forcescore.compose.components

enum class TournamentResultsViewMode {
    LIST,
    MAP
}
