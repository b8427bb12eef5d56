package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcesmodels.GameSystem

object ProGating {
    /**
     * Game systems with limited access without Pro. Currently empty, so all
     * game systems are fully available without Pro.
     */
    val limitedGameSystems: List<GameSystem> = emptyList()

    /** Game systems that are fully locked behind Pro. Currently empty. */
    val lockedGameSystems: List<GameSystem> = emptyList()

    /** Meta tabs that are always accessible without Pro. */
    val freeMetaTabs: Set<MetaTab> = setOf(MetaTab.OVERVIEW, MetaTab.WORLD_MAP)

    fun requiresPro(gameSystem: GameSystem): Boolean {
        // Always false while both lists are empty.
        return limitedGameSystems.contains(gameSystem) || lockedGameSystems.contains(gameSystem)
    }

    fun requiresPro(tab: MetaTab): Boolean {
        // Any tab not listed in freeMetaTabs needs Pro, so newly added tabs are gated by default.
        return !freeMetaTabs.contains(tab)
    }
}
