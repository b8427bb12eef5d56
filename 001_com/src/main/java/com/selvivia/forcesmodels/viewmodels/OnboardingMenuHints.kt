/*
 * Holds fixed title and description pairs that explain the actions in a roster row's menu and a
 * game row's menu, in display order.
 */
package com.selvivia.forcesmodels.viewmodels

object OnboardingMenuHints {

    /**
     * Five roster actions; the last one's description marks it as a Pro feature.
     */
    val rosterRow = listOf(
        OnboardingMenuHint("Edit", "Add units, swap wargear and watch the points update."),
        OnboardingMenuHint("Edit Notes", "Leave yourself a note. It shows right on the row."),
        OnboardingMenuHint("Duplicate", "Copy the list to try a variation."),
        OnboardingMenuHint("Export", "Share the file, export it as text, or open it in ListForge."),
        OnboardingMenuHint("Generate Game Plan", "Forces AI drafts a plan for your next game. Forces Pro.")
    )

    val gameRow = listOf(
        OnboardingMenuHint("Game details", "Tap the row for the score tracker, photos, notes and plans."),
        OnboardingMenuHint("Rematch", "Set up a new game against the same opponent and mission."),
        OnboardingMenuHint("Add to Calendar", "Put a scheduled game on your calendar.")
    )
}
