/*
 * Builds a fresh, empty RosterVO for a game system. Each of the system's cost types is first
 * checked with InfoVisibility against a context built around a blank roster. Every cost type that
 * stays visible becomes a CostLimitVO on the new roster. The ForcesLog.d calls only trace the
 * steps and change no state.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CostLimitVO
import com.selvivia.bsparse.vo.CostTypeVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.InfoVisibility
import com.selvivia.forcescore.modifiers.ModifierEvaluator

/**
 * Utility for constructing a new RosterVO with specified parameters.
 */
object RosterConstructor {
    /**
     * Written as is into the roster's battleScribeVersion field; it is a fixed string and is not
     * read from the game system.
     */
    private const val BATTLE_SCRIBE_VERSION = "2.03"
    private const val XMLNS = "http://www.battlescribe.net/schema/rosterSchema"

    /**
     * Constructs a new RosterVO with the given parameters.
     *
     * @param name The name of the roster
     * @param gameSystem The game system for the roster
     * @return A new RosterVO with the specified properties
     */
    fun construct(
        name: String,
        gameSystem: GameSystemVO
    ): RosterVO {
        ForcesLog.d("RosterConstructor: construct() called")
        ForcesLog.d("  Game system: ${gameSystem.name} (ID: ${gameSystem.id})")
        ForcesLog.d("  Game system costTypes: ${gameSystem.costTypes?.size ?: 0}")
        gameSystem.costTypes?.forEach {
            ForcesLog.d("    - CostType: ${it.name} (ID: ${it.id}, default: ${it.defaultCostLimit})")
        }

        // The context holds a roster with no forces, no force and no parent selection, so
        // hidden-modifiers on a cost type are judged before anything has been picked.
        val visibilityContext = ModifierEvaluator.RosterContext(
            roster = RosterVO(forces = arrayListOf()),
            force = null,
            parentSelection = null,
            resources = RosterEditingResources()
        )
        // One evaluator is reused for every cost type in the filter below.
        val evaluator = ModifierEvaluator()

        // Initialize cost limits for every visible cost type from the game system
        val costLimits = gameSystem.costTypes
            ?.mapNotNull { it }
            ?.filter { costType: CostTypeVO ->
                !InfoVisibility.isHidden(
                    staticHidden = costType.hidden == "true",
                    layers = listOf(InfoVisibility.Layer(costType.modifiers)),
                    context = visibilityContext,
                    evaluator = evaluator
                )
            }
            ?.map { costType ->
                ForcesLog.d("    Creating CostLimitVO for ${costType.name}")
                // A cost type without defaultCostLimit gets the string "-1". Null cost types were
                // already dropped by mapNotNull, and a null costTypes list yields no limits at
                // all.
                CostLimitVO(
                    name = costType.name,
                    typeId = costType.id,
                    value = costType.defaultCostLimit ?: "-1"
                )
            } ?: emptyList()

        ForcesLog.d("  Created ${costLimits.size} cost limits")
        costLimits.forEach {
            ForcesLog.d("    - CostLimit: ${it.name} (typeId=${it.typeId}, value=${it.value})")
        }

        // The roster gets a generated id, empty costs and forces, and its own ArrayList copy of
        // the limits.
        val roster = RosterVO(
            id = UUIDGenerator.generateId(),
            name = name,
            battleScribeVersion = BATTLE_SCRIBE_VERSION,
            gameSystemId = gameSystem.id,
            gameSystemName = gameSystem.name,
            gameSystemRevision = gameSystem.revision,
            xmlns = XMLNS,
            customNotes = null,
            costs = ArrayList(),
            forces = ArrayList(),
            costLimits = ArrayList(costLimits)
        )

        ForcesLog.d("  Roster created with ${roster.costLimits?.size ?: 0} cost limits")
        return roster
    }
}
