package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Decides whether modifiers and modifier groups take effect for an option. With null resources,
 * host-entry lookups always yield no modifiers.
 */
class EvaluateOptionVisibilityUseCase(
    private val resources: RosterEditingResources?
) {

        /**
     * Collect the entry/link-level modifierGroups that apply to a modifier item:
     * those on the selection entry itself followed by those on the entry link.
     * The group argument is not consulted.
     */
    private fun modifierGroupsFor(
        entry: SelectionEntryVO?,
        link: EntryLinkVO?,
        group: SelectionEntryGroupVO?
    ): List<ModifierGroupVO> =
        (entry?.modifierGroups ?: emptyList()) + (link?.modifierGroups ?: emptyList())

    /**
     * Evaluate a modifier group's own gating. Returns true if the group is in
     * effect. If the group has no declared conditions it always applies.
     */
    private fun shouldApplyModifierGroup(
        modifierGroup: ModifierGroupVO,
        rosterContext: RosterVO,
        optionName: String,
        parentSelection: SelectionVO?,
        containingForce: ForceVO?
    ): Boolean {
        // Conditions and condition groups are ANDed, and the first failure returns without
        // evaluating the rest. A null list imposes no constraint, so a group with neither always
        // applies.
        modifierGroup.conditions?.forEach { cond ->
            if (!evaluateCondition(cond, rosterContext, optionName, parentSelection, containingForce)) {
                return false
            }
        }
        modifierGroup.conditionGroups?.forEach { cg ->
            if (!evaluateConditionGroup(cg, rosterContext, optionName, parentSelection, containingForce)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the `hidden` `set` modifiers declared on the parent selection's
     * host entry (directly or inside its modifierGroups) whose `affects` path
     * names one of this option's ids (entry, link, link target or group).
     */
    private fun hostSubEntryHiddenModifiers(
        parentSelection: SelectionVO?,
        entry: SelectionEntryVO?,
        link: EntryLinkVO?,
        group: SelectionEntryGroupVO?
    ): List<ModifierVO> {
        val resources = this.resources ?: return emptyList()
        val parent = parentSelection ?: return emptyList()
        // Only the last "::" segment of the entry id is used for lookup, so "a::b" looks up "b".
        // An id without "::" is used whole.
        val parentEntryId = parent.entryId
            ?.substringAfterLast("::") ?: return emptyList()
        val hostEntry = resources.getSelectionEntry(parentEntryId) ?: return emptyList()

        val optionIds = listOfNotNull(entry?.id, link?.id, link?.targetId, group?.id).toSet()
        // With no ids nothing can match, so the host entry's modifiers are not scanned.
        if (optionIds.isEmpty()) return emptyList()

        // Direct modifiers come first, then those from every modifier group. Each group's own
        // conditions are not evaluated in this filter.
        val hostModifiers = (hostEntry.modifiers ?: emptyList()) +
            (hostEntry.modifierGroups?.flatMap { it.modifiers ?: emptyList() } ?: emptyList())

        return hostModifiers.filter { modifier ->
            modifier.field == "hidden" &&
                modifier.type == "set" &&
                modifier.affects.isNotBlank() &&
                modifier.affects.split(".").any { it in optionIds }
        }
    }

    /**
     * Applies only if every condition, then every condition group, then every direct
     * localConditionGroup holds. Null lists impose nothing, so a modifier with none of them always
     * applies. The first failure returns false and skips the rest.
     */
    private fun shouldApplyModifier(
        modifier: ModifierVO,
        rosterContext: RosterVO,
        optionName: String,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // Only chooses extra logging for these two option names; it never changes the result.
        val isGeneralOrWarlord = optionName == "General" || optionName == "Warlord"

        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]     shouldApplyModifier called")
            ForcesLog.d("[GENERAL-DEBUG]       conditions: ${modifier.conditions?.size ?: 0}")
            ForcesLog.d("[GENERAL-DEBUG]       conditionGroups: ${modifier.conditionGroups?.size ?: 0}")
            ForcesLog.d("[GENERAL-DEBUG]       parentSelection: ${parentSelection?.name}")
            ForcesLog.d("[GENERAL-DEBUG]       containingForce: ${containingForce?.name} (entryId=${containingForce?.entryId})")
        }

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("    DEBUG shouldApplyModifier:")
            ForcesLog.d("      - Has conditions: ${modifier.conditions != null}")
            ForcesLog.d("      - Has conditionGroups: ${modifier.conditionGroups != null}")
        }

        // Check all conditions must be true
        modifier.conditions?.forEach { condition ->
            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]       Evaluating condition: type=${condition.type}, scope=${condition.scope}, childId=${condition.childId}")
            }

            if (shouldDebugOption(optionName)) {
                ForcesLog.d("      - Checking condition: field='${condition.field}', scope='${condition.scope}', type='${condition.type}'")
                ForcesLog.d("        childId='${condition.childId}', value='${condition.value}'")
            }
            val conditionResult = evaluateCondition(condition, rosterContext, optionName, parentSelection, containingForce)

            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]       Condition result: $conditionResult")
            }

            if (!conditionResult) {
                if (isGeneralOrWarlord) {
                    ForcesLog.d("[GENERAL-DEBUG]       Condition FAILED - modifier will NOT apply")
                }
                return false
            }
        }

        // Check all condition groups must be satisfied
        modifier.conditionGroups?.forEach { conditionGroup ->
            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]       Evaluating conditionGroup: type=${conditionGroup.type}, conditions=${conditionGroup.conditions?.size ?: 0}")
            }

            if (shouldDebugOption(optionName)) {
                ForcesLog.d("      - Checking condition group: type='${conditionGroup.type}'")
            }
            val groupResult = evaluateConditionGroup(conditionGroup, rosterContext, optionName, parentSelection, containingForce)

            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]       ConditionGroup result: $groupResult")
            }

            if (!groupResult) {
                if (isGeneralOrWarlord) {
                    ForcesLog.d("[GENERAL-DEBUG]       ConditionGroup FAILED - modifier will NOT apply")
                }
                return false
            }
        }

        // Direct localConditionGroups on the modifier itself (not wrapped in a
        // conditionGroups list). Evaluate each one and AND the results.
        modifier.localConditionGroups?.forEach { localGroup ->
            val localResult = evaluateLocalConditionGroup(
                localGroup, rosterContext, optionName, containingForce
            )
            if (!localResult) {
                if (isGeneralOrWarlord) {
                    ForcesLog.d("[GENERAL-DEBUG]       Direct localConditionGroup FAILED - modifier will NOT apply")
                }
                return false
            }
        }

        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]       All conditions passed - modifier WILL apply")
        }

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("      All conditions met, returning true")
        }
        return true
    }
}
