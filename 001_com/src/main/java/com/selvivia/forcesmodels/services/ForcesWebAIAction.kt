/*
 * Holds fixed string constants naming the kinds of AI requests, so every caller uses the same
 * spelling for each action.
 */
package com.selvivia.forcesmodels.services

/**
 * Standardized action names for ForcesWeb AI requests.
 */
object ForcesWebAIAction {
    const val TEST_CONNECTION = "test_connection"
    const val NAME_GENERATION = "name_generation"
    const val ROSTER_SUMMARY = "roster_summary"
    const val UNIT_ANALYSIS = "unit_analysis"
    const val GAME_PLAN = "game_plan"
    const val FORCE_NOTES = "force_notes"
}
