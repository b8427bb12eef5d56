/*
 * Lists the web search targets a caller can choose between.
 */
package com.selvivia.forcescore.helpers

enum class WebSearchType {
    DEFAULT,
    WAHAPEDIA,
    IMAGE_SEARCH,
    GAMES_WORKSHOP,
    X_PLANET_GAMES,
}
