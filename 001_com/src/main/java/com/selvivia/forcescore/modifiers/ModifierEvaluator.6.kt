package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Evaluates modifier conditions and folds modifiers into characteristic values against either a
 * CatalogueContext or a RosterContext.
 */
class ModifierEvaluator {

    /**
     * Counts [selection] (by its number, or 1 when the number isn't numeric) when it matches [childId]
     * by id, entry id, category, entry group or the "model" type, plus every matching nested selection.
     */
    private fun countSelectionsInSelection(selection: SelectionVO, childId: String): Int {
        var count = 0
        val matchesId = selection.id == childId ||
            selection.entryId == childId ||
            selection.entryId.contains(childId)
        // "model" is matched against the selection type rather than as an id.
        val matchesModelType = childId == "model" && selection.type == "model"
        val matchesCategory = selection.categories?.any { cat ->
            cat.entryId == childId || cat.id == childId
        } ?: false
        val matchesGroup = selection.entryGroupId?.let {
            it == childId || it.contains(childId)
        } ?: false
        val isMatch = matchesId || matchesCategory || matchesGroup || matchesModelType
        if (isMatch) {
            // A number of "3" adds 3 and a non-numeric one adds 1, but "0" parses and adds
            // nothing.
            val selectionCount = selection.number.toIntOrNull() ?: 1
            count += selectionCount
        }
        // Nested selections are counted whether or not this one matched, so a matching child under
        // a matching parent adds both counts.
        selection.selections?.forEach { nested ->
            count += countSelectionsInSelection(nested, childId)
        }
        return count
    }

    /**
     * Checks whether [targetId] is present in [scope] for the given context. Force, ancestor, self and
     * parent scopes have dedicated checks; otherwise falls back to counting selections in the scope.
     */
    private fun checkInstanceOf(targetId: String, scope: String, context: Any): Boolean {
        // Only a match returns here; otherwise force scope falls through to counting selections at
        // the end.
        if (scope == "force") {
            when (context) {
                is CatalogueContext -> {
                    val force = context.force
                    if (force != null && force.entryId == targetId) {
                        ForcesLog.d(
                            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                                "force.entryId=${force.entryId}, result=true (CatalogueContext force type match)"
                        )
                        return true
                    }
                }
                is RosterContext -> {
                    val force = context.force
                    if (force != null && force.entryId == targetId) {
                        ForcesLog.d(
                            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                                "force.entryId=${force.entryId}, result=true (RosterContext force type match)"
                        )
                        return true
                    }
                }
                else -> {}
            }
        }
        // Ancestor scope always returns from this block and never reaches the final count.
        if (scope == "ancestor") {
            if (context is RosterContext) {
                for (ancestor in context.ancestorSelections) {
                    // Ancestors match on category entryId only, not on their own id or entryId.
                    if (ancestor.categories?.any { it.entryId == targetId } == true) {
                        ForcesLog.d(
                            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                                "result=true (ancestor selection category match)"
                        )
                        return true
                    }
                }
            }
            val force = when (context) {
                is CatalogueContext -> context.force
                is RosterContext -> context.force
                else -> null
            }
            val result = force?.entryId == targetId
            ForcesLog.d(
                "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                    "force.entryId=${force?.entryId}, result=$result (ancestor scope)"
            )
            return result
        }
        // Self scope always returns here; a catalogue context can only match through its entry's
        // category ids.
        if (scope == "self") {
            val result = when (context) {
                is CatalogueContext -> context.entryCategoryIds.contains(targetId)
                is RosterContext -> context.selfSelection?.let { selectionMatchesId(it, targetId) } ?: false
                else -> false
            }
            ForcesLog.d(
                "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                    "result=$result (self scope)"
            )
            return result
        }
        // Like force scope, parent scope falls through to counting when nothing below matches.
        if (scope == "parent") {
            // A roster selection without a parent selection sits directly under the force.
            val parentIsForce = when (context) {
                is RosterContext -> context.parentSelection == null
                is CatalogueContext -> true
                else -> false
            }
            if (parentIsForce) {
                val force = when (context) {
                    is CatalogueContext -> context.force
                    is RosterContext -> context.force
                    else -> null
                }
                if (force != null && force.entryId == targetId) {
                    ForcesLog.d(
                        "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                            "force.entryId=${force.entryId}, result=true (force-root selection: parent is the force)"
                    )
                    return true
                }
            }
            // Catalogue and linked-catalogue matches apply only to a catalogue context; a roster
            // context has no such check here.
            if (context is CatalogueContext) {
                val catalogueId = context.resources.catalogue?.id
                val forceCatalogueId = context.force?.catalogueId
                if (catalogueId == targetId || forceCatalogueId == targetId) {
                    ForcesLog.d(
                        "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                            "catalogueId=$catalogueId, forceCatalogueId=$forceCatalogueId, " +
                            "result=true (parent catalogue match)"
                    )
                    return true
                }
                if (context.resources.linked.any { it.id == targetId }) {
                    ForcesLog.d(
                        "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                            "result=true (parent linked catalogue match)"
                    )
                    return true
                }
            }
        }
        // Reached for force and parent scopes without a match, and for every other scope.
        val count = countSelectionsInScope(scope, targetId, context)
        val result = count > 0
        ForcesLog.d(
            "    [ModifierEvaluator] checkInstanceOf: targetId=$targetId, scope=$scope, " +
                "count=$count, result=$result"
        )
        return result
    }

