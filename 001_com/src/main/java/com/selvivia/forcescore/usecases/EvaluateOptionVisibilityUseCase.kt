package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.toBooleanOrFalse

// Decides whether a roster option is shown, from its hidden flags and the modifiers that apply to it.
class EvaluateOptionVisibilityUseCase(
    private val resources: RosterEditingResources? = null,  // Optional dependency injection
    private val unitProvider: (() -> SelectionVO?)? = null  // Optional lazy unit provider
) {
    /**
     * Returns true when the option should be shown. With no roster context it is shown even if
     * flagged hidden. Otherwise the base hidden flags can be overwritten by each applying "hidden"
     * modifier in turn, so the last one that applies decides.
     */
    fun execute(
        entry: SelectionEntryVO? = null,
        link: EntryLinkVO? = null,
        group: SelectionEntryGroupVO? = null,
        rosterContext: RosterVO? = null,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        val optionName = entry?.name ?: link?.name ?: group?.name ?: "Unknown"
        // A link is identified by its targetId rather than its own id. When several sources are
        // given, entry wins over link and link over group. optionId only feeds log lines, while
        // optionName is also passed to the condition checks.
        val optionId = entry?.id ?: link?.targetId ?: group?.id ?: "Unknown"

        // DEBUG: Always log when General or Warlord is checked
        if (optionName == "General" || optionName == "Warlord") {
            // The name-keyed logging blocks only trace the decision. They never change isHidden or
            // the returned value.
            ForcesLog.d("[GENERAL-DEBUG] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
            ForcesLog.d("[GENERAL-DEBUG] execute() called for: $optionName (id: $optionId)")
            ForcesLog.d("[GENERAL-DEBUG]   has entry = ${entry != null}, has link = ${link != null}, has group = ${group != null}")
            ForcesLog.d("[GENERAL-DEBUG]   parentSelection = ${parentSelection?.name}")
            ForcesLog.d("[GENERAL-DEBUG]   parentSelection.categories = ${parentSelection?.categories?.map { "${it.name}(id=${it.id}, entryId=${it.entryId})" }}")
            // Force info for force-based visibility debugging
            ForcesLog.d("[GENERAL-DEBUG]   containingForce = ${containingForce?.name} (entryId=${containingForce?.entryId})")
            // Entry/link hidden status for debugging
            ForcesLog.d("[GENERAL-DEBUG]   entry?.hidden = ${entry?.hidden}")
            ForcesLog.d("[GENERAL-DEBUG]   link?.hidden = ${link?.hidden}")
            // Count of modifiers on the entry
            ForcesLog.d("[GENERAL-DEBUG]   entry modifiers count = ${entry?.modifiers?.size ?: 0}")
            // Count of modifiers on the link
            ForcesLog.d("[GENERAL-DEBUG]   link modifiers count = ${link?.modifiers?.size ?: 0}")
        }

        // DEBUG: Log for Guiding Fate
        if (optionName.contains("Guiding Fate", ignoreCase = true)) {
            ForcesLog.d("[GUIDING-FATE-DEBUG] execute() called for: $optionName")
            ForcesLog.d("  optionId = $optionId")
            ForcesLog.d("  has entry = ${entry != null}, has link = ${link != null}, has group = ${group != null}")
            ForcesLog.d("  group has modifiers: ${group?.modifiers?.size ?: 0}")
            ForcesLog.d("  link has modifiers: ${link?.modifiers?.size ?: 0}")
        }

        // Debug logging for target options
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("DEBUG EvaluateOptionVisibilityUseCase: Checking visibility for '$optionName' (id: $optionId)")
            ForcesLog.d("  - Type: ${if (entry != null) "SelectionEntry" else if (link != null) "EntryLink" else if (group != null) "SelectionEntryGroup" else "Unknown"}")
            ForcesLog.d("  - roster context exists: ${rosterContext != null}")
            if (rosterContext != null) {
                ForcesLog.d("  - roster forces: ${rosterContext.forces?.map { it.name }}")
                ForcesLog.d("  - roster force IDs: ${rosterContext.forces?.map { it.entryId }}")
            }
        }

        // If no roster context, show by default
        if (rosterContext == null) {
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("  - No roster context, showing by default")
            }
            // Returns before any hidden flag is read, so an option flagged hidden is still shown
            // when no roster is given.
            return true
        }

        // Check base hidden state
        val entryHidden = entry?.hidden.toBooleanOrFalse()
        val linkHidden = link?.hidden.toBooleanOrFalse()
        val groupHidden = group?.hidden.toBooleanOrFalse()
        // Any one of the three flags is enough to hide the option. Modifiers below can still
        // reverse this in either direction.
        var isHidden = entryHidden || linkHidden || groupHidden

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("  - Base hidden state: $isHidden (entry: $entryHidden, link: $linkHidden, group: $groupHidden)")
        }

        // Collect all modifiers
        val modifiers = mutableListOf<ModifierVO>()
        // Order matters: entry, then link, then group, then modifier-group modifiers. Each
        // applying modifier overwrites isHidden, so a later one beats an earlier one. For example,
        // if the entry sets hidden=true and the link sets hidden=false and both apply, the option
        // is shown.
        entry?.modifiers?.let { modifiers.addAll(it) }
        link?.modifiers?.let { modifiers.addAll(it) }
        group?.modifiers?.let { modifiers.addAll(it) }

        // Collect modifiers from modifier groups whose conditions apply
        val allModifierGroups = modifierGroupsFor(entry, link, group)
        // A modifier group adds its modifiers only when the group's own conditions pass. Each
        // added modifier is then checked again against its own conditions in the loop below.
        allModifierGroups
            .filter { modifierGroup ->
                shouldApplyModifierGroup(modifierGroup, rosterContext, optionName, parentSelection, containingForce)
            }
            .forEach { modifierGroup ->
                modifierGroup.modifiers?.let { modifiers.addAll(it) }
            }

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("  - Found ${modifiers.size} modifiers")
        }

        // DEBUG: Always dump modifiers for General and Warlord
        if (optionName == "General" || optionName == "Warlord") {
            ForcesLog.d("[GENERAL-DEBUG]   Found ${modifiers.size} modifiers total")
            modifiers.forEachIndexed { index, mod ->
                ForcesLog.d("[GENERAL-DEBUG]   Modifier[$index]: field=${mod.field}, type=${mod.type}, value=${mod.value}")
                ForcesLog.d("[GENERAL-DEBUG]     conditions: ${mod.conditions?.size ?: 0}")
                mod.conditions?.forEach { cond ->
                    ForcesLog.d("[GENERAL-DEBUG]       - type=${cond.type}, scope=${cond.scope}, field=${cond.field}, childId=${cond.childId}")
                }
                ForcesLog.d("[GENERAL-DEBUG]     conditionGroups: ${mod.conditionGroups?.size ?: 0}")
                mod.conditionGroups?.forEach { grp ->
                    ForcesLog.d("[GENERAL-DEBUG]       - groupType=${grp.type}, conditions=${grp.conditions?.size ?: 0}")
                    grp.conditions?.forEach { cond ->
                        ForcesLog.d("[GENERAL-DEBUG]         - type=${cond.type}, scope=${cond.scope}, field=${cond.field}, childId=${cond.childId}")
                    }
                }
            }
        }

        // DEBUG: Log modifiers for Guiding Fate
        if (optionName.contains("Guiding Fate", ignoreCase = true)) {
            ForcesLog.d("  [GUIDING-FATE-DEBUG] Found ${modifiers.size} modifiers")
            modifiers.forEach { mod ->
                ForcesLog.d("    - field=${mod.field}, type=${mod.type}, value=${mod.value}")
            }
        }

        // Process each modifier looking for visibility changes
        modifiers.forEach { modifier ->
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("  - Modifier: field='${modifier.field}', type='${modifier.type}', value='${modifier.value}'")
            }

            // Only process visibility modifiers at the current selection level
            if (modifier.field == "hidden" && modifier.type == "set" && modifier.affects.isBlank()) {
                // Only "set" modifiers on the "hidden" field with a blank affects reach this
                // check. Every other modifier in the list leaves the hidden state untouched.
                val shouldApply = shouldApplyModifier(modifier, rosterContext, optionName, parentSelection, containingForce)

                // DEBUG: Log shouldApplyModifier result for General
                if (optionName == "General" || optionName == "Warlord") {
                    ForcesLog.d("[GENERAL-DEBUG]   Processing hidden modifier: value=${modifier.value}, shouldApply=$shouldApply")
                }

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("    - Should apply modifier: $shouldApply")
                }

                if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                    ForcesLog.d("  [GUIDING-FATE-DEBUG] Modifier 'hidden'='${modifier.value}', shouldApply=$shouldApply")
                }

                if (shouldApply) {
                    // Overwrites rather than combines, so the count of applying modifiers does not
                    // matter, only the last one in list order.
                    isHidden = modifier.value.toBooleanOrFalse()

                    // DEBUG: Log when General modifier is applied
                    if (optionName == "General" || optionName == "Warlord") {
                        ForcesLog.d("[GENERAL-DEBUG]   Applied modifier! New isHidden=$isHidden")
                    }

                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("    - Applied modifier, new hidden state: $isHidden")
                    }

                    if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                        ForcesLog.d("  [GUIDING-FATE-DEBUG] Applied! New isHidden=$isHidden")
                    }
                }
            }
        }

        // Also check if the parent selection has modifiers specifically for this sub-entry
        hostSubEntryHiddenModifiers(parentSelection, entry, link, group)
            .forEach { modifier ->
                if (shouldApplyModifier(modifier, rosterContext, optionName, parentSelection, containingForce)) {
                    // These are checked after every modifier on the option itself. Any of them
                    // that applies therefore overrides the result of all earlier modifiers and the
                    // base flags.
                    isHidden = modifier.value.toBooleanOrFalse()
                }
            }

        // Visibility is the inverse of the final hidden state, so an option with no flags and no
        // applying modifiers is shown.
        val finalVisibility = !isHidden

        // DEBUG: Log final decision for General/Warlord
        if (optionName == "General" || optionName == "Warlord") {
            ForcesLog.d("[GENERAL-DEBUG]   FINAL: isHidden=$isHidden, visibility=$finalVisibility")
            ForcesLog.d("[GENERAL-DEBUG] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        }

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("  - FINAL VISIBILITY: $finalVisibility")
        }

        if (optionName.contains("Guiding Fate", ignoreCase = true)) {
            ForcesLog.d("  [GUIDING-FATE-DEBUG] FINAL: isHidden=$isHidden, returning $finalVisibility")
        }

        return finalVisibility
    }

}
