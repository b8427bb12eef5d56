/*
 * Builds display text from mission data. Primary descriptions and scoring accept either of two
 * mission types and return null for anything else. Battleplans also get a battlefield summary
 * assembled only from their non-blank fields.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.AoSObjectiveData
import com.selvivia.forcesmodels.missions.PrimaryMissionData

object GamePlanMissionContext {
    /**
     * A blank description is reported as null, the same as an unsupported type.
     */
    fun primaryDescription(mission: Any?): String? = when (mission) {
        is PrimaryMissionData -> mission.description.takeIf { it.isNotBlank() }
        is AoSBattleplanData -> mission.description.takeIf { it.isNotBlank() }
        else -> null
    }

    /**
     * Only a null objectives value falls back to scoringMethod. A blank objectives string is still
     * returned.
     */
    fun primaryScoring(mission: Any?): String? = when (mission) {
        is PrimaryMissionData -> mission.objectives ?: mission.scoringMethod
        is AoSBattleplanData -> mission.victoryConditions
        else -> null
    }

    fun aosBattlefieldContext(mission: AoSBattleplanData): String {
        val parts = mutableListOf<String>()

        val battlefield = mission.battlefieldSize.takeIf { it.isNotBlank() }
        // Example: table 3, size "44x60" and 5 rounds give "Battle Plan 3, battlefield 44x60, 5
        // battle rounds." If all three are absent, the empty join is dropped, so no lone period is
        // added.
        listOfNotNull(
            "Battle Plan ${mission.table}".takeIf { mission.table > 0 },
            battlefield?.let { "battlefield $it" },
            "${mission.rounds} battle rounds".takeIf { mission.rounds > 0 }
        )
            .joinToString(", ")
            .replaceFirstChar { it.uppercase() }
            .takeIf { it.isNotEmpty() }
            ?.let { parts.add("$it.") }

        mission.deploymentType?.takeIf { it.isNotBlank() }?.let { parts.add("Deployment: $it.") }
        mission.twists?.takeIf { it.isNotBlank() }?.let { parts.add("Twist: $it") }
        mission.underdogMechanic?.takeIf { it.isNotBlank() }?.let {
            parts.add("Underdog: $it")
        }
        // Objectives with blank names are skipped. Each remaining one reads "name — description —
        // control range X", and objectives are separated by semicolons.
        mission.objectives?.let { objectives ->
            objectives
                .filter { it.name.isNotBlank() }
                .takeIf { it.isNotEmpty() }
                ?.let { filteredObjectives ->
                    parts.add(
                        "Objectives: ${
                            filteredObjectives.joinToString("; ") { objective: AoSObjectiveData ->
                                val description = objective.description?.takeIf { it.isNotBlank() }
                                val range = "control range ${objective.controlRange}".takeIf {
                                    objective.controlRange.isNotBlank()
                                }
                                listOfNotNull(objective.name, description, range).joinToString(" — ")
                            }
                        }."
                    )
                }
        }

        // Sections are joined with spaces. The result is an empty string when no field
        // contributes.
        return parts.joinToString(" ")
    }
}
