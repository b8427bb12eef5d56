package com.selvivia.forcescore.thumbnails

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Defines which selections should not get a thumbnail, based on their primary category.
 */
object ThumbnailGroupConfig {

    /**
     * Primary category names (compared case-insensitively) whose selections get no thumbnail.
     */
    val suppressedCategories = setOf(
        "Configuration",
        "Order Of Battle",
        "Army Composition",
        "Reference",
        "Tournament Options",
        "Tournament Quests"
    )

    /**
     * Returns true if the selection's primary category (or its first category when none is
     * marked primary) is one of [suppressedCategories].
     */
    fun shouldSuppressThumbnail(selection: SelectionVO): Boolean {
        // An entry counts as primary only when its flag reads "true" in any case. Otherwise the
        // first category stands in, and no categories at all means no suppression.
        val primaryCategory = selection.categories
            ?.firstOrNull { it.primary?.lowercase() == "true" }
            ?: selection.categories?.firstOrNull()
            ?: return false

        // A category without a name never suppresses.
        val categoryName = primaryCategory.name ?: return false
        return suppressedCategories.any { it.equals(categoryName, ignoreCase = true) }
    }
}
