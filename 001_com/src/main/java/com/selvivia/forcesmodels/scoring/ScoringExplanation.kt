/*
 * Pairs a title and summary with a list of rule lines.
 */
package com.selvivia.forcesmodels.scoring

data class ScoringExplanation(val title: String, val summary: String, val lines: List<ScoringRuleLine>)
