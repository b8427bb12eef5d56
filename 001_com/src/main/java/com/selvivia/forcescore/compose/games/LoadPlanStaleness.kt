package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.ProduceStateScope

import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary

/**
 * Loads a saved plan's staleness for the bottom-panel plan card through
 * [GameDetailsActions.planStaleness] and publishes it as the produced state.
 */
suspend fun ProduceStateScope<GamePlanStaleness>.loadPlanStaleness(
        actions: GameDetailsActions,
        plan: GamePlanSummary,
) {
  // Assigning value replaces the produced state's initial value once the staleness lookup returns.
  value = actions.planStaleness(plan)
}
