/*
 * Works out how an entry link's modifiers change a selection entry's visibility, name and costs
 * within a given roster, force and parent selection. execute builds one RosterContext, then walks
 * the link's modifiers in order. ModifierEvaluator decides whether each modifier applies and
 * computes its new string value, so later modifiers see earlier results. The outcome is a
 * ModifiedUnit, where each map or list is null if it stayed empty.
 */
package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator

class EvaluateUnitModifiersUseCase {
    private val modifierEvaluator = ModifierEvaluator()

    data class ModifiedUnit(
        val selectionEntry: SelectionEntryVO,
        val isVisible: Boolean,
        val modifiedName: String?,
        val modifiedCosts: Map<String, Double>?,
        val modifiedConstraints: Map<String, Any>?,
        val modifiedCategories: List<String>?
    )

    fun execute(
        entryLink: EntryLinkVO,
        selectionEntry: SelectionEntryVO,
        roster: RosterVO,
        force: ForceVO,
        parentSelection: SelectionVO?,
        resources: RosterEditingResources
    ): ModifiedUnit {
        val rosterContext = ModifierEvaluator.RosterContext(roster, force, parentSelection, resources)

        // Visibility starts from the link's hidden attribute; only the exact string "true" hides
        // the unit.
        var isVisible = entryLink.hidden != "true"
        var modifiedName: String? = null
        val modifiedCosts = mutableMapOf<String, Double>()
        val modifiedConstraints = mutableMapOf<String, Any>()
        val modifiedCategories = mutableListOf<String>()

        // Apply the entry link's modifiers
        entryLink.modifiers?.forEach { modifier ->
            if (!modifierEvaluator.shouldApplyModifier(modifier, rosterContext)) return@forEach
            when {
                modifier.field == "hidden" -> {
                    // Only modifiers with a blank affects value change visibility. Visibility is
                    // turned into a "true"/"false" string, modified, then turned back.
                    if (modifier.affects.isBlank()) {
                        val currentValue = if (isVisible) "false" else "true"
                        val newValue = modifierEvaluator.applyModifierToValue(modifier, currentValue)
                        isVisible = newValue != "true"
                    }
                }

                modifier.field == "name" -> {
                    // Chained name modifiers build on the previous result rather than restarting
                    // from the entry's name.
                    val currentName = modifiedName ?: selectionEntry.name
                    modifiedName = modifierEvaluator.applyModifierToValue(modifier, currentName)
                }

                modifier.field.startsWith("cost#") -> {
                    val costType = modifier.field.substringAfter("cost#")
                    // The first modifier for a cost type starts from the entry's own cost, or 0.0.
                    // For example, "cost#pts" on an entry whose pts cost is "10" starts from 10.0.
                    val currentCost = modifiedCosts[costType] ?: getCostFromEntry(selectionEntry, costType)
                    val newCost = modifierEvaluator.applyModifierToValue(modifier, currentCost.toString())
                    // A non-numeric modifier result keeps the previous cost instead of failing.
                    modifiedCosts[costType] = newCost.toDoubleOrNull() ?: currentCost
                }
            }
        }

        // Empty collections become null, so callers can tell "no change" apart from a changed
        // value.
        return ModifiedUnit(
            selectionEntry = selectionEntry,
            isVisible = isVisible,
            modifiedName = modifiedName,
            modifiedCosts = if (modifiedCosts.isNotEmpty()) modifiedCosts else null,
            modifiedConstraints = if (modifiedConstraints.isNotEmpty()) modifiedConstraints else null,
            modifiedCategories = if (modifiedCategories.isNotEmpty()) modifiedCategories else null
        )
    }

    private fun getCostFromEntry(selectionEntry: SelectionEntryVO, costType: String): Double {
        // No costs list, no cost with that name, or a non-numeric value all give 0.0.
        return selectionEntry.costs?.find { it.name == costType }?.value?.toDoubleOrNull() ?: 0.0
    }
}
