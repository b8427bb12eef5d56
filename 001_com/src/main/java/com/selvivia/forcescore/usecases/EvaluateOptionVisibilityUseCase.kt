/*
 * Decides whether a roster option (an entry, an entry link, a group, or any mix of them) should be
 * shown. It starts from the option's declared hidden flags and then replays the `set hidden`
 * modifiers whose conditions hold, so the last modifier that applies decides. execute gathers
 * modifiers from the option itself, from its condition-gated modifier groups and from the parent
 * selection's host entry. Each modifier's conditions, condition groups and local condition groups
 * go through evaluateCondition, evaluateConditionGroup and evaluateLocalConditionGroup.
 * evaluateCondition dispatches on the condition's field and scope to counting helpers that walk
 * the roster's forces, the parent selection's subtree, the unit from the optional unit provider,
 * or cost totals. Two public methods reuse the same group evaluation for show-condition groups and
 * for a dimmed "incompatible" display, and the unit provider is invoked afresh wherever it is
 * consulted.
 */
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
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.forcescore.modifiers.CostFieldTotals
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.modifiers.LocalConditionGroupSelections

/**
 * Use case for evaluating whether an option should be available for selection.
 */
/**
 * Use case for evaluating whether an option should be visible based on conditions and modifiers.
 *
 * This evaluates "hidden" modifiers and conditionGroups to determine if an option should appear
 * based on the current roster state and what other selections have been made.
 */
