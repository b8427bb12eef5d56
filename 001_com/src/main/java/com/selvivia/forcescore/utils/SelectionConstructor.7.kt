package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

object SelectionConstructor {

    /**
     * Applies the entry's direct modifiers, then those in groups whose conditions all hold,
     * against a one-force roster built from the given selections.
     */
    private fun processSelfCategoryAddModifiersOnEntry(
        entry: SelectionEntryVO,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ) {
        // Create a minimal synthetic roster/force scaffold so ConditionEvaluator can function
        val syntheticRoster = RosterVO().apply {
            forces = arrayListOf(
                ForceVO().apply {
                    entryId = forceEntry?.id ?: ""
                    // The selections are copied into a new list, so the scaffold does not share
                    // the caller's list. A null force entry gives an empty entryId.
                    selections = ArrayList(forceSelections ?: emptyList())
                }
            )
        }
        // This is null unless resources is a RosterEditingResources, and conditions are then
        // evaluated without a catalogue id.
        val catalogueId = (resources as? RosterEditingResources)?.catalogue?.id

        // Process direct modifiers
        entry.modifiers?.forEach { modifier ->
            `processSelfCategoryAddModifiersOnEntry$applyFrom`(
                forceEntry, forceSelections, syntheticRoster, catalogueId, categories, resources, modifier
            )
        }

        // Process modifier groups
        entry.modifierGroups?.forEach { group ->
            val conditionsMet = group.conditions?.all { cond ->
                ConditionEvaluator.evaluateCondition(cond, forceEntry, forceSelections, syntheticRoster, catalogueId)
            } ?: true

            // A group with null or empty conditions always applies its modifiers.
            if (conditionsMet) {
                group.modifiers?.forEach { modifier ->
                    `processSelfCategoryAddModifiersOnEntry$applyFrom`(
                        forceEntry, forceSelections, syntheticRoster, catalogueId, categories, resources, modifier
                    )
                }
            }
        }
    }

    private fun processSetPrimaryCategoryModifiersFrom(
        modifiers: List<ModifierVO>?,
        modifierGroups: List<ModifierGroupVO>?,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        sourceLabel: String
    ) {
        ForcesLog.d("  [SetPrimary] Processing modifiers for $sourceLabel")
        ForcesLog.d("  [SetPrimary] ForceEntry: ${forceEntry?.name} (ID: ${forceEntry?.id})")
        ForcesLog.d("  [SetPrimary] ForceSelections count: ${forceSelections?.size ?: 0}")
        ForcesLog.d("  [SetPrimary] Has ${modifiers?.size ?: 0} direct modifiers, ${modifierGroups?.size ?: 0} modifier groups")

        // Build a synthetic roster/force context so modifier conditions can be evaluated
        val syntheticRoster = RosterVO().apply {
            forces = arrayListOf(
                ForceVO().apply {
                    entryId = forceEntry?.id ?: ""
                    selections = ArrayList(forceSelections ?: emptyList())
                }
            )
        }
        val catalogueId = (resources as? RosterEditingResources)?.catalogue?.id

        // Process direct modifiers
        modifiers?.forEach { mod ->
            ForcesLog.d("  [SetPrimary] Checking modifier: type=${mod.type}, field=${mod.field}, value=${mod.value}")
            // Log the modifier's conditions
            mod.conditions?.forEach { cond ->
                ForcesLog.d("    [SetPrimary] Condition: type=${cond.type}, scope=${cond.scope}, childId=${cond.childId}, field=${cond.field}, value=${cond.value}")
            }

            // Other modifier types are only logged here and never applied.
            if (mod.type == "set-primary" && mod.field == "category") {
                ForcesLog.d("  [SetPrimary] Found set-primary modifier!")
                // Check if modifier conditions are met
                val conditionsMet = ConditionEvaluator.shouldApplyModifier(
                    mod, forceEntry, forceSelections, syntheticRoster, catalogueId
                )
                ForcesLog.d("  [SetPrimary] shouldApplyModifier result: $conditionsMet")
                if (!conditionsMet) {
                    ForcesLog.d("  [SetPrimary] NOT applying - conditions not met")
                    // This only moves on to the next modifier; the groups below are still
                    // processed.
                    return@forEach
                }

                val categoryId = mod.value
                ForcesLog.d("  [SetPrimary] Applying set-primary modifier for category: $categoryId")
                applySetPrimaryCategory(categoryId, categories, resources)
            }
        }

        // Process modifier groups
        modifierGroups?.forEach { group ->
            ForcesLog.d("  [SetPrimary] Checking modifier group: type=${group.type}")
            // Log the group's conditions
            group.conditions?.forEach { cond ->
                ForcesLog.d("    [SetPrimary] Group condition: type=${cond.type}, scope=${cond.scope}, childId=${cond.childId}")
            }

            // all() stops at the first false condition, so later conditions are neither evaluated
            // nor logged. Null or empty conditions count as met.
            val conditionsMet = group.conditions?.all { cond ->
                val result = ConditionEvaluator.evaluateCondition(cond, forceEntry, forceSelections, syntheticRoster, catalogueId)
                ForcesLog.d("    [SetPrimary] Group condition result: $result")
                result
            } ?: true
            ForcesLog.d("  [SetPrimary] Group conditions met: $conditionsMet")

            if (conditionsMet) {
                group.modifiers?.forEach { grpMod ->
                    ForcesLog.d("  [SetPrimary] Checking group modifier: type=${grpMod.type}, field=${grpMod.field}")
                    if (grpMod.type == "set-primary" && grpMod.field == "category") {
                        // Even within a group, validate modifier-level conditions
                        val modCond = ConditionEvaluator.shouldApplyModifier(
                            grpMod, forceEntry, forceSelections, syntheticRoster, catalogueId
                        )
                        ForcesLog.d("  [SetPrimary] shouldApplyModifier (from group) result: $modCond")
                        if (modCond) {
                            val categoryId = grpMod.value
                            ForcesLog.d("  [SetPrimary] Applying set-primary modifier (from group) for category: $categoryId")
                            applySetPrimaryCategory(categoryId, categories, resources)
                        }
                    }
                }
            }
        }
        ForcesLog.d("  [SetPrimary] Done processing modifiers for $sourceLabel")
    }

    private fun applySetPrimaryCategory(
        categoryId: String?,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface
    ) {
        // categoryId may be null, and then this matches a category whose entryId or id is null;
        // both fields are checked because existing categories may carry the target as either.
        val existing = categories.firstOrNull { it.entryId == categoryId || it.id == categoryId }
        if (existing != null) {
            ForcesLog.d("    Category already exists, setting as primary: ${existing.name}")
            existing.primary = "true"
        } else {
            // Add new category granted by modifier
            val catEntry = resources.categoryEntries[categoryId]
            if (catEntry != null) {
                // The prefixed id keeps a granted category apart from real selection categories,
                // while the category entry id is still passed on so later lookups by entryId find
                // it.
                val grantedId = "__root-entry-granted::${catEntry.id}"
                val grantedCat = CategoryVO(grantedId, catEntry.name, catEntry.id, "true")
                categories.add(grantedCat)
                ForcesLog.d("    Added new category: ${grantedCat.name} (entryId=${grantedCat.entryId})")
            } else {
                ForcesLog.d("    Warning: Could not find category entry for ID: $categoryId")
                // Returning here skips the demotion loop below, so an unknown category id leaves
                // the current primary untouched rather than leaving no primary.
                return
            }
        }
        // Ensure only this is primary
        categories.forEach { cat ->
            if (cat.entryId != categoryId && cat.id != categoryId) {
                cat.primary = "false"
            }
        }
    }

}