    /**
     * Resolve a characteristic value for a profile by applying modifiers in this order:
     *
     * 1. Base characteristic value from the profile (empty for "annotation")
     * 2. Modifiers directly on the profile
     * 3. Modifier groups on the profile
     * 4. Entry-scoped modifiers on the entry and every descendant selection
     * 5. Force-scoped modifiers (only when [force] is provided)
     * 6. Upgrade-ancestor-scoped modifiers
     * 7. Parent-scoped modifiers
     * 8. Model-ancestor-scoped modifiers
     * 9. Model-or-unit-ancestor-scoped modifiers
     * 10. Self/descendant modifiers and their modifier groups
     * 11. Leader attachment: if [rosterContext] is provided, apply modifiers contributed by
     *     leader selections attached to [rootSelection]
     *
     * Returns "" when no matching profile or characteristic is found. Modifiers whose
     * conditions don't currently hold are filtered out by [shouldApplyModifier].
     */
    fun resolveProfileCharacteristic(
        rootSelection: SelectionVO,
        profileTypeName: String,
        characteristicTypeId: String,
        resources: RosterEditingResources,
        rosterContext: RosterVO? = null,
        force: ForceVO? = null,
        targetSelection: SelectionVO? = null,
        targetProfile: ProfileVO? = null
    ): String {
        val target = targetSelection ?: rootSelection
        // An explicit targetProfile skips the lookup by type name; with neither, the result is "".
        val baseProfile = targetProfile
            ?: target.profiles?.firstOrNull { it.typeName == profileTypeName }
            ?: return ""
        // An annotation starts from "" so modifiers build it up; a missing characteristic ends
        // with "" instead.
        val baseValue = if (characteristicTypeId == "annotation") {
            ""
        } else {
            baseProfile.characteristicList
                .firstOrNull { it.typeId == characteristicTypeId }
                ?.value() ?: return ""
        }

        // Identity comparison, so the chain is empty only when target is the very same object as
        // rootSelection.
        val ancestorChain = if (target !== rootSelection) {
            findAncestorChain(rootSelection, target)
        } else {
            emptyList()
        }

        // When no roster is given, a newly constructed RosterVO is used so conditions still have a
        // roster to inspect.
        val context = RosterContext(
            rosterContext ?: RosterVO(),
            force,
            rootSelection,
            resources,
            ancestorChain
        )

        // Each step below passes the running value to the next modifier, so reordering the steps
        // can change the final value.
        var current = baseValue

        // Profile-level modifiers and modifier groups, evaluated with the target selection as parent.
        val profileContext = context.copy(parentSelection = target)
        // No affects check here because these modifiers belong to the profile itself.
        baseProfile.modifiers?.forEach { modifier ->
            if (modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, profileContext)
            ) {
                current = applyModifierToValue(modifier, current, profileContext)
            }
        }
        baseProfile.modifierGroups?.forEach { group ->
            if (shouldApplyModifierGroup(group, profileContext)) {
                group.modifiers?.forEach { modifier ->
                    if (modifier.field == characteristicTypeId &&
                        shouldApplyModifier(modifier, profileContext)
                    ) {
                        current = applyModifierToValue(modifier, current, profileContext)
                    }
                }
            }
        }

