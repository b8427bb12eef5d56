package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.viewmodels.GamePlan

/** Everything a PDF needs, with selections already resolved to display names. */
data class GamePlanPdfRequest(
    val plan: GamePlan,
    val armyFaction: String,
    val detachment: String? = null,
    val pointsLimit: Int = 0,
    val gameSystemDisplayName: String = "",
    val enemyArmy: String = "",
    val rosterName: String? = null,
    val mission: Any? = null,
    val deploymentMapName: String? = null,
    val deploymentMapZonesText: String? = null,
    val deploymentMapImageUrl: String? = null,
    val deploymentPattern: W40k11eDeploymentPattern? = null,
    val secondaryNames: List<String> = emptyList(),
    val battleTacticNames: List<String> = emptyList(),
    val ownDisposition: String? = null,
    val opponentDisposition: String? = null,
    val generatedOnDisplay: String = "",
    val generatedOnFileStamp: String = "",
)
