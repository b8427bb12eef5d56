/*
 * Binds one scoring source to a pick callback as a no-argument click handler.
 */
package com.selvivia.forcescore.compose.games.scoring

import com.selvivia.forcesmodels.scoring.ScoringSource

internal class SourcePickAction(
    private val onPick: (ScoringSource) -> Unit,
    private val source: ScoringSource
) : (() -> Unit) {
    override fun invoke() = onPick(source)
}
