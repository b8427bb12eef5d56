/*
 * Converts raw game-plan selections into a GamePlanPdfRequest of display-ready strings. It reads
 * the game system's display name and the dispositions' names, and takes deployment text from the
 * map or the pattern. Both date strings are derived from a single date.
 */
package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11eDisposition
import com.selvivia.forcesmodels.viewmodels.GamePlan
import java.time.LocalDate

object GamePlanPdfRequestFactory {
    /**
     * Name and zones text use the pattern's name and description only where the map yields null.
     * For example, a null map with a pattern set gives the pattern's values. The image URL never
     * falls back. Passing a fixed today keeps both date stamps consistent and repeatable.
     */
    fun create(
        plan: GamePlan,
        gameSystem: GameSystem,
        armyFaction: String,
        detachment: String?,
        pointsLimit: Int,
        enemyArmy: String,
        rosterName: String?,
        mission: Any?,
        deploymentMap: DeploymentMapData?,
        deploymentPattern: W40k11eDeploymentPattern?,
        ownDisposition: W40k11eDisposition?,
        opponentDisposition: W40k11eDisposition?,
        secondaryNames: List<String> = emptyList(),
        battleTacticNames: List<String> = emptyList(),
        today: LocalDate = LocalDate.now(),
    ): GamePlanPdfRequest = GamePlanPdfRequest(
        plan = plan,
        armyFaction = armyFaction,
        detachment = detachment,
        pointsLimit = pointsLimit,
        gameSystemDisplayName = gameSystem.displayName,
        enemyArmy = enemyArmy,
        rosterName = rosterName,
        mission = mission,
        deploymentMapName = deploymentMap?.name ?: deploymentPattern?.name,
        deploymentMapZonesText = deploymentMap?.deploymentZones ?: deploymentPattern?.description,
        deploymentMapImageUrl = deploymentMap?.imageUrl,
        deploymentPattern = deploymentPattern,
        secondaryNames = secondaryNames,
        battleTacticNames = battleTacticNames,
        ownDisposition = ownDisposition?.name,
        opponentDisposition = opponentDisposition?.name,
        generatedOnDisplay = PdfDateStamps.display(today),
        generatedOnFileStamp = PdfDateStamps.fileStamp(today),
    )
}
