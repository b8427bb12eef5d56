/*
 * Three tabs (Overview, Score, Media), each carrying its display title.
 */
package com.selvivia.forcesmodels.games

enum class GameDetailsTab(val title: String) {
    OVERVIEW("Overview"),
    SCORE("Score"),
    MEDIA("Media"),
}
