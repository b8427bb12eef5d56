/*
 * Turns a ResolvedScoringConfiguration into player-facing rule lines built from AppCopy text and
 * the configuration's terminology. Each category in orderedCategories gets one line, and any cap
 * covering exactly that category is folded into it. Next comes one line per cap spanning several
 * categories, then a "Total" line if gameMaximum is set. The title is the display name, and the
 * summary states the round count.
 */
package com.selvivia.forcesmodels.scoring

import com.selvivia.forcesmodels.AppCopy

/**
 * Renders a resolved ruleset as plain, player-facing rules.
 */
object ScoringExplainer {
    fun explain(configuration: ResolvedScoringConfiguration): ScoringExplanation {
        val noun = configuration.terminology.pointsLabel
        val rules = mutableListOf<ScoringRuleLine>()

        configuration.orderedCategories.forEach { category ->
            val fragments = mutableListOf<String>()
            // If the category has no maximumScore, the uncapped wording is used instead.
            fragments += category.maximumScore?.let { AppCopy.gamesScoreRuleUpTo(it, noun) }
                ?: AppCopy.gamesScoreRuleUncapped(noun)

            // Only caps whose categoryIds are exactly this single category are matched here; caps
            // spanning several categories get their own lines after the loop.
            configuration.caps
                .filter { it.categoryIds == listOf(category.id) }
                .forEach { cap ->
                    fragments += AppCopy.gamesScoreRulePerWindow(
                        points = cap.maximum,
                        pointsLabel = noun,
                        windowLabel = windowLabel(cap.scope, configuration.terminology)
                    )
                }

            val groupNoun = category.groupNoun
            // Group selection, per-turn and ordering fragments appear only when the category has a
            // groupNoun; otherwise those settings are not shown.
            if (groupNoun != null) {
                category.groupSelectionLimit?.let { limit ->
                    fragments += AppCopy.gamesScoreRulePickGroups(limit, groupNoun)
                }

                // The first group in this category with a non-null maxCompletionsPerTurn supplies
                // the limit, so differing limits on later groups are not shown.
                val turnLimit = configuration.groupsIn(category.id)
                    .firstNotNullOfOrNull { it.maxCompletionsPerTurn }
                turnLimit?.let {
                    fragments += AppCopy.gamesScoreRulePerGroupPerTurn(
                        it,
                        groupNoun,
                        configuration.terminology.turnLabel
                    )
                }

                // A single source with a prerequisite is enough to describe the whole category as
                // ordered.
                val requiresOrder = configuration.sourcesIn(category.id)
                    .any { it.requiresSourceId != null }
                if (requiresOrder) {
                    fragments += AppCopy.gamesScoreRuleOrdered(groupNoun)
                }
            }

            // The detail joins all fragments with ", ", so an uncapped category with no caps or
            // groups yields a single fragment.
            rules += ScoringRuleLine(category.name, fragments.joinToString(", "))
        }

        configuration.caps
            .filter { it.categoryIds.size > 1 }
            .forEach { cap ->
                val names = cap.categoryIds
                    .mapNotNull { id -> configuration.category(id)?.name }
                // Without a cap label, the label is built from the names, e.g. "Primary +
                // Secondary".
                val label = cap.label ?: names.joinToString(" + ")
                rules += ScoringRuleLine(
                    label = label,
                    detail = AppCopy.gamesScoreRuleCombined(
                        categories = names.joinToString(" + "),
                        points = cap.maximum,
                        pointsLabel = noun,
                        windowLabel = windowLabel(cap.scope, configuration.terminology)
                    )
                )
            }

        configuration.gameMaximum?.let { maximum ->
            rules += ScoringRuleLine(
                label = "Total",
                detail = AppCopy.gamesScoreRuleGameTotal(maximum, noun)
            )
        }
        return ScoringExplanation(
            title = configuration.displayName,
            summary = AppCopy.gamesScoreRoundsSummary(
                configuration.structure.numberOfRounds,
                configuration.terminology.roundLabel
            ),
            lines = rules
        )
    }

    private fun windowLabel(scope: CapScope, terminology: ScoringTerminology): String {
        return when (scope) {
            CapScope.TURN -> terminology.turnLabel
            CapScope.ROUND -> terminology.roundLabel
            // Terminology has no game label, so GAME scope uses the literal word.
            CapScope.GAME -> "game"
        }
    }
}
