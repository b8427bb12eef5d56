/*
 * Binds one group to a pick callback as a no-argument click handler that passes that group.
 */
package com.selvivia.forcescore.compose.games.scoring

import com.selvivia.forcesmodels.scoring.ScoringSourceGroup

internal class GroupPickAction(
    private val onPick: (ScoringSourceGroup) -> Unit,
    private val group: ScoringSourceGroup
) : (() -> Unit) {
    override fun invoke() = onPick(group)
}
