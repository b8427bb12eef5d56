package com.selvivia.forcesmodels.games

/**
 * The score tracker's tabs; [title] is the label shown for each tab.
 */
enum class ScoreTrackerTab(val title: String) {
    /**
     * SCORE's label is "Tracking", so the constant name and the shown title differ.
     */
    SCORE("Tracking"),
    SCORECARD("Scorecard"),
    LEDGER("Ledger"),
}