// Decides whether a roster option is shown, from its hidden flags and the modifiers that apply to it.
class EvaluateOptionVisibilityUseCase(
    private val resources: RosterEditingResources? = null,  // Optional dependency injection
    private val unitProvider: (() -> SelectionVO?)? = null  // Optional lazy unit provider
) {
    /**
     * Builds unit-scoped contexts; only buildContextForCountCondition reads it, and no visibility
     * path in this class goes through that method.
     */
    private val scopeContextBuilder: ScopeContextBuilder = ScopeContextBuilder()

    /**
     * Returns true when the option should be shown. Entry, link and group may be passed together:
     * their hidden flags are OR-ed and their modifiers concatenated. Without a roster the answer
     * is true at once. Otherwise the base state is overwritten by every applying modifier in list
     * order, and then by the parent host's sub-entry modifiers. Example: an entry with hidden
     * "true" and one `set hidden false` modifier whose single condition passes ends with isHidden
     * false, so execute returns true.
     */
    fun execute(
        entry: SelectionEntryVO? = null,
        link: EntryLinkVO? = null,
        group: SelectionEntryGroupVO? = null,
        rosterContext: RosterVO? = null,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // The name and id only choose and fill log lines. No branch that decides the result reads
        // them, so "Unknown" here cannot change visibility.
        val optionName = entry?.name ?: link?.name ?: group?.name ?: "Unknown"
        val optionId = entry?.id ?: link?.targetId ?: group?.id ?: "Unknown"

        // DEBUG: Always log when General or Warlord is checked
        if (optionName == "General" || optionName == "Warlord") {
            // Trace output for two exact option names. It reads the inputs but writes no state, so
            // removing or extending it cannot change the returned value.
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
            // Trace output for options whose name contains a given phrase, matched without regard
            // to case. It only logs.
            ForcesLog.d("[GUIDING-FATE-DEBUG] execute() called for: $optionName")
            ForcesLog.d("  optionId = $optionId")
            ForcesLog.d("  has entry = ${entry != null}, has link = ${link != null}, has group = ${group != null}")
            ForcesLog.d("  group has modifiers: ${group?.modifiers?.size ?: 0}")
            ForcesLog.d("  link has modifiers: ${link?.modifiers?.size ?: 0}")
        }

        // Debug logging for target options
        if (shouldDebugOption(optionName)) {
            // Extra trace for names that shouldDebugOption picks out. It reports which of entry,
            // link or group was supplied, checked in that order.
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
            // Without a roster no condition can be evaluated, so the hidden flags are not
            // consulted either.
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("  - No roster context, showing by default")
            }
            // On this path even an entry declared hidden is reported visible, because the early
            // return comes before the base hidden state is read.
            return true
        }

        // Check base hidden state
        val entryHidden = entry?.hidden.toBooleanOrFalse()
        // The link and group flags are read the same way. A missing link or group yields a null
        // flag, and that is passed to toBooleanOrFalse just like a present one.
        val linkHidden = link?.hidden.toBooleanOrFalse()
        val groupHidden = group?.hidden.toBooleanOrFalse()
        // OR-ing means any one declared-hidden part hides the whole option. Example: entry hidden
        // "false" with a link hidden "true" gives true here, and only a later applying modifier
        // can clear it.
        var isHidden = entryHidden || linkHidden || groupHidden

        // Logs the combined hidden state and the three flags that formed it.
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("  - Base hidden state: $isHidden (entry: $entryHidden, link: $linkHidden, group: $groupHidden)")
        }

        // Collect all modifiers
        val modifiers = mutableListOf<ModifierVO>()
        // Order matters: the entry's modifiers come first, then the link's, then the group's, and
        // then those from applying modifier groups. Because a later applying modifier overwrites
        // an earlier one, a link modifier can override an entry modifier on the same field.
        entry?.modifiers?.let { modifiers.addAll(it) }
        link?.modifiers?.let { modifiers.addAll(it) }
        group?.modifiers?.let { modifiers.addAll(it) }

        // Collect modifiers from modifier groups whose conditions apply
        val allModifierGroups = modifierGroupsFor(entry, link, group)
        // A modifier group adds its modifiers only when its own conditions and condition groups
        // all hold. The group's modifiers are still checked one by one later through
        // shouldApplyModifier, so the gate is two-level.
        allModifierGroups
            .filter { modifierGroup ->
                shouldApplyModifierGroup(modifierGroup, rosterContext, optionName, parentSelection, containingForce)
            }
            .forEach { modifierGroup ->
                modifierGroup.modifiers?.let { modifiers.addAll(it) }
            }

        // Logs the modifier count after group expansion, so the count includes modifiers from
        // applying groups.
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("  - Found ${modifiers.size} modifiers")
        }

        // DEBUG: Always dump modifiers for General and Warlord
        if (optionName == "General" || optionName == "Warlord") {
            // Dumps every collected modifier with its conditions and condition groups for the two
            // traced names. It is output only.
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
            // Logs field, type and value of each collected modifier for the phrase-matched name.
            ForcesLog.d("  [GUIDING-FATE-DEBUG] Found ${modifiers.size} modifiers")
            modifiers.forEach { mod ->
                ForcesLog.d("    - field=${mod.field}, type=${mod.type}, value=${mod.value}")
            }
        }

        // Process each modifier looking for visibility changes
        modifiers.forEach { modifier ->
            if (shouldDebugOption(optionName)) {
                // Logs every modifier, including ones the filter below skips.
                ForcesLog.d("  - Modifier: field='${modifier.field}', type='${modifier.type}', value='${modifier.value}'")
            }

            // Only process visibility modifiers at the current selection level
            if (modifier.field == "hidden" && modifier.type == "set" && modifier.affects.isBlank()) {
                // Only `set hidden` modifiers with a blank affects path act on the option itself.
                // Modifiers whose affects path names a sub-entry are picked up from the parent
                // side by hostSubEntryHiddenModifiers. Other fields or types such as increment are
                // ignored here entirely.
                val shouldApply = shouldApplyModifier(modifier, rosterContext, optionName, parentSelection, containingForce)

                // DEBUG: Log shouldApplyModifier result for General
                if (optionName == "General" || optionName == "Warlord") {
                    // Logs the decision for the two traced names before it is applied.
                    ForcesLog.d("[GENERAL-DEBUG]   Processing hidden modifier: value=${modifier.value}, shouldApply=$shouldApply")
                }

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("    - Should apply modifier: $shouldApply")
                }

                if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                    ForcesLog.d("  [GUIDING-FATE-DEBUG] Modifier 'hidden'='${modifier.value}', shouldApply=$shouldApply")
                }

                if (shouldApply) {
                    // Each applying modifier replaces the state instead of combining with it.
                    // Example: base false; modifiers [set true (conditions pass), set false
                    // (conditions fail)] ends true. With both passing it would end false, because
                    // the last one wins.
                    isHidden = modifier.value.toBooleanOrFalse()

                    // DEBUG: Log when General modifier is applied
                    if (optionName == "General" || optionName == "Warlord") {
                        // Logs the state each applied modifier leaves behind.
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
                    // The host modifiers run after all of the option's own modifiers, so an
                    // applying host modifier overrides whatever the option's modifiers decided.
                    // Among host modifiers the last applying one wins again.
                    isHidden = modifier.value.toBooleanOrFalse()
                }
            }

        // Visibility is the inverse of the final hidden state, so true means the option is
        // offered.
        val finalVisibility = !isHidden

        // DEBUG: Log final decision for General/Warlord
        if (optionName == "General" || optionName == "Warlord") {
            // Closes the trace block for the two traced names with the final decision.
            ForcesLog.d("[GENERAL-DEBUG]   FINAL: isHidden=$isHidden, visibility=$finalVisibility")
            ForcesLog.d("[GENERAL-DEBUG] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
        }

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("  - FINAL VISIBILITY: $finalVisibility")
        }

        if (optionName.contains("Guiding Fate", ignoreCase = true)) {
            ForcesLog.d("  [GUIDING-FATE-DEBUG] FINAL: isHidden=$isHidden, returning $finalVisibility")
        }

        // The method always returns a definite boolean. Unknown field or scope combinations count
        // as unmet conditions, which leaves a modifier unapplied instead of raising.
        return finalVisibility
    }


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
        // Every plain condition must hold, and the first failure returns false without evaluating
        // the rest.
        modifierGroup.conditions?.forEach { cond ->
            if (!evaluateCondition(cond, rosterContext, optionName, parentSelection, containingForce)) {
                return false
            }
        }
        // Condition groups are evaluated after the plain conditions and are AND-ed too. Each
        // group's own and/or type is resolved inside evaluateConditionGroup.
        modifierGroup.conditionGroups?.forEach { cg ->
            if (!evaluateConditionGroup(cg, rosterContext, optionName, parentSelection, containingForce)) {
                return false
            }
        }
        // A group with neither conditions nor condition groups, null or empty, is always in
        // effect.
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
        // No resources means no host entry can be looked up, so no sub-entry modifiers exist.
        val resources = this.resources ?: return emptyList()
        val parent = parentSelection ?: return emptyList()
        // The parent's entry id may be a "::"-joined path. Only its last segment names the host
        // entry: "L1::E7" becomes "E7", and an id without "::" is used whole, because
        // substringAfterLast returns the original string when the delimiter is missing.
        val parentEntryId = parent.entryId
            ?.substringAfterLast("::") ?: return emptyList()
        // The host entry comes from the resources by that last segment; an unknown id yields no
        // modifiers.
        val hostEntry = resources.getSelectionEntry(parentEntryId) ?: return emptyList()

        // The option can be addressed by entry id, link id, link target or group id. The set drops
        // nulls and duplicates, for example a link whose target equals the entry id.
        val optionIds = listOfNotNull(entry?.id, link?.id, link?.targetId, group?.id).toSet()
        // With no ids at all there is nothing an affects path could name.
        if (optionIds.isEmpty()) return emptyList()

        // Candidates are the host's direct modifiers followed by every modifier inside its
        // modifier groups. The groups' own conditions are not evaluated here, and each candidate's
        // conditions are checked later in execute.
        val hostModifiers = (hostEntry.modifiers ?: emptyList()) +
            (hostEntry.modifierGroups?.flatMap { it.modifiers ?: emptyList() } ?: emptyList())

        // The affects path is split on "." and any segment may equal an option id. Example:
        // affects "selectionEntries.E9" matches an option whose entry id is E9.
        return hostModifiers.filter { modifier ->
            modifier.field == "hidden" &&
                modifier.type == "set" &&
                modifier.affects.isNotBlank() &&
                modifier.affects.split(".").any { it in optionIds }
        }
    }

    /**
     * Returns true only when every plain condition, every condition group and every direct local
     * condition group holds. A modifier with none of them always applies. Checks run in that order
     * and stop at the first failure, so later ones are not evaluated.
     */
    private fun shouldApplyModifier(
        modifier: ModifierVO,
        rosterContext: RosterVO,
        optionName: String,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // The name test only switches on trace lines for two exact option names.
        val isGeneralOrWarlord = optionName == "General" || optionName == "Warlord"

        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]     shouldApplyModifier called")
            ForcesLog.d("[GENERAL-DEBUG]       conditions: ${modifier.conditions?.size ?: 0}")
            ForcesLog.d("[GENERAL-DEBUG]       conditionGroups: ${modifier.conditionGroups?.size ?: 0}")
            ForcesLog.d("[GENERAL-DEBUG]       parentSelection: ${parentSelection?.name}")
            ForcesLog.d("[GENERAL-DEBUG]       containingForce: ${containingForce?.name} (entryId=${containingForce?.entryId})")
        }

        // Reports whether the condition lists are non-null, which differs from non-empty.
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("    DEBUG shouldApplyModifier:")
            ForcesLog.d("      - Has conditions: ${modifier.conditions != null}")
            ForcesLog.d("      - Has conditionGroups: ${modifier.conditionGroups != null}")
        }

        // Check all conditions must be true
        modifier.conditions?.forEach { condition ->
            if (isGeneralOrWarlord) {
                // Per-condition trace for the two traced names.
                ForcesLog.d("[GENERAL-DEBUG]       Evaluating condition: type=${condition.type}, scope=${condition.scope}, childId=${condition.childId}")
            }

            if (shouldDebugOption(optionName)) {
                ForcesLog.d("      - Checking condition: field='${condition.field}', scope='${condition.scope}', type='${condition.type}'")
                ForcesLog.d("        childId='${condition.childId}', value='${condition.value}'")
            }
            // The parent selection and containing force passed to execute reach every condition,
            // so the scoped branches in evaluateCondition see the same context.
            val conditionResult = evaluateCondition(condition, rosterContext, optionName, parentSelection, containingForce)

            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]       Condition result: $conditionResult")
            }

            // AND semantics: one failing condition blocks the modifier.
            if (!conditionResult) {
                if (isGeneralOrWarlord) {
                    ForcesLog.d("[GENERAL-DEBUG]       Condition FAILED - modifier will NOT apply")
                }
                // The early return leaves the remaining conditions and all groups unevaluated.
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
            // Group results are AND-ed with the plain conditions; an "or" group only needs one
            // inner item to hold.
            val groupResult = evaluateConditionGroup(conditionGroup, rosterContext, optionName, parentSelection, containingForce)

            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]       ConditionGroup result: $groupResult")
            }

            // A failing group blocks the modifier just as a failing plain condition does.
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
            // Local groups get only the containing force, not the parent selection, because their
            // scopes are force or roster.
            if (!localResult) {
                if (isGeneralOrWarlord) {
                    ForcesLog.d("[GENERAL-DEBUG]       Direct localConditionGroup FAILED - modifier will NOT apply")
                }
                // Any failing local group blocks the modifier.
                return false
            }
        }

        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]       All conditions passed - modifier WILL apply")
        }

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("      All conditions met, returning true")
        }
        // Reached only when every check above passed, or when the modifier has no checks at all.
        return true
    }

    /**
     * Decides whether a visibility condition holds, dispatching on the condition's field and scope.
     */
    private fun evaluateCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // Cost-total conditions: the field names a cost type summed over the unit or model tree
        if (condition.field != "selections" &&
            condition.field != "forces" &&
            condition.field.isNotBlank() &&
            condition.scope in COST_TOTAL_SCOPES
        ) {
            // Cost-total branch: any field other than "selections" or "forces" under root-entry,
            // unit, model or model-or-unit scope is read as a cost type to sum. The unit root
            // comes from the provider, or from the parent selection when no provider or no unit is
            // available.
            val unit = unitProvider?.invoke() ?: parentSelection
            // Model scope prefers the parent when it is itself a model-typed selection, so only
            // that model's costs count; otherwise the unit tree is summed.
            val costRoot = when {
                condition.scope == "model" && parentSelection != null ->
                    parentSelection.takeIf { it.type == "model" } ?: unit
                else -> unit
            } ?: return false
            // The total is summed over the chosen selection and its tree by CostFieldTotals for
            // this cost type.
            val total = CostFieldTotals.inSelectionTree(costRoot, condition.field)
            // An unparsable value becomes 0.0, so "atLeast" with a missing value passes for any
            // non-negative total.
            val expected = condition.value.toDoubleOrNull() ?: 0.0
            // Both spellings of each bound are accepted, for example "atMost" and
            // "lessThanOrEqual". Any other type, such as instanceOf, makes the condition fail.
            return when (condition.type) {
                "lessThanOrEqual", "atMost" -> total <= expected
                "equalTo" -> total == expected
                "atLeast", "greaterThanOrEqual" -> total >= expected
                "greaterThan" -> total > expected
                "notEqualTo" -> total != expected
                "lessThan" -> total < expected
                else -> false
            }
        }

        // Handle roster forces counting
        if (condition.field == "forces" && condition.scope == "roster") {
            // Roster and primary-catalogue force conditions share one evaluation, as do the force
            // and primary-catalogue selection conditions below, except for counts in a known force.
            return evaluateForceCondition(condition, rosterContext, optionName)
        }
        // Primary-catalogue force conditions count forces exactly as roster-scoped ones do.
        if (condition.field == "forces" && condition.scope == "primary-catalogue") {
            return evaluateForceCondition(condition, rosterContext, optionName)
        }

        // Handle force-level selection counting
        if (condition.field == "selections" && condition.scope == "force") {
            // Counts are taken from the containing force when it is known.
            if (containingForce != null) {
                // With a known containing force, the count covers only that force, and its child
                // forces when includeChildForces is exactly "true".
                val forceCount = countIn(condition.childId, condition, listOf(containingForce))
                // The value is parsed as a double and truncated, so "2.0" and "2.7" both become 2,
                // and a missing value becomes 0.
                val expected = condition.value.toDoubleOrNull()?.toInt() ?: 0
                when (condition.type) {
                    "equalTo" -> return forceCount == expected
                    "atMost" -> return forceCount <= expected
                    "atLeast" -> return forceCount >= expected
                    "greaterThan" -> return forceCount > expected
                    "lessThan" -> return forceCount < expected
                }
            }
            // Types not listed above, for example notEqualTo, instanceOf or notInstanceOf, and any
            // call without a containing force fall back to the roster-wide evaluation.
            return evaluateSelectionCondition(condition, rosterContext, optionName)
        }

        // Handle roster-level selection counting
        if (condition.field == "selections" && condition.scope == "roster") {
            // Roster-scoped selection counts also take the parent selection into account, so the
            // selection being edited counts before it is saved to the roster.
            return evaluateRosterSelectionCondition(condition, rosterContext, optionName, parentSelection)
        }

        // Handle primary-catalogue selection counting
        if (condition.field == "selections" && condition.scope == "primary-catalogue") {
            // Primary-catalogue selection conditions use the same roster-wide evaluation as force
            // conditions without a known force.
            return evaluateSelectionCondition(condition, rosterContext, optionName)
        }

        // Handle root-entry selection counting (anywhere in the tree under the root entry)
        if (condition.scope == "root-entry") {
            // Root-entry scope searches the unit root from the provider, or the parent selection
            // when no unit is provided.
            val root = unitProvider?.invoke() ?: parentSelection
            return evaluateRootEntryCondition(condition, root, optionName, rosterContext, containingForce)
        }

        // Handle upgrade selection counting
        if (condition.scope == "upgrade") {
            // Upgrade scope searches only the parent selection's tree, never the provider's unit.
            return evaluateRootEntryCondition(condition, parentSelection, optionName, rosterContext, containingForce)
        }

        // Handle ancestor selection counting: check the parent selection context before force ancestry
        if (condition.scope == "ancestor") {
            // If field="selections": check the parent selection context
            // Otherwise: traverse force ancestors
            if (condition.field == "selections") {
                // Trace for the ancestor-selections path, shown for debug-listed names and for one
                // additional phrase.
                if (shouldDebugOption(optionName) || optionName.contains("Battle Wounds", ignoreCase = true)) {
                    val targetId = condition.childId
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] condition: ${condition.type}, targetId=$targetId")
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] containingForce.entryId=${containingForce?.entryId}")
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] parentSelection=${parentSelection?.name}")
                }
                // Context selections: the parent selection and the unit root, without duplicates.
                val contexts = listOfNotNull(parentSelection, unitProvider?.invoke()).distinctBy { it.id }
                // The parent and the unit root are checked together; distinctBy on id stops the
                // same selection from being inspected twice.
                if (contexts.isNotEmpty()) {
                    // A context matches when one of its categories has the target as id or
                    // entryId, when its own id is the target, or when any "::" segment of its
                    // entryId is the target. Example: entryId "L2::E5" matches target E5.
                    val hasCategory = contexts.any { ctx ->
                        ctx.categories?.any { it.id == condition.childId || it.entryId == condition.childId } == true
                            || ctx.id == condition.childId
                            || ctx.entryId.split("::").any { it == condition.childId }
                    }
                    // Logs whether any context matched.
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] ancestor has category: $hasCategory")
                    }
                    // A matching context settles instanceOf (true) and notInstanceOf (false)
                    // directly. Counting types still go to the force-ancestry check.
                    if (hasCategory) {
                        return when (condition.type) {
                            "instanceOf" -> true
                            "notInstanceOf" -> false
                            else -> evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
                        }
                    }
                    // A context has categories but not the targeted one, so a notInstanceOf condition passes.
                    if (condition.type == "notInstanceOf" && contexts.any { !it.categories.isNullOrEmpty() }) {
                        // If no context matched but at least one context has categories, the
                        // contexts are known well enough that a notInstanceOf condition holds.
                        // When none has categories, nothing is concluded here and the force
                        // ancestry decides.
                        return true
                    }
                }
                // Logs the fall-through to force ancestry.
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        [ANCESTOR-SELECTION-DEBUG] Falling back to force ancestry check")
                }
                // Fallback: traverse force ancestry
                return evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
            } else {
                // Other fields use force ancestry
                return evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
            }
        }
            
        // Handle parent selection counting
        if (condition.scope == "parent") {
            // Parent scope with the selections field handles counts, category checks, shared force
            // checks and a tree search, tried in that order.
            if (condition.field == "selections") {
                // Check if this is a counting comparison
                val countingTypes = setOf("atLeast", "equalTo", "notEqualTo", "greaterThan", 
                                  "greaterThanOrEqual", "lessThan", "lessThanOrEqual")
                
                // Counting types are compared on the parent's own children, weighted by each
                // child's number. Note that "atMost" is not in this set, so it goes on to the
                // later checks.
                if (parentSelection != null && condition.type in countingTypes) {
                    // Count entries on THIS specific selection item
                    val entryId = condition.childId
                    // includeChildSelections is compared after lowercasing, so "TRUE" and "true"
                    // both enable descent into grandchildren.
                    val includeChildren = condition.includeChildSelections.lowercase() == "true"
                    
                    // Example: a parent with two children of entry E1 whose number fields are "2"
                    // and "1" gives count 3.
                    val count = countSelectionsWithEntry(parentSelection, entryId, includeChildren)
                    // The value is parsed as a double and truncated; a missing value becomes 0.
                    val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                    
                    // Only these seven types reach the comparison, so the else branch is not
                    // reached from this path.
                    return when (condition.type) {
                        "lessThanOrEqual" -> count <= expectedValue
                        "equalTo" -> count == expectedValue
                        "atLeast", "greaterThanOrEqual" -> count >= expectedValue
                        "greaterThan" -> count > expectedValue
                        "notEqualTo" -> count != expectedValue
                        "lessThan" -> count < expectedValue
                        else -> false
                    }
                }

                // Category check on the parent selection itself; only a match decides here
                if (parentSelection != null && (condition.type == "instanceOf" || condition.type == "notInstanceOf")) {
                    // The category check uses isCategoryInstance, which also consults the parsed
                    // entry, entry link and group category links when resources are present.
                    val targetCategoryId = condition.childId
                    val hasCategory = isCategoryInstance(parentSelection, targetCategoryId)
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        parent+selections category check: parentSelection='${parentSelection.name}', targetId=$targetCategoryId, hasCategory=$hasCategory")
                    }
                    
                    // Only a positive match settles the condition here. A miss falls through to
                    // the shared force check and then to the subtree search, so notInstanceOf is
                    // not decided by the category test alone.
                    if (hasCategory) {
                        // A match returns true for instanceOf and false for notInstanceOf.
                        return condition.type == "instanceOf"
                    }
                }

                // Check if this is a shared force selection check
                val isShared = condition.shared.lowercase() == "true"
                // The force check applies only to instanceOf and notInstanceOf, and only when a
                // containing force is known.
                val isForceCheck = (condition.type == "instanceOf" || condition.type == "notInstanceOf") && containingForce != null
                
                // A shared condition matches when the containing force's entry id is the target,
                // or when some force with that entry id has the containing force below it in the
                // roster.
                if (isShared && isForceCheck && containingForce != null) {
                    val targetForceEntryId = condition.childId
                    val hasForceMatch = containingForce.entryId == targetForceEntryId || 
                        findAncestorForceMatch(rosterContext, containingForce, targetForceEntryId)
                    
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        parent+selections shared force check: forceEntry.id=${containingForce.entryId} == targetId=$targetForceEntryId -> $hasForceMatch")
                    }
                    
                    // notInstanceOf is the exact negation of the force match.
                    return if (condition.type == "instanceOf") hasForceMatch else !hasForceMatch
                }

                // Otherwise: look for the entry in the tree under parentSelection
                if (parentSelection != null) {
                    // With a parent selection, the remaining cases count matches anywhere in the
                    // parent's tree, the parent itself included.
                    return evaluateRootEntryCondition(condition, parentSelection, optionName, rosterContext, containingForce)
                } else {
                    // No parent selection: compare against the force entry
                    val targetForceEntryId = condition.childId
                    // Without a parent selection the target is compared with the containing
                    // force's entry id. A null force never matches a non-null child id.
                    val hasForceMatch = containingForce?.entryId == targetForceEntryId
                    
                    // Logs the force comparison made when there is no parent selection.
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        parent+selections at root: forceEntry.id=${containingForce?.entryId} == targetId=$targetForceEntryId -> $hasForceMatch")
                    }
                    
                    // The comparison result is returned directly for whatever condition type
                    // reached this point.
                    return hasForceMatch
                }
            } else {
                // Parent scope with any other field is judged by force ancestry, just as ancestor
                // scope is.
                return evaluateAncestorCondition(condition, containingForce, rosterContext, optionName)
            }
        } // End scope == "parent"

        // Handle unit selection counting and category checks on the unit root
        if (condition.scope == "unit" && condition.field == "selections") {
            // Unit scope uses the provider's unit, or else the parent selection as the unit root.
            val root = unitProvider?.invoke() ?: parentSelection
            if (root != null) {
                val targetId = condition.childId
                // Parsed case-insensitively, as in the parent branch.
                val includeChildren = condition.includeChildSelections.lowercase() == "true"
                when (condition.type) {
                    "notInstanceOf", "instanceOf" -> {
                        // With includeChildren the whole subtree is searched for the category,
                        // root included. Without it only the root's own categories count.
                        val hasMatch = if (includeChildren) hasCategoryRecursive(root, targetId)
                                       else root.categories?.any { it.id == targetId || it.entryId == targetId } ?: false
                        if (shouldDebugOption(optionName)) {
                            ForcesLog.d("        unit+selections category check: parentSelection='${root.name}', targetId=$targetId, includeChildren=$includeChildren, hasCategory=$hasMatch")
                        }
                        // notInstanceOf is the negation of the category search.
                        return if (condition.type == "instanceOf") hasMatch else !hasMatch
                    }
                    "lessThanOrEqual", "equalTo", "atLeast", "greaterThanOrEqual",
                    "greaterThan", "lessThan" -> {
                        // toIntOrNull needs an integer string: "2" gives 2, but "2.0" gives null
                        // and so 0. This differs from the truncating parse used by most other
                        // branches.
                        val expected = condition.value.toIntOrNull() ?: 0
                        // Category matches in the root (and its subtree when includeChildren is
                        // set) count 1 each. Entry matches among the root's children are weighted
                        // by number and are added on top. Example: a root with the category plus
                        // one child of entry E3 with number "2" gives 3 for target ids matching
                        // both.
                        val instanceCount = countSelectionsWithCategory(root, targetId, includeChildren) +
                            countSelectionsWithEntry(root, targetId, includeChildren)
                        // notEqualTo and atMost are not listed for unit scope, so they reach the
                        // else branch and the condition fails.
                        val result = when (condition.type) {
                            "lessThanOrEqual" -> instanceCount <= expected
                            "equalTo" -> instanceCount == expected
                            "atLeast", "greaterThanOrEqual" -> instanceCount >= expected
                            "greaterThan" -> instanceCount > expected
                            "lessThan" -> instanceCount < expected
                            else -> false
                        }
                        if (shouldDebugOption(optionName)) {
                            ForcesLog.d("        unit+selections count check: parentSelection='${root.name}', targetId=$targetId, includeChildren=$includeChildren, matchCount=$instanceCount, threshold=$expected, type=${condition.type}, result=$result")
                        }
                        return result
                    }
                }
            }
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("        unit+selections: no parentSelection or unsupported type='${condition.type}', returning false")
            }
            // Reached when there is no unit root, or when the type is one the branch above does
            // not list.
            return false
        }

        // Everything except model/model-or-unit selection conditions with a parent selection is handled here
        if (condition.scope != "model" && condition.scope != "model-or-unit" || condition.field != "selections" || parentSelection == null) {
            // Scope names an entry id: count linked selections under the selection with that entry
            if (condition.field == "selections" && condition.scope !in KEYWORD_SCOPES && condition.scope.isNotBlank()) {
                // Here the scope names an entry id, not a keyword. The subject is the parent or
                // unit whose id or entryId path contains that id; otherwise it is the first
                // matching descendant of the unit, searched depth-first. With no such selection
                // the condition fails.
                val root = unitProvider?.invoke()
                val subject = listOfNotNull(parentSelection, root)
                    .firstOrNull { sel -> entryIdMatches(sel, condition.scope) }
                    ?: root?.let { findDescendantWithEntry(it, condition.scope) }
                    ?: return false
                // Parsed case-insensitively; with "true", the counting descends below the
                // subject's direct children.
                val includeChildren = condition.includeChildSelections.lowercase() == "true"
                // The value is truncated, so "1.9" becomes 1.
                val expected = condition.value.toDoubleOrNull()?.toInt() ?: 0
                // Children count when any "::" segment of their entryId equals the child id,
                // weighted by number. Example: child entryId "L4::E8" with number "3" counts 3 for
                // child id L4 as well as for E8.
                val matchCount = countSelectionsAnyLink(subject, condition.childId, includeChildren)
                // "atMost" and "lessThanOrEqual" share one comparison; an unknown type fails.
                return when (condition.type) {
                    "lessThanOrEqual", "atMost" -> matchCount <= expected
                    "equalTo" -> matchCount == expected
                    "atLeast", "greaterThanOrEqual" -> matchCount >= expected
                    "greaterThan" -> matchCount > expected
                    "notEqualTo" -> matchCount != expected
                    "lessThan" -> matchCount < expected
                    else -> false
                }
            }

            // Handle roster scope conditions with custom field IDs (cost types or inventory items)
            if (condition.scope == "roster" && condition.field != "forces" && condition.field != "selections") {
                // A roster-scoped field that is neither forces nor selections is first tried as a
                // cost type, and otherwise as an entry id to count.
                val costTypeId = condition.field
                
                if (shouldDebugOption(optionName)) {
                    // Logs the field id being interpreted.
                    ForcesLog.d("        Roster condition with custom field ID: field='$costTypeId', type='${condition.type}'")
                }
                
                // Calculate total cost from forces
                val totalCost = rosterContext?.forces?.sumOf { force ->
                    force.costs?.find { cost ->
                        cost.typeId == costTypeId
                    }?.value?.toDoubleOrNull()?.toInt() ?: 0
                } ?: 0
                
                // Also check costLimits to recognise the cost type
                val costLimit = rosterContext?.costLimits?.find { it.typeId == costTypeId }
                
                // The field counts as a cost type when the forces' summed cost is positive or the
                // roster declares a limit for it. Each force's cost is truncated before summing,
                // so forces costing "12.5" and "7.9" give 12 + 7 = 19.
                if (totalCost > 0 || costLimit != null) {
                    // This is a cost type - use cost value
                    val costValue = totalCost
                    
                    if (shouldDebugOption(optionName)) {
                        // Logs the cost total used for the comparison.
                        ForcesLog.d("        Found cost type with ID '$costTypeId' in roster")
                        ForcesLog.d("        Cost value: $costValue (aggregated from forces: $totalCost)")
                    }
                    
                    // Only these six types are handled on the cost path; others fail.
                    return when (condition.type) {
                        "atLeast" -> {
                            // The threshold is truncated in every branch below, so a value of
                            // "1000.9" compares as 1000.
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue >= expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=atLeast, requiredValue=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            // atLeast holds when the truncated total reaches the threshold.
                            result
                        }
                        "equalTo" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue == expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=equalTo, requiredValue=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            // Exact integer equality after truncation of both sides.
                            result
                        }
                        "lessThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue < expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=lessThan, threshold=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "greaterThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = costValue > expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=greaterThan, threshold=$expectedValue, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            // Strict comparison against the truncated threshold.
                            result
                        }
                        "instanceOf" -> {
                            // costValue is 0 when only a limit exists, so instanceOf
                            // fails and notInstanceOf passes in that case.
                            val result = costValue > 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=instanceOf, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            // For a cost type, presence means a positive total.
                            result
                        }
                        "notInstanceOf" -> {
                            val result = costValue <= 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=notInstanceOf, costValue=$costValue")
                                ForcesLog.d("        Condition met: $result")
                            }
                            // notInstanceOf is the complement of instanceOf here: a total of zero
                            // or less.
                            result
                        }
                        else -> {
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Unknown cost comparison type: ${condition.type}, returning false")
                            }
                            // Unknown comparison types on a cost field fail.
                            false
                        }
                    }
                } else {
                    // Not a cost type - search the forces recursively for selections with a matching entry ID
                    if (shouldDebugOption(optionName)) {
                        // Logs that the field is being searched as a selection id.
                        ForcesLog.d("        Not a cost type, recursively searching roster for selections with ID: $costTypeId")
                    }
                    
                    // Count all selections with this entry ID recursively
                    var selectionCount = 0
                    // Counts selections across each top-level force's selection tree by id, exact
                    // entryId, entryId suffix or a "::id" segment. Child forces are not visited,
                    // and each match counts 1 whatever its number.
                    rosterContext?.forces?.forEach { force ->
                        selectionCount += countSelectionsRecursively(force.selections, costTypeId)
                    }
                    
                    // Logs the recursive selection count.
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Found $selectionCount selections with ID '$costTypeId' in roster")
                    }
                    
                    // The same six types as the cost path, applied to the selection count.
                    return when (condition.type) {
                        "atLeast" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount >= expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=atLeast, requiredCount=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            // Example: two matching selections with value "2" gives true.
                            result
                        }
                        "equalTo" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount == expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=equalTo, requiredCount=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "lessThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount < expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=lessThan, threshold=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "greaterThan" -> {
                            val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
                            val result = selectionCount > expectedValue
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=greaterThan, threshold=$expectedValue, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "instanceOf" -> {
                            // Presence means at least one match.
                            val result = selectionCount > 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=instanceOf, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        "notInstanceOf" -> {
                            // Absence means no match anywhere in the top-level forces' trees.
                            val result = selectionCount == 0
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Type=notInstanceOf, selectionCount=$selectionCount")
                                ForcesLog.d("        Condition met: $result")
                            }
                            result
                        }
                        else -> {
                            if (shouldDebugOption(optionName)) {
                                ForcesLog.d("        Unknown comparison type: ${condition.type}, returning false")
                            }
                            // Unknown types fail.
                            false
                        }
                    }
                }
            }
            
            // Unhandled field/scope combination
            if (shouldDebugOption(optionName)) {
                // Unhandled field and scope combinations log and fail, which keeps a modifier that
                // depends on them from applying.
                ForcesLog.d("        Unknown condition type: field='${condition.field}', scope='${condition.scope}', returning false (condition not met)")
            }
            if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                ForcesLog.d("        [GUIDING-FATE-DEBUG] Unknown condition: field='${condition.field}', scope='${condition.scope}'")
            }
            // Returning false here means a condition with an unfamiliar scope leaves the option's
            // hidden state unchanged.
            return false
        }
        
        // Prefer a model-typed selection (or the unit for model-or-unit), else the parent selection
        val effectiveModel = parentSelection.takeIf { it.type == "model" }
            ?: unitProvider?.invoke()?.takeIf { it.type == "model" || condition.scope == "model-or-unit" }
            ?: parentSelection

        // Reached only for model or model-or-unit scope with the selections field and a non-null
        // parent. The counted selection is the parent if it is a model, else the provider's unit
        // if it is a model or the scope is model-or-unit, else the parent.
        val entryId = condition.childId
        // Parsed case-insensitively; it controls descent below direct children.
        val includeChildren = condition.includeChildSelections.lowercase() == "true"
        // The value is truncated; a missing value becomes 0.
        val expectedValue = condition.value.toDoubleOrNull()?.toInt() ?: 0

        // model-or-unit also counts categories on the model and unit themselves
        val ownCategory = if (condition.scope == "model-or-unit") {
            // For model-or-unit, the model and the unit each add 1 when they themselves carry the
            // category. distinctBy stops a single shared selection from adding it twice.
            listOfNotNull(effectiveModel, unitProvider?.invoke())
                .distinctBy { it.id }
                .sumOf { countSelectionsWithCategory(it, entryId, includeChildren = false) }
        } else 0
        // The count is entry matches among the model's children (weighted by number), plus its own
        // category hits, plus category hits on its children (and deeper ones when includeChildren
        // is set). Example: a model with child E2 of number "2" and one child carrying the
        // category gives 3 when E2 is also the category id, or 2 when counting E2 alone.
        val currentCount = countSelectionsWithEntry(effectiveModel, entryId, includeChildren) + ownCategory +
            (effectiveModel.selections ?: emptyList()).sumOf { countSelectionsWithCategory(it, entryId, includeChildren) }
        
        // Both "atLeast" and "greaterThanOrEqual" are accepted, and unknown types fail.
        return when (condition.type) {
            "atLeast" -> currentCount >= expectedValue
            "equalTo" -> currentCount == expectedValue
            "notEqualTo" -> currentCount != expectedValue
            "lessThan" -> currentCount < expectedValue
            "lessThanOrEqual", "atMost" -> currentCount <= expectedValue
            "greaterThan" -> currentCount > expectedValue
            "greaterThanOrEqual" -> currentCount >= expectedValue
            else -> false
        }
    }

    /**
     * Evaluates a condition against the root entry of the parent selection,
     * counting the selections in its tree that match the condition's child id.
     */
    private fun evaluateRootEntryCondition(
        condition: ConditionVO,
        parentSelection: SelectionVO?,
        optionName: String,
        rosterContext: RosterVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // The child id is read as an entry or category id to look for in the parent's tree.
        val targetCategoryId = condition.childId

        // Debug logging to verify logic for General/Warlord
        val isGeneralOrWarlord = optionName == "General" || optionName == "Warlord"
        // Trace for the two traced names.
        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]         evaluateRootEntryCondition called")
            ForcesLog.d("[GENERAL-DEBUG]           type = ${condition.type}")
            ForcesLog.d("[GENERAL-DEBUG]           targetCategoryId = $targetCategoryId")
            ForcesLog.d("[GENERAL-DEBUG]           parentSelection = ${parentSelection?.name}")
            ForcesLog.d("[GENERAL-DEBUG]           parentSelection.categories = ${parentSelection?.categories?.map { "${it.name}(id=${it.id}, entryId=${it.entryId})" }}")
        }

        // The second trace is shown for debug-listed names and for one exact name.
        if (shouldDebugOption(optionName) || optionName == "General") {
            ForcesLog.d("        Root-entry condition:")
            ForcesLog.d("          type = ${condition.type}")
            ForcesLog.d("          targetCategoryId = $targetCategoryId")
            ForcesLog.d("          parentSelection = ${parentSelection?.name}")
            ForcesLog.d("          parentSelection categories = ${parentSelection?.categories?.map { "${it.name}(id=${it.id}, entryId=${it.entryId})" }}")
        }

        // Without a parent selection or a child id nothing can be counted, so every condition type
        // fails, notInstanceOf included.
        if (parentSelection == null || targetCategoryId.isNullOrEmpty()) {
            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]           parentSelection is null or targetCategoryId is empty, returning false")
            }
            if (shouldDebugOption(optionName) || optionName == "General") {
                ForcesLog.d("          No parent selection or target category, returning false (condition not met)")
            }
            return false
        }

        // Count how many times this category appears in the parent selection
        val matchCount = countMatchingSelectionsInRootEntry(parentSelection, targetCategoryId)

        // If nothing matched directly, the category may still be granted to the root entry by a modifier
        var hasMatch = matchCount > 0
        // When nothing in the tree matched and resources exist, the categories that modifiers
        // grant to the root entry are resolved, and the condition counts as matched if one of them
        // is the target.
        if (matchCount == 0 && resources != null) {
            val modifierEvaluator = ModifierEvaluator()
            val extraCategories = modifierEvaluator.resolveRootEntryCategories(
                parentSelection,
                resources,
                rosterContext,
                containingForce
            )

            // The extra categories change only hasMatch, so the counting types below still compare
            // the raw matchCount.
            if (targetCategoryId in extraCategories) {
                hasMatch = true
            }
        }

        // Logs the count and the match flag.
        if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           matchCount = $matchCount, hasMatch = $hasMatch")

        if (shouldDebugOption(optionName) || optionName == "General") {
            ForcesLog.d("          matchCount = $matchCount, hasMatch = $hasMatch")
        }

        // Presence tests use hasMatch; counting tests use matchCount with a truncated threshold.
        return when (condition.type) {
            "instanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           instanceOf -> returning $hasMatch")
                if (shouldDebugOption(optionName) || optionName == "General") ForcesLog.d("          Type=instanceOf, returning $hasMatch")
                // instanceOf holds when the tree matched directly or through a granted category.
                hasMatch
            }
            "notInstanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           notInstanceOf -> returning ${!hasMatch}")
                if (shouldDebugOption(optionName) || optionName == "General") ForcesLog.d("          Type=notInstanceOf, returning ${!hasMatch}")
                // notInstanceOf is the negation of hasMatch.
                !hasMatch
            }
            "atLeast", "greaterThanOrEqual" -> {
                // Example: three matching selections with value "2" gives true for atLeast.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount >= threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "atMost", "lessThanOrEqual" -> {
                // "atMost" and "lessThanOrEqual" share this comparison.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount <= threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "greaterThan" -> {
                // Strict comparison on the direct match count.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount > threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "lessThan" -> {
                // Strict upper bound on the direct match count.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount < threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "equalTo" -> {
                // Exact equality with the truncated threshold.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount == threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            "notEqualTo" -> {
                // Inequality with the truncated threshold.
                val threshold = condition.value.toDoubleOrNull()?.toInt() ?: 0
                val result = matchCount != threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Count condition: type=${condition.type}, childId=${condition.childId}, count=$matchCount, threshold=$threshold -> $result")
                }
                result
            }
            else -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           Unknown condition type: ${condition.type}")
                if (shouldDebugOption(optionName) || optionName == "General") {
                    ForcesLog.d("          Unknown root-entry condition type: ${condition.type}")
                }
                // Unknown types fail.
                false
            }
        }
    }

    /**
     * Returns true if the selection belongs to the category, either through its own
     * categories or through the category links of its parsed entry, entry link or group.
     */
    private fun isCategoryInstance(selection: SelectionVO, categoryId: String): Boolean {
        // Direct id or entryId matches
        if (selection.categories?.any { it.id == categoryId || it.entryId == categoryId } == true) {
            // A direct hit on the selection's own categories settles the question without touching
            // the resources.
            return true
        }

        // Without resources only the direct categories can be checked.
        val res = resources ?: return false

        // Deep dive into the selection's original BSParse definition
        val entryIdparts = selection.entryId.split("::")
        // The last "::" segment is the local entry id. Example: "L1::E1" gives local entry E1 and
        // link L1.
        val localEntryId = entryIdparts.last()

        // Shared entries are looked up before root entries, so a shared entry wins when both maps
        // hold the id.
        val entry = res.sharedSelectionEntries[localEntryId] ?: res.rootSelectionEntries[localEntryId]
        // A missing entry contributes no category links.
        val entryLinks = entry?.categoryLinks.orEmpty()

        // Category links of the entry link the selection came through
        val globalLinkId = entryIdparts.getOrNull(entryIdparts.size - 2)
        // The link id is the second-to-last segment. With a single segment the index is -1,
        // getOrNull returns null and no link links are added.
        val globalEntryLinks = globalLinkId?.let { res.entryLinksById[it]?.categoryLinks }.orEmpty()

        // The group id, if any, is reduced to its last "::" segment before lookup among the shared
        // groups.
        val entryGroupId = selection.entryGroupId
        val localGroupId = entryGroupId?.split("::")?.lastOrNull()
        val groupLinks = localGroupId?.let { res.sharedSelectionEntryGroups[it]?.categoryLinks }.orEmpty()

        val allParsedLinks = entryLinks + globalEntryLinks + groupLinks
        // Any parsed category link whose target is the category counts as membership.
        if (allParsedLinks.any { it.targetId == categoryId }) {
            return true
        }

        // No direct category and no parsed link means the selection is not in the category.
        return false
    }

    /**
     * Recursively counts how many selections within a tree match a specific category ID.
     */
    private fun countMatchingSelectionsInRootEntry(selection: SelectionVO, targetId: String): Int {
        // The count includes the root selection itself, and each matching node adds 1 regardless
        // of its number.
        var count = 0

        // If the entryId or id contains the targetId, or if the entry is an instance of the category
        if (selection.id == targetId || selection.entryId == targetId || selection.entryId.endsWith(targetId) || selection.entryId.contains("::$targetId") || isCategoryInstance(selection, targetId)) {
             // A node matches by id, by exact entryId, by entryId suffix, by a "::id" segment or
             // by category membership, so one node never adds more than 1.
             count++
        }

        // Every child is visited at every depth; there is no includeChildSelections switch here.
        selection.selections?.forEach { child ->
            count += countMatchingSelectionsInRootEntry(child, targetId)
        }

        // Example: a root that has the category and one grandchild of entry E4 gives 2 for a
        // target id matching both.
        return count
    }

    /**
     * Evaluates an ancestor condition — checks if the containing force has a certain ancestor.
     * Walks up the force tree to find if any ancestor matches the target force ID.
     */
    private fun evaluateAncestorCondition(
        condition: ConditionVO,
        containingForce: ForceVO?,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        // The child id is treated as a force entry id, catalogue id or top-level selection entry
        // id.
        val targetForceId = condition.childId
        val isGeneralOrWarlord = optionName == "General" || optionName == "Warlord"

        // Trace for the two traced names.
        if (isGeneralOrWarlord) {
            ForcesLog.d("[GENERAL-DEBUG]         evaluateAncestorCondition called")
            ForcesLog.d("[GENERAL-DEBUG]           type = ${condition.type}")
            ForcesLog.d("[GENERAL-DEBUG]           targetForceId = $targetForceId")
            ForcesLog.d("[GENERAL-DEBUG]           containingForce = ${containingForce?.name} (entryId=${containingForce?.entryId})")
        }

        // No containing force or no target means no ancestry can match, and every type fails.
        if (containingForce == null || targetForceId.isNullOrEmpty()) {
            if (isGeneralOrWarlord) {
                ForcesLog.d("[GENERAL-DEBUG]           containingForce is null or targetForceId is empty, returning false")
            }
            return false
        }

        // Walk up the force tree to check if any ancestor matches the target force ID.
        // We need to check:
        // 1. Is the containingForce itself the target force?
        // 2. Is the containingForce a sub-force of the target force? (i.e., target force has containingForce as a child)

        val hasAncestor = forceMatchesOrHasAncestor(containingForce, targetForceId, rosterContext)

        if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           hasAncestor = $hasAncestor")

        // Only instanceOf and notInstanceOf are supported; counting types fail.
        return when (condition.type) {
            "instanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           instanceOf -> returning $hasAncestor")
                // instanceOf holds when the force or one of its ancestors matched.
                hasAncestor
            }
            "notInstanceOf" -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           notInstanceOf -> returning ${!hasAncestor}")
                // notInstanceOf is the negation of the ancestry match.
                !hasAncestor
            }
            else -> {
                if (isGeneralOrWarlord) ForcesLog.d("[GENERAL-DEBUG]           Unknown condition type: ${condition.type}")
                // Unknown types fail.
                false
            }
        }
    }

    /**
     * Recursively checks if a force matches the target force ID or has an ancestor that does.
     * Checks entryId match at this force level, then recursively walks up to parent forces.
     */
    private fun forceMatchesOrHasAncestor(
        force: ForceVO,
        targetForceId: String,
        rosterContext: RosterVO?
    ): Boolean {
        // Check if this force matches
        if (force.entryId == targetForceId || force.catalogueId == targetForceId) {
            // A force matches on its entry id or on its catalogue id.
            return true
        }

        // Check if any selection in this force has the target entryId
        if (force.selections?.any { it.entryId == targetForceId } == true) {
            // Only the force's top-level selections are inspected, and only by exact entry id.
            return true
        }

        // Walk up to check parent forces - we need to find the parent of this force
        // Since ForceVO doesn't have a parent reference, we search the roster
        if (rosterContext != null) {
            // ForceVO has no parent link, so every top-level tree is searched for the force's
            // parent. The result comes from the first parent found, and recursion climbs one level
            // per call until a top-level force has no parent.
            rosterContext.forces?.forEach { topLevelForce ->
                val parent = findParentForce(topLevelForce, force)
                if (parent != null) {
                    return forceMatchesOrHasAncestor(parent, targetForceId, rosterContext)
                }
            }
        }

        // A top-level force without a match ends the climb with false.
        return false
    }

    /**
     * Finds the parent force of a given child force within a tree.
     */
    private fun findParentForce(currentForce: ForceVO, childForce: ForceVO): ForceVO? {
        // Depth-first search that compares forces by id, so the parent is the force directly
        // holding a child with the same id.
        currentForce.forces?.forEach { subForce ->
            if (subForce.id == childForce.id) return currentForce
            val found = findParentForce(subForce, childForce)
            if (found != null) return found
        }
        // Null when the child is not below this force.
        return null
    }


    /**
     * Evaluate a force-based condition.
     *
     * Force conditions check the number of matching forces in the roster context.
     */
    private fun evaluateForceCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        // The child id is a force entry or catalogue id.
        val requiredForceId = condition.childId

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Force condition: type='${condition.type}', childId='$requiredForceId', value='${condition.value}'")
        }

        // An empty or null child id cannot match any force, so every type fails.
        if (requiredForceId.isNullOrEmpty()) {
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("        Force ID is empty, returning false")
            }
            return false
        }

        // Count how many forces match the target ID
        val forceCount = rosterContext?.forces?.count { force ->
            force.entryId == requiredForceId ||
            force.catalogueId == requiredForceId
        } ?: 0

        // Only top-level forces are counted; child forces are not visited. Each matching force
        // counts 1.
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Force '$requiredForceId' count in roster: $forceCount")
        }

        // Missing or unparsable values count as 0, so "atLeast" with no value always holds.
        return when (condition.type) {
            "equalTo" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=equalTo, requiredCount=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount == requiredCount}")
                }
                // Example: two matching forces with value "2" gives true.
                forceCount == requiredCount
            }
            "atLeast" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=atLeast, requiredCount=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount >= requiredCount}")
                }
                // atLeast holds when the count reaches the truncated value.
                forceCount >= requiredCount
            }
            "notInstanceOf" -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=notInstanceOf, forceCount=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount == 0}")
                }
                if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                    ForcesLog.d("        [GUIDING-FATE-DEBUG] notInstanceOf check: forceCount=$forceCount, returning ${forceCount == 0}")
                }
                // notInstanceOf holds only when no top-level force matches.
                forceCount == 0
            }
            "instanceOf" -> {
                // Force is present in roster
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=instanceOf, forceCount=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount > 0}")
                }
                if (optionName.contains("Guiding Fate", ignoreCase = true)) {
                    ForcesLog.d("        [GUIDING-FATE-DEBUG] instanceOf check: forceCount=$forceCount, returning ${forceCount > 0}")
                }
                // instanceOf holds when at least one top-level force matches.
                forceCount > 0
            }
            "greaterThan" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=greaterThan, threshold=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount > requiredCount}")
                }
                // Strict comparison with the truncated value.
                forceCount > requiredCount
            }
            "lessThan" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=lessThan, threshold=$requiredCount, count=$forceCount")
                    ForcesLog.d("        Condition met: ${forceCount < requiredCount}")
                }
                // Strict upper bound with the truncated value.
                forceCount < requiredCount
            }
            else -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Unknown force condition type: ${condition.type}, returning false")
                }
                // Unknown types, including notEqualTo, fail.
                false
            }
        }
    }

    /**
     * Evaluate a selection-based condition.
     *
     * Selection conditions check the number of selections of a specific type
     * in the roster context.
     */
    private fun evaluateSelectionCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        // Counting types count matches by id or category across every top-level force's selection
        // tree; child forces are not visited. instanceOf and notInstanceOf first test force types
        // anywhere in the roster.
        val targetId = condition.childId

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Checking for selection '$targetId' in force")
            ForcesLog.d("        Condition type: ${condition.type}")
            ForcesLog.d("        Roster has ${rosterContext?.forces?.size ?: 0} forces")
        }

        return when (condition.type) {
            "equalTo" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                // Each matching selection adds 1 regardless of its number field.
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsByIdOrCategory(force.selections, targetId)
                }

                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Exact equality with the truncated value.
                val result = selectionCount == requiredCount

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=equalTo, requiredCount=$requiredCount, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "atMost" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsByIdOrCategory(force.selections, targetId)
                }

                val maxCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Example: one matching selection with value "1" gives true.
                val result = selectionCount <= maxCount

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=atMost, maxCount=$maxCount, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "atLeast" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsByIdOrCategory(force.selections, targetId)
                }

                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // atLeast holds when the count reaches the truncated value.
                val result = selectionCount >= requiredCount

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=atLeast, requiredCount=$requiredCount, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "notInstanceOf" -> {
                // Trace keyed on a case-sensitive phrase match.
                if (optionName.contains("Guiding Fate")) {
                    ForcesLog.d("        [GUIDING-FATE-DEBUG] Checking notInstanceOf condition")
                    ForcesLog.d("          targetId = $targetId")
                    ForcesLog.d("          roster forces count = ${rosterContext?.forces?.size}")
                    rosterContext?.forces?.forEach { force ->
                        ForcesLog.d("          force: catalogueId=${force.catalogueId}, entryId=${force.entryId}")
                    }
                }

                // Check whether the target is a force type present in the roster
                val isForceType = forceTypeMatchesAnywhere(rosterContext, targetId)

                // A force type anywhere in the roster, child forces included, counts as an
                // instance, so notInstanceOf fails at once.
                if (isForceType) {
                    // A matching force type means the condition is not met
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Target is a force type: $targetId")
                        ForcesLog.d("        Force type found in roster (recursive): true")
                        ForcesLog.d("        Returning: false (condition met when force NOT found)")
                    }
                    if (optionName.contains("Guiding Fate")) {
                        ForcesLog.d("          [GUIDING-FATE-DEBUG] Force type FOUND, returning false (Guiding Fate should be visible)")
                    }
                    false
                } else {
                    // Otherwise check whether the selection exists anywhere in the roster
                    if (optionName.contains("Guiding Fate")) {
                        ForcesLog.d("          [GUIDING-FATE-DEBUG] Force type NOT found, checking selections...")
                    }
                    // The selection check inspects only each force's direct selections, but in
                    // every nested force. A match is an entryId containing the target as a
                    // substring, or an equal id.
                    val hasSelection = selectionExistsAnywhere(rosterContext, targetId)
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Selection '$targetId' found: $hasSelection")
                        ForcesLog.d("        Returning: ${!hasSelection} (condition met when selection NOT found)")
                    }
                    if (optionName.contains("Guiding Fate")) {
                        ForcesLog.d("          [GUIDING-FATE-DEBUG] Selection NOT found, returning ${!hasSelection} (Guiding Fate should ${if (!hasSelection) "be VISIBLE" else "be HIDDEN"})")
                    }
                    // notInstanceOf holds only when neither a force nor a direct selection
                    // matches.
                    !hasSelection
                }
            }
            "instanceOf" -> {
                // Check for a matching force type first, then for a matching selection
                val isForceType = forceTypeMatchesAnywhere(rosterContext, targetId)
                // instanceOf holds on a matching force type, checked first, or else on a direct
                // selection match.
                if (isForceType) {
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Target is a force type: $targetId")
                        ForcesLog.d("        Force type found in roster (recursive): true")
                    }
                    true
                } else {
                    val hasSelection = selectionExistsAnywhere(rosterContext, targetId)
                    if (shouldDebugOption(optionName)) {
                        ForcesLog.d("        Selection '$targetId' found (recursive): $hasSelection")
                    }
                    // The selection search has the same shape as for notInstanceOf, so the two
                    // types are exact complements.
                    hasSelection
                }
            }
            "greaterThan" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsByIdOrCategory(force.selections, targetId)
                }

                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Strict comparison with the truncated threshold.
                val result = selectionCount > threshold

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=greaterThan, threshold=$threshold, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            "lessThan" -> {
                // Count selections with the target ID (recursively, includes subselections)
                var selectionCount = 0
                rosterContext?.forces?.forEach { force ->
                    selectionCount += countSelectionsByIdOrCategory(force.selections, targetId)
                }

                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Strict upper bound with the truncated threshold.
                val result = selectionCount < threshold

                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Type=lessThan, threshold=$threshold, selectionCount=$selectionCount")
                    ForcesLog.d("        Condition met: $result")
                }

                result
            }
            else -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("        Unknown selection condition type: ${condition.type}, returning false")
                }
                // Unknown types, including notEqualTo and lessThanOrEqual, fail.
                false
            }
        }
    }

    /**
     * Evaluate a roster selection condition.
     *
     * Roster selection conditions check for selections anywhere in the roster.
     */
    private fun evaluateRosterSelectionCondition(
        condition: ConditionVO,
        rosterContext: RosterVO?,
        optionName: String,
        parentSelection: SelectionVO? = null
    ): Boolean {
        // The child id is matched by selection id, entry id or category.
        val targetId = condition.childId

        if (shouldDebugOption(optionName)) {
            ForcesLog.d("        Roster selection condition:")
            ForcesLog.d("          targetId = $targetId")
            ForcesLog.d("          condition type = ${condition.type}")
            ForcesLog.d("          condition value = ${condition.value}")
            ForcesLog.d("          parentSelection = ${parentSelection?.name}")
            ForcesLog.d("          parentSelection.selections count = ${parentSelection?.selections?.size ?: 0}")
        }

        // An empty child id fails every type, notInstanceOf included.
        if (targetId.isNullOrEmpty()) {
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("          Target ID is empty, returning false")
            }
            return false
        }

        // Count matching selections across the roster's forces
        var selectionCount = countIn(targetId, condition, rosterContext?.forces)

        // Also count matches among the parent selection's subselections, by ID or category
        if (parentSelection != null) {
            // The parent's subselections are matched by ID or category and added on top of the
            // roster-wide count. When the roster already holds the parent, possibly as an older
            // copy while it is edited, that copy's subselections are taken off so none counts twice.
            val parentCount = countSelectionsByIdOrCategory(parentSelection.selections, targetId) -
                countSelectionsByIdOrCategory(selectionInForces(parentSelection.id, condition, rosterContext?.forces)?.selections, targetId)
            // Logs the parent's adjusted contribution.
            if (shouldDebugOption(optionName)) {
                ForcesLog.d("          parentSelection count for '$targetId': $parentCount")
            }
            // Example: the roster copy of the parent holds 2 matching subselections and the edited
            // parent holds 3. The roster count already includes the 2, parentCount is 3 − 2 = 1,
            // so the total reflects 3. When the parent is not in the roster yet, nothing is
            // subtracted.
            selectionCount += parentCount
        }

        // Logs the final count used below.
        if (shouldDebugOption(optionName)) {
            ForcesLog.d("          Selection count for '$targetId': $selectionCount")

            // Extra debugging for specific conditions
            if (optionName.contains("Expanding", ignoreCase = true) || optionName.contains("Shapers", ignoreCase = true)) {
                // For two phrase-matched names among the debug-listed ones, every selection id in
                // the roster is dumped.
                ForcesLog.d("          [T'AU-DEBUG] Dumping all selection IDs in roster:")
                rosterContext?.forces?.forEach { force ->
                    ForcesLog.d("            Force: ${force.name}")
                    dumpSelectionsRecursively(force.selections, "              ")
                }
            }
        }

        // Missing or unparsable values count as 0. atMost and notEqualTo are not handled here and
        // fail.
        return when (condition.type) {
            "equalTo" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Exact equality with the truncated value.
                val result = selectionCount == requiredCount
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=equalTo, requiredCount=$requiredCount, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "atLeast" -> {
                val requiredCount = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // atLeast holds when the combined count reaches the value.
                val result = selectionCount >= requiredCount
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=atLeast, requiredCount=$requiredCount, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "notInstanceOf" -> {
                // notInstanceOf holds only when the combined roster and parent count is zero.
                val result = selectionCount == 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=notInstanceOf, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "instanceOf" -> {
                // instanceOf holds on any match in the roster or the parent.
                val result = selectionCount > 0
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=instanceOf, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "greaterThan" -> {
                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Strict comparison with the truncated threshold.
                val result = selectionCount > threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=greaterThan, threshold=$threshold, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            "lessThan" -> {
                val threshold = condition.value?.toDoubleOrNull()?.toInt() ?: 0
                // Strict upper bound with the truncated threshold.
                val result = selectionCount < threshold
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Type=lessThan, threshold=$threshold, count=$selectionCount")
                    ForcesLog.d("          Condition met: $result")
                }
                result
            }
            else -> {
                if (shouldDebugOption(optionName)) {
                    ForcesLog.d("          Unknown roster selection condition type: ${condition.type}, returning false")
                }
                // Unknown types fail.
                false
            }
        }
    }
    /**
     * Recursively dump all selections for debugging
     */
    private fun dumpSelectionsRecursively(selections: List<SelectionVO>?, indent: String) {
        // Writes one log line per selection, indenting two more spaces for each nesting level.
        selections?.forEach { sel ->
            ForcesLog.d("${indent}- ${sel.name}: id=${sel.id}, entryId=${sel.entryId}")
            dumpSelectionsRecursively(sel.selections, "$indent  ")
        }
    }

    companion object {
        /**
         * A fixed set of option names held in the companion. shouldDebugOption checks its own list
         * of phrases, not this set.
         */
        private val DEBUG_OPTIONS = setOf(
            "Wargear Choice", "Wargear", "Drukhari", "Detachment", "Hellions",
            "Venom Cannon", "Character Detachment", "Brutekin"
        )
    }

    /**
     * Result of condition evaluation with context for "show incompatible" mode.
     *
     * @property isSatisfied Whether all conditions were satisfied
     * @property shouldBeDimmed Whether the item should be shown but dimmed (conditions failed but show mode enabled)
     */
    data class ConditionEvaluationResult(
        val isSatisfied: Boolean,
        val shouldBeDimmed: Boolean
    )

    /**
     * Evaluate showConditionGroups for visibility of a child option or category.
     *
     * Returns false if the option should be hidden. Empty showConditionGroups = always show.
     */
    fun evaluateShowConditionGroups(
        showConditionGroups: List<ConditionGroupVO>?,
        rosterContext: RosterVO?,
        optionName: String
    ): Boolean {
        /**
         * A null or empty list imposes no restriction.
         */
        if (showConditionGroups.isNullOrEmpty()) return true
        /**
         * All groups must hold. No parent selection or containing force is passed, so parent-,
         * unit- and force-scoped conditions take their no-context paths.
         */
        return showConditionGroups.all { group ->
            evaluateConditionGroup(group, rosterContext, optionName)
        }
    }

    /**
     * Evaluate conditionGroups and return both the result and whether to show dimmed.
     *
     * This is used by the UI to decide whether to hide the item entirely
     * or show it with the dimmed "incompatible" styling.
     *
     * @param conditionGroups The conditionGroups to evaluate
     * @param rosterContext The current roster context
     * @param optionName The option name (for debugging)
     * @param showIneligibleAsDimmed Whether "show incompatible" mode is enabled
     * @param parentSelection Optional parent selection for scoped conditions (e.g., unit counts)
     * @return ConditionEvaluationResult with isSatisfied and shouldBeDimmed flags
     */
    fun evaluateConditionGroupsWithDimmed(
        conditionGroups: List<ConditionGroupVO>?,
        rosterContext: RosterVO?,
        optionName: String,
        showIneligibleAsDimmed: Boolean,
        parentSelection: SelectionVO? = null
    ): ConditionEvaluationResult {
        // Without condition groups the item is satisfied and never dimmed.
        if (conditionGroups.isNullOrEmpty()) {
            return ConditionEvaluationResult(true, false)
        }

        // All groups must hold, evaluated with the optional parent selection but without a
        // containing force.
        val isSatisfied = conditionGroups.all { group ->
            evaluateConditionGroup(group, rosterContext, optionName, parentSelection)
        }

        // Dimming needs both a failure and the mode switched on: unsatisfied with the mode on
        // gives (false, true); unsatisfied with the mode off gives (false, false), meaning hide;
        // satisfied always gives (true, false).
        return ConditionEvaluationResult(
            isSatisfied = isSatisfied,
            shouldBeDimmed = !isSatisfied && showIneligibleAsDimmed
        )
    }

    // ========== Private Helpers ==========

    /**
     * Build the evaluation context for count conditions.
     * Returns either unit-scoped context (if parentSelection has categories) or roster-wide context.
     */
    private fun buildContextForCountCondition(
        rosterContext: RosterVO?,
        parentSelection: SelectionVO?,
        containingForce: ForceVO?
    ): ScopeContext? {
        // Check if parentSelection is a unit (has categories)
        val parentCategoryIds = parentSelection?.categories?.mapNotNull { it.id } ?: emptyList()
        // A parent with at least one category carrying an id is treated as a unit. Categories
        // whose id is null are dropped first.
        val hasParentCategories = parentCategoryIds.isNotEmpty()

        // If scoped to a unit, return unit-scoped context
        if (hasParentCategories) {
            // hasParentCategories can only be true when parentSelection is non-null, and the !!
            // relies on that.
            val unitContext = scopeContextBuilder.buildUnitScopeContext(parentSelection!!, containingForce)
            // Log unit context for Drukhari prefixless condition groups (requires > 1)
            // This helps debug when keywords aren't properly linked
            if (parentCategoryIds.isNotEmpty() && parentCategoryIds.size <= 5 && unitContext.keywordCounts["Drukhari"] != null) {
                // Logs the unit context's count for one keyword when it is present and the parent
                // has at most five categories.
                ForcesLog.d("        UNIT_CTX: '${parentSelection.name}' Drukhari=${unitContext.keywordCounts["Drukhari"]}")
            }
            return unitContext
        }

        // Return null to signal that roster-wide context should be used
        return null
    }

    /**
     * Counts selections (including nested ones) whose id or entry id matches the target id.
     */
    private fun countSelectionsRecursively(selections: List<SelectionVO>?, targetId: String): Int {
        // A null list counts as zero.
        if (selections == null) return 0
        var count = 0
        selections.forEach { selection ->
            val matches = selection.entryId == targetId ||
                selection.id == targetId ||
                selection.entryId.endsWith(targetId) ||
                selection.entryId.contains("::$targetId")
            // Each match adds 1, and children are counted whether or not their parent matched. An
            // entryId that merely ends with the target text also matches, for example "L3::E9" for
            // target "E9".
            if (matches) count++
            count += countSelectionsRecursively(selection.selections, targetId)
        }
        // Example: a unit with entry E9 holding two children of entry E9 gives 3.
        return count
    }

    /**
     * Counts selections (including nested ones) that match the target id directly
     * or carry a category with that id.
     */
    private fun countSelectionsByIdOrCategory(selections: List<SelectionVO>?, targetId: String): Int {
        // A null list counts as zero.
        if (selections == null) return 0
        var count = 0
        selections.forEach { selection ->
            val matchesId = selection.entryId == targetId ||
                selection.id == targetId ||
                selection.entryId.endsWith(targetId) ||
                selection.entryId.contains("::$targetId")
            val matchesCategory = selection.categories?.any { cat ->
                cat.id == targetId || cat.entryId == targetId
            } ?: false
            // A selection counts at most once even if it matches by both id and category. Its
            // children are always visited.
            if (matchesId || matchesCategory) count++
            count += countSelectionsByIdOrCategory(selection.selections, targetId)
        }
        // Each match adds 1 regardless of the selection's number field.
        return count
    }

    /**
     * Evaluate a single ConditionGroupVO against the roster context.
     *
     * @param parentSelection Optional parent selection for scoped conditions (e.g., unit counts)
     */
    private fun evaluateConditionGroup(
        group: ConditionGroupVO,
        rosterContext: RosterVO?,
        optionName: String,
        parentSelection: SelectionVO? = null,
        containingForce: ForceVO? = null
    ): Boolean {
        // The name test only enables trace lines.
        val isGeneralOverride = optionName == "General" || optionName == "Warlord"
        if (shouldDebugOption(optionName) || isGeneralOverride) {
            ForcesLog.d("        Evaluating condition group: type='${group.type}', " +
                "conditions=${group.conditions?.size ?: 0}, nested=${group.conditionGroups?.size ?: 0}, local=${group.localConditionGroups?.size ?: 0}")
        }

        // Collect all conditions to evaluate
        val conditions = group.conditions?.toList() ?: emptyList()
        // Copies are taken so the later checks work on plain lists even when the groups hold
        // nulls.
        val nestedGroups = group.conditionGroups?.toList() ?: emptyList()
        val localGroups = group.localConditionGroups?.toList() ?: emptyList()

        // If no conditions at all, default to true (no restrictions)
        if (conditions.isEmpty() && nestedGroups.isEmpty() && localGroups.isEmpty()) {
            // A group without any conditions, nested groups or local groups places no restriction.
            return true
        }

        // Evaluate based on type
        return when (group.type) {
            "and" -> {
                // ALL conditions must be satisfied
                val directCheck = conditions.all { condition ->
                    val result = evaluateCondition(condition, rosterContext, optionName, parentSelection, containingForce)
                    // Within each kind, all() stops at the first false item. All three kinds are
                    // still evaluated before being combined.
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          AND condition: ${condition.type} on ${condition.field} = $result")
                    }
                    result
                }

                // Nested groups recurse with the same parent selection and force.
                val nestedCheck = nestedGroups.all { nestedGroup ->
                    val result = evaluateConditionGroup(nestedGroup, rosterContext, optionName, parentSelection, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          AND nested group: result = $result")
                    }
                    result
                }

                // Local groups receive only the containing force, not the parent selection.
                val localCheck = localGroups.all { localGroup ->
                    val result = evaluateLocalConditionGroup(localGroup, rosterContext, optionName, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          AND local group: result = $result")
                    }
                    result
                }

                // AND holds only when every kind holds; an empty kind counts as true.
                val andResult = directCheck && nestedCheck && localCheck
                if (shouldDebugOption(optionName) || isGeneralOverride) {
                    ForcesLog.d("        AND group result: $andResult (direct=$directCheck, nested=$nestedCheck, local=$localCheck)")
                }
                andResult
            }
            "or" -> {
                // ANY condition must be satisfied
                val directCheck = conditions.any { condition ->
                    val result = evaluateCondition(condition, rosterContext, optionName, parentSelection, containingForce)
                    if (shouldDebugOption(optionName) || isGeneralOverride) {
                        ForcesLog.d("          OR condition: ${condition.type} on ${condition.field} = $result")
                    }
                    result
                }

                // OR tries nested groups only when no direct condition held, and local groups only
                // when neither held.
                val nestedCheck = if (!directCheck) {
                    nestedGroups.any { nestedGroup ->
                        val result = evaluateConditionGroup(nestedGroup, rosterContext, optionName, parentSelection, containingForce)
                        if (shouldDebugOption(optionName) || isGeneralOverride) {
                            ForcesLog.d("          OR nested group: result = $result")
                        }
                        result
                    }
                } else {
                    false
                }

                // A kind that is skipped reports false, which does not change the OR result.
                val localCheck = if (!directCheck && !nestedCheck) {
                    localGroups.any { localGroup ->
                        val result = evaluateLocalConditionGroup(localGroup, rosterContext, optionName, containingForce)
                        if (shouldDebugOption(optionName) || isGeneralOverride) {
                            ForcesLog.d("          OR local group: result = $result")
                        }
                        result
                    }
                } else {
                    false
                }

                // Example: direct conditions [false, false] and one nested group that holds gives
                // true, and the local groups are never evaluated.
                val orResult = directCheck || nestedCheck || localCheck
                if (shouldDebugOption(optionName) || isGeneralOverride) {
                    ForcesLog.d("        OR group result: $orResult (direct=$directCheck, nested=$nestedCheck, local=$localCheck)")
                }
                orResult
            }
            else -> {
                // Unknown group type - returns false
                if (shouldDebugOption(optionName)) ForcesLog.d("        Unknown condition group type: ${group.type}, returning false")
                // Unknown group types fail.
                false
            }
        }
    }

    /**
     * Evaluate a LocalConditionGroupVO.
     *
     * LocalConditionGroups differ from ConditionGroups:
     * - They have a `scope` attribute ("roster", "force") defining where to look
     * - They have a `type` attribute ("lessThan", "equalTo", etc.) and `value` to count matches
     * - They wrap `conditions` that each specific selection must match
     * - Example: "At least 1 selection in force must have category XXX"
     *
     * @param localGroup The LocalConditionGroupVO to evaluate
     * @param rosterContext The current roster context
     * @param optionName The option name (for debugging)
     * @param containingForce The force that contains the option (for force-scoped evaluation)
     */
    private fun evaluateLocalConditionGroup(
        localGroup: LocalConditionGroupVO,
        rosterContext: RosterVO?,
        optionName: String,
        containingForce: ForceVO?
    ): Boolean {
        // Null inner conditions make the group pass. An empty list instead makes every selection
        // match, since all() over nothing is true.
        val conditions = localGroup.conditions ?: return true
        // An unparsable value counts as 0.0.
        val value = localGroup.value.toDoubleOrNull() ?: 0.0
        val isGeneralOverride = optionName == "General" || optionName == "Warlord"

        // Trace for the two traced names.
        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]         evaluateLocalConditionGroup called")
            ForcesLog.d("[GENERAL-DEBUG]           type=${localGroup.type}, value=$value, scope=${localGroup.scope}")
            ForcesLog.d("[GENERAL-DEBUG]           innerConditions count: ${conditions.size}")
        }

        // Get the selections to check based on scope
        val selectionsToCheck = when (localGroup.scope.lowercase()) {
            "force" -> {
                // Get all selections in the containing force
                LocalConditionGroupSelections.inForce(
                    force = containingForce,
                    includeChildSelections = localGroup.includeChildSelections == "true",
                    includeChildForces = localGroup.includeChildForces == "true",
                )
            }
            "roster" -> {
                // Get all selections in the entire roster
                val allSelections = mutableListOf<SelectionVO>()
                // Each top-level force is collected, and child forces only when includeChildForces
                // is exactly "true", since that comparison does not lowercase.
                rosterContext?.forces?.forEach { force ->
                    collectAllSelectionsRecursive(force, allSelections,
                        includeChildSelections = localGroup.includeChildSelections == "true",
                        includeChildForces = localGroup.includeChildForces == "true")
                }
                // The list can hold nested selections only when includeChildSelections is exactly
                // "true".
                allSelections
            }
            else -> emptyList()
        }

        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]           selections to check: ${selectionsToCheck.size}")
        }

        // Count how many selections match ALL inner conditions
        val matchCount = selectionsToCheck.count { selection ->
            val matches = conditions.all { condition ->
                evaluateLocalCondition(condition, selection, optionName)
            }
            // Logs each selection that satisfies every inner condition.
            if (isGeneralOverride && matches) {
                ForcesLog.d("[GENERAL-DEBUG]             - ${selection.name} matches all inner conditions")
            }
            matches
        }
        // Example: type atLeast, value 1 and a force with three selections of which one carries
        // the category gives 1.0 ≥ 1.0, so true.
        val actual = matchCount.toDouble()

        // Apply the count comparison
        val result = when (localGroup.type.lowercase()) {
            "atleast", "greaterthanorequalto", "greaterthanorequal" -> actual >= value
            "greaterthan" -> actual > value
            "atmost", "lessthanorequalto", "lessthanorequal" -> actual <= value
            "lessthan" -> actual < value
            "equalto" -> actual == value
            "notequalto" -> actual != value
            else -> {
                // Unknown comparison types make the local group pass, not fail.
                if (isGeneralOverride) {
                    ForcesLog.d("[GENERAL-DEBUG]           Unknown localConditionGroup type: ${localGroup.type}, returning true")
                }
                true
            }
        }

        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]           matchCount=$matchCount, expectedValue=$value, result=$result")
        }

        // The comparison result is returned as it stands.
        return result
    }

    /**
     * Recursively collects all selections from a force and its nested forces.
     */
    private fun collectAllSelectionsRecursive(
        force: ForceVO,
        collector: MutableList<SelectionVO>,
        includeChildSelections: Boolean,
        includeChildForces: Boolean
    ) {
        // Add direct selections
        force.selections?.forEach { selection ->
            collector.add(selection)
            // Optionally add child selections
            if (includeChildSelections) {
                // Descendants are added after their top-level selection, so parents precede their
                // children in the list.
                collectChildSelectionsRecursive(selection, collector)
            }
        }
        // Add selections from child forces if requested
        if (includeChildForces) {
            // Child forces are visited depth-first with the same switches.
            force.forces?.forEach { childForce ->
                collectAllSelectionsRecursive(childForce, collector, includeChildSelections, includeChildForces)
            }
        }
    }

    /**
     * Recursively collects child selections UNDER a parent selection.
     *
     * This adds the parent's children to the collector but does NOT add the parent itself,
     * since the parent should already be added by the caller.
     */
    private fun collectChildSelectionsRecursive(
        selection: SelectionVO,
        collector: MutableList<SelectionVO>
    ) {
        // Preorder: each child is added before its own children, and the starting selection itself
        // is not added.
        selection.selections?.forEach { child ->
            collector.add(child)
            collectChildSelectionsRecursive(child, collector)
        }
    }

    /**
     * Evaluate a condition against a specific selection (for LocalConditionGroup).
     *
     * This evaluates whether a single selection matches the condition,
     * focusing on instanceOf/notInstanceOf conditions.
     *
     * @param condition The condition to evaluate
     * @param selection The selection to check against
     * @param optionName The option name (for debugging)
     */
    private fun evaluateLocalCondition(
        condition: ConditionVO,
        selection: SelectionVO,
        optionName: String
    ): Boolean {
        val isGeneralOverride = optionName == "General" || optionName == "Warlord"

        // Types are compared in lower case. Only instance tests are evaluated; any other type
        // passes, so it never excludes a selection from the count.
        val result = when (condition.type.lowercase()) {
            "instanceof" -> {
                // Selection must be instance of the specified entry/group/category
                selectionMatchesId(selection, condition.childId, optionName)
            }
            "notinstanceof" -> {
                // Selection must NOT be instance of the specified entry/group/category
                !selectionMatchesId(selection, condition.childId, optionName)
            }
            else -> {
                // For other condition types, assume true
                if (isGeneralOverride) {
                    ForcesLog.d("[GENERAL-DEBUG]           Unsupported local condition type: ${condition.type}")
                }
                // Unsupported types are treated as satisfied.
                true
            }
        }

        // Logs the per-selection result.
        if (isGeneralOverride) {
            ForcesLog.d("[GENERAL-DEBUG]             Local condition: ${condition.type} childId=${condition.childId} on ${selection.name} = $result")
        }

        return result
    }

    private fun selectionMatchesId(selection: SelectionVO, targetId: String, optionName: String): Boolean {
        // The entryId test is a substring match, so target "E1" also matches entryId "E12".
        // Category ids and entry ids match exactly.
        return selection.id == targetId || selection.entryId == targetId || selection.entryId.contains(targetId) ||
            (selection.categories?.any { it.entryId == targetId || it.id == targetId } ?: false)
    }

    private fun checkForceInRoster(forceId: String, rosterContext: RosterVO?): Boolean {
        // Checks only top-level forces, using a substring test on entry ids.
        return rosterContext?.forces?.any { it.entryId.contains(forceId) } ?: false
    }

    private fun findAncestorForceMatch(rosterContext: RosterVO?, containingForce: ForceVO?, targetEntryId: String): Boolean {
        // Without a roster or a containing force there is no ancestry to search.
        if (rosterContext == null || containingForce == null) return false
        // Looks for a force with the target entry id that has the containing force somewhere below it.
        fun searchForParent(force: ForceVO): Boolean {
            // Checks whether the containing force, compared by entry id, sits at any depth below
            // the given force.
            fun isDescendant(parentForce: ForceVO): Boolean {
                if (parentForce.forces?.any { it.entryId == containingForce.entryId } == true) return true
                return parentForce.forces?.any { isDescendant(it) } ?: false
            }
            // A force matches when it has the target entry id and the containing force lies below
            // it. The search then continues into every subtree.
            if (force.entryId == targetEntryId && isDescendant(force)) return true
            return force.forces?.any { searchForParent(it) } ?: false
        }
        return rosterContext.forces?.any { root ->
            searchForParent(root)
        } ?: false
    }

    private fun hasCategoryRecursive(sel: SelectionVO, targetCategoryId: String): Boolean {
        // Returns true on the first category hit at this node or at any depth below it.
        if (sel.categories?.any { it.id == targetCategoryId || it.entryId == targetCategoryId } == true) return true
        return sel.selections?.any { hasCategoryRecursive(it, targetCategoryId) } ?: false
    }

    private fun countSelectionsWithEntry(parent: SelectionVO, entryId: String?, includeChildren: Boolean): Int {
        // A null or blank id matches nothing.
        if (entryId.isNullOrBlank()) return 0
        // The last "::" segment is compared, or the whole entryId when it has no "::". A matching
        // id also counts.
        fun matches(sel: SelectionVO) = sel.entryId.substringAfterLast("::", sel.entryId) == entryId || sel.id == entryId
        fun WithEntry(sel: SelectionVO): Int {
            // A match adds its number, truncated; an unparsable number counts as 1. Example:
            // number "3" adds 3 and "" adds 1.
            var total = if (matches(sel)) sel.number.toDoubleOrNull()?.toInt() ?: 1 else 0
            if (includeChildren) {
                // Descendants are added only when includeChildren is set; matching or not, each
                // child's subtree is searched.
                total += sel.selections?.sumOf { WithEntry(it) } ?: 0
            }
            return total
        }
        // The parent itself is never counted, only its children and, optionally, deeper
        // selections.
        return parent.selections?.sumOf { WithEntry(it) } ?: 0
    }

    // Entry ids may be link paths joined by "::"; any segment may match.
    private fun entryIdMatches(selection: SelectionVO, id: String): Boolean {
        // An equal selection id matches before the path is checked.
        if (selection.id == id) return true
        // Example: "L1::E2" matches both L1 and E2, while "E2" alone matches only E2.
        return selection.entryId.split("::").any { it == id }
    }

    private fun findDescendantWithEntry(root: SelectionVO, id: String): SelectionVO? {
        // Preorder depth-first search: a child is tested before its descendants, and the first hit
        // is returned. The root itself is not tested.
        root.selections?.forEach { child ->
            if (entryIdMatches(child, id)) return child
            findDescendantWithEntry(child, id)?.let { return it }
        }
        return null
    }

    private fun countSelectionsAnyLink(parent: SelectionVO, entryId: String?, includeChildren: Boolean): Int {
        // A null or blank id matches nothing.
        if (entryId.isNullOrBlank()) return 0
        fun countAnyLink(sel: SelectionVO): Int {
            // Like countSelectionsWithEntry, but any "::" segment may match instead of only the
            // last one, and a match adds its number with 1 as the fallback.
            var total = if (entryIdMatches(sel, entryId)) sel.number.toDoubleOrNull()?.toInt() ?: 1 else 0
            if (includeChildren) {
                total += sel.selections?.sumOf { countAnyLink(it) } ?: 0
            }
            return total
        }
        // The parent itself is never counted.
        return parent.selections?.sumOf { countAnyLink(it) } ?: 0
    }

    private fun countSelectionsWithCategory(sel: SelectionVO, targetCategoryId: String, includeChildren: Boolean): Int {
        var count = 0
        // The selection itself counts 1 when it carries the category, whatever its number.
        if (sel.categories?.any { it.id == targetCategoryId || it.entryId == targetCategoryId } == true) count += 1
        if (includeChildren) {
            // Descendants are added only when includeChildren is set, and they keep descending at
            // every depth.
            count += sel.selections?.sumOf { countSelectionsWithCategory(it, targetCategoryId, true) } ?: 0
        }
        return count
    }

    private fun shouldDebugOption(optionName: String): Boolean {
        // Case-insensitive substring matches on the option name. The result only switches log
        // output on or off.
        return optionName.contains("Inactive", ignoreCase = true) ||
            optionName.contains("Battle Size", ignoreCase = true) ||
            optionName.contains("CRUSADE", ignoreCase = true) ||
            optionName.contains("Crusade") ||
            optionName.contains("Experience", ignoreCase = true) ||
            optionName.contains("Nachmund", ignoreCase = true) ||
            optionName.contains("Armageddon", ignoreCase = true) ||
            optionName.contains("Mighty Champions", ignoreCase = true) ||
            optionName.contains("Bastion Shield", ignoreCase = true) ||
            optionName.contains("Enhancement", ignoreCase = true) ||
            optionName.contains("Invasion Fleet", ignoreCase = true) ||
            optionName.contains("Alien Cunning", ignoreCase = true) ||
            optionName.contains("Expanding", ignoreCase = true) ||
            optionName.contains("Shapers of Pacts", ignoreCase = true) ||
            optionName.contains("Battle Wounds", ignoreCase = true) ||
            optionName.contains("Paths", ignoreCase = true)
    }

    private fun forceTypeMatchesAnywhere(rosterContext: RosterVO?, targetId: String): Boolean {
        fun walk(f: ForceVO): Boolean {
            // A force matches on entry id or catalogue id, and child forces are walked at every
            // depth.
            if (f.entryId == targetId || f.catalogueId == targetId) return true
            return f.forces?.any { walk(it) } ?: false
        }
        return rosterContext?.forces?.any { walk(it) } ?: false
    }

    private fun selectionExistsAnywhere(rosterContext: RosterVO?, targetId: String): Boolean {
        fun walk(f: ForceVO): Boolean {
            // Only each force's direct selections are tested: a substring of the entryId or an
            // equal id. Nested selections are not inspected, but child forces are.
            if (f.selections?.any { it.entryId.contains(targetId) || it.id == targetId } == true) return true
            return f.forces?.any { walk(it) } ?: false
        }
        return rosterContext?.forces?.any { walk(it) } ?: false
    }

    // The selection with this id in the given forces, descending into child forces when the condition asks for it.
    private fun selectionInForces(id: String, condition: ConditionVO, forces: List<ForceVO>?): SelectionVO? {
        // Preorder search of a selection tree by exact id.
        fun inTree(sels: List<SelectionVO>?): SelectionVO? =
            sels?.firstNotNullOfOrNull { if (it.id == id) it else inTree(it.selections) }
        // A force's own selection tree is searched before its child forces, and child forces only
        // when includeChildForces is exactly "true".
        return (forces ?: emptyList()).firstNotNullOfOrNull { force ->
            inTree(force.selections)
                ?: if (condition.includeChildForces == "true") selectionInForces(id, condition, force.forces) else null
        }
    }

    // Counts matching selections in the given forces, descending into child forces when the condition asks for it.
    private fun countIn(targetId: String, condition: ConditionVO, forces: List<ForceVO>?): Int {
        // Per force, matches are counted by id or category across its selection tree, plus its
        // child forces' counts when includeChildForces is exactly "true".
        return (forces ?: emptyList()).sumOf { force ->
            countSelectionsByIdOrCategory(force.selections, targetId) +
                if (condition.includeChildForces == "true") countIn(targetId, condition, force.forces) else 0
        }
    }

}

/**
 * Scopes under which a field other than selections or forces is read as a cost type to total.
 */
private val COST_TOTAL_SCOPES = setOf("root-entry", "unit", "model", "model-or-unit")

/**
 * Scopes that are keywords. Any other non-blank scope on a selections condition is read by
 * evaluateCondition as an entry id naming the selection to count under.
 */
private val KEYWORD_SCOPES = setOf(
    "self", "parent", "ancestor", "force", "roster", "root-entry",
    "primary-catalogue", "upgrade", "unit", "model", "model-or-unit",
    "game", "primary-category", "current-entry", "any"
)
