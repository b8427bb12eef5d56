package com.selvivia.forcesmodels.games

/**
 * The ordered steps of the game wizard. Played games include [RESULT]; other games end at [SETUP].
 */
enum class GameWizardStep { GAME_SYSTEM, MATCHUP, SETUP, RESULT }
