/*
 * Maps each wizard step to its display title; adding a step breaks compilation until it gets one.
 */
@file:JvmName("GameWizardKt")

package com.selvivia.forcesmodels.games

val GameWizardStep.title: String
    get() = when (this) {
        GameWizardStep.GAME_SYSTEM -> "Game System"
        GameWizardStep.MATCHUP -> "Matchup"
        GameWizardStep.SETUP -> "Setup"
        GameWizardStep.RESULT -> "Result"
    }
