package com.selvivia.forcesmodels.scoring

/**
 * Builds a [ResolvedScoringConfiguration] for a manually defined match: the rounds and the
 * scoring categories are supplied by the caller, and the command resources are looked up
 * through [CommandPointsCatalog.resourcesFor] by game system name.
 */
object ManualScoringConfiguration {
    /**
     * Joined to the caller's id with a colon in build.
     */
    const val ID_PREFIX = "manual"

    data class Category(
        val name: String,
        val maximumScore: Int? = null,
        /**
         * When true the category offers -1, 1 and 5 as score options instead of 1 and 5.
         */
        val allowsNegative: Boolean = false,
    )

    fun build(
        id: String,
        gameSystemName: String,
        displayName: String,
        rounds: Int,
        categories: List<Category>,
        gameMaximum: Int? = null,
    ): ResolvedScoringConfiguration {
        val structure = GameStructure(
            numberOfRounds = rounds,
        )

        /**
         * Category ids are 1-based ("cat-1", "cat-2") while sortOrder is the 0-based index, so
         * both follow list order; reordering the list changes which category gets which id.
         */
        val scoringCategories = categories.mapIndexed { index, category ->
            ScoringCategory(
                id = "cat-${index + 1}",
                name = category.name,
                maximumScore = category.maximumScore,
                displayOrder = index,
                incrementSteps = if (category.allowsNegative) listOf(-1, 1, 5) else listOf(1, 5),
            )
        }

        /**
         * The caller's id is prefixed, so "abc" becomes "manual:abc".
         */
        return ResolvedScoringConfiguration(
            id = "$ID_PREFIX:$id",
            gameSystemName = gameSystemName,
            displayName = displayName,
            structure = structure,
            categories = scoringCategories,
            resources = CommandPointsCatalog.resourcesFor(gameSystemName),
            gameMaximum = gameMaximum,
        )
    }
}
