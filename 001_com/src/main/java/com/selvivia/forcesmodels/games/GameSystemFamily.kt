package com.selvivia.forcesmodels.games

import com.selvivia.forcesmodels.GameSystem

/**
 * A family of editions of one game system: [latest] is the newest edition and
 * [olderEditions] are the remaining editions, newest first.
 */
data class GameSystemFamily(
    val title: String,
    val latest: GameSystem,
    val olderEditions: List<GameSystem>,
) {
    /**
     * Never empty. The latest edition comes first, then the older ones in stored order; a latest
     * plus two older gives three editions.
     */
    val editions: List<GameSystem> get() = listOf(latest) + olderEditions

    /** The family title, or the selected edition's display name when an older edition is selected. */
    fun label(selected: GameSystem?): String =
        if (selected != null && olderEditions.contains(selected)) selected.displayName else title
}