        // Entry-scoped modifiers from the root and every descendant.
        forEachDescendantEntryModifier(rootSelection, resources) { _, modifier ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context)
            ) {
                current = applyModifierToValue(modifier, current, context)
            }
        }

        // Force-scoped modifiers.
        if (force != null) {
            // The map is already keyed by field, so no separate field comparison is needed.
            forceScopeModifiersByField(force, resources)[characteristicTypeId]?.forEach { modifier ->
                if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                    shouldApplyModifier(modifier, context)
                ) {
                    current = applyModifierToValue(modifier, current, context)
                }
            }
        }

        // Modifiers driven by an upgrade ancestor.
        forEachDescendantEntryModifierWithUpgradeAncestor(rootSelection, resources) { source, modifier, _ ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context.copy(selfSelection = source))
            ) {
                // The apply step uses the same source-based context as the condition, so any value
                // derived from the context agrees with the check.
                current = applyModifierToValue(modifier, current, context.copy(selfSelection = source))
            }
        }

        // Modifiers driven by a parent selection.
        forEachDescendantEntryModifierWithParent(rootSelection, resources) { source, modifier, parent ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target, true) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context.copy(selfSelection = source, parentSelection = parent))
            ) {
                // Both self and parent are swapped in, so conditions judge the source in its own
                // position, not the root's.
                current = applyModifierToValue(modifier, current, context.copy(selfSelection = source, parentSelection = parent))
            }
        }

        // Modifiers driven by a Model ancestor.
        forEachDescendantEntryModifierWithModelAncestor(rootSelection, resources) { _, modifier, _ ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context)
            ) {
                current = applyModifierToValue(modifier, current, context)
            }
        }

        // Modifiers driven by a Model-or-Unit ancestor.
        forEachDescendantEntryModifierWithModelOrUnitAncestor(rootSelection, resources) { _, modifier, _ ->
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, context)
            ) {
                current = applyModifierToValue(modifier, current, context)
            }
        }

        // Self/descendant modifiers and their modifier groups.
        forEachSelfAndDescendantEntryModifier(rootSelection, resources) { source, modifier, parentGroup ->
            val sourceContext = RosterContext(
                rosterContext ?: RosterVO(),
                force,
                source,
                resources,
                if (source !== rootSelection) findAncestorChain(rootSelection, source) else emptyList()
            )
            // Modifiers outside a group arrive with a null parentGroup and skip the group check;
            // grouped ones need both the group and the modifier to hold.
            if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                modifier.field == characteristicTypeId &&
                shouldApplyModifier(modifier, sourceContext) &&
                (parentGroup == null || shouldApplyModifierGroup(parentGroup, sourceContext))
            ) {
                current = applyModifierToValue(modifier, current, sourceContext)
            }
        }

        // Leader attachments: apply modifiers contributed by every leader attached to this unit.
        if (rosterContext != null) {
            // Leaders are only found through a roster, so without rosterContext no leader
            // modifiers apply.
            leadersOf(rootSelection, rosterContext).forEach { leader ->
                forEachSelfAndDescendantEntryModifier(leader, resources) { source, modifier, _ ->
                    val leaderContext = RosterContext(
                        rosterContext,
                        force,
                        source,
                        resources,
                        if (source !== leader) findAncestorChain(leader, source) else emptyList()
                    )
                    if (affectsTargetsProfile(modifier.affects, profileTypeName, target) &&
                        modifier.field == characteristicTypeId &&
                        shouldApplyModifier(modifier, leaderContext)
                    ) {
                        current = applyModifierToValue(modifier, current, leaderContext)
                    }
                }
            }
        }

        // Still "" for an annotation that no modifier touched.
        return current
    }

}
