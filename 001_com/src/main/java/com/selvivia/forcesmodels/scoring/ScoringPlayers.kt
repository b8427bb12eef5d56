/*
 * Defines two compile-time string constants, "me" and "opponent", as shared identifiers.
 */
package com.selvivia.forcesmodels.scoring

object ScoringPlayers {
    const val ME = "me"
    const val OPPONENT = "opponent"
}
