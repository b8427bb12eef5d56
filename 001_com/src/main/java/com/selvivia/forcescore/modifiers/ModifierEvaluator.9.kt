package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Evaluates characteristic modifiers against a target selection. Each apply method returns
 * `current` unchanged when any check fails, so callers can fold a list of modifiers through them
 * one after another.
 */
class ModifierEvaluator {

    /**
     * Applies a "root-entry" scoped characteristic modifier to the current value.
     * Returns the value unchanged when the modifier does not apply.
     */
    private fun applyRootEntryModifier(
        characteristicTypeId: String,
        profileTypeName: String,
        target: SelectionVO,
        context: RosterContext,
        current: String,
        modifier: ModifierVO
    ): String {
        // Checks run from string comparisons through tree membership to condition evaluation. The
        // first one that fails returns the input value untouched.
        if (modifier.scope != "root-entry") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        // Conditions here use the caller's context as given. Host and association modifiers build
        // their own context instead.
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies an "upgrade" scoped characteristic modifier when the target lies
     * under the given upgrade ancestor.
     */
    private fun applyUpgradeModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        upgradeAncestor: SelectionVO?
    ): String {
        if (modifier.scope != "upgrade") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        // A missing ancestor means the scope cannot be resolved, so the modifier is skipped rather
        // than treated as global.
        if (upgradeAncestor == null) {
            return current
        }
        // The same subtree test serves the "upgrade", "parent", "model" and "model-or-unit"
        // scopes; only the ancestor passed in differs.
        if (!isTargetInUpgradeAncestorTree(target, upgradeAncestor)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies a "parent" scoped characteristic modifier when the target lies
     * under the given parent.
     */
    private fun applyParentModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        parent: SelectionVO?
    ): String {
        if (modifier.scope != "parent") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (parent == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, parent)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies a "model" scoped characteristic modifier when the target lies
     * under the given model ancestor.
     */
    private fun applyModelModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        modelAncestor: SelectionVO?
    ): String {
        if (modifier.scope != "model") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (modelAncestor == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, modelAncestor)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies a "model-or-unit" scoped characteristic modifier when the target
     * lies under the given ancestor.
     */
    private fun applyModelOrUnitModifier(
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        context: RosterContext,
        current: String,
        modifier: ModifierVO,
        ancestor: SelectionVO?
    ): String {
        if (modifier.scope != "model-or-unit") {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (ancestor == null) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, ancestor)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        if (!shouldApplyModifier(modifier, context)) {
            return current
        }
        return applyModifierToValue(modifier, current, context)
    }

    /**
     * Applies an unscoped (or, on the root itself, "root-entry"/"self" scoped)
     * characteristic modifier found on a host selection, evaluating its
     * conditions in a context built around that host.
     */
    private fun applyHostModifier(
        rootSelection: SelectionVO,
        characteristicTypeId: String,
        target: SelectionVO,
        profileTypeName: String,
        rosterContext: RosterVO?,
        force: ForceVO?,
        resources: RosterEditingResources?,
        current: String,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?
    ): String {
        val scope = modifier.scope
        val onRoot = host === rootSelection
        // `&&` binds tighter than `||`. A blank scope always passes. A non-blank scope passes only
        // when the host is the root itself and the scope is "root-entry" or "self".
        if (scope.isNotBlank() && (!onRoot || scope != "root-entry" && scope != "self")) {
            return current
        }
        if (modifier.affects.isBlank()) {
            return current
        }
        if (modifier.field != characteristicTypeId) {
            return current
        }
        if (!isTargetInUpgradeAncestorTree(target, host)) {
            return current
        }
        if (!affectsTargetsProfile(modifier.affects, profileTypeName, target)) {
            return current
        }
        // On the root the chain is empty. Otherwise it runs from the root down to the host, and
        // its last element, or null when empty, goes into the context next to the full chain.
        val hostAncestors = if (onRoot) emptyList() else findAncestorChain(rootSelection, host)
        // A null roster is replaced by a default `RosterVO` so the context can still be built.
        // Conditions then see that default roster.
        val roster = rosterContext ?: RosterVO()
        val hostContext = RosterContext(roster, force, hostAncestors.lastOrNull(), resources, hostAncestors, host)
        // Group conditions are checked before the modifier's own. A failing group skips the
        // modifier even if its own conditions hold.
        if (group != null && !shouldApplyModifierGroup(group, hostContext)) {
            return current
        }
        if (!shouldApplyModifier(modifier, hostContext)) {
            return current
        }
        return applyModifierToValue(modifier, current, hostContext)
    }

    /**
     * Applies a characteristic modifier that reaches the target through
     * "associations", evaluating its conditions in a context built around the host
     * below the leader.
     */
    private fun applyAssociationModifier(
        characteristicTypeId: String,
        profileTypeName: String,
        target: SelectionVO,
        leader: SelectionVO,
        rosterContext: RosterVO,
        force: ForceVO?,
        resources: RosterEditingResources?,
        current: String,
        host: SelectionVO,
        modifier: ModifierVO,
        group: ModifierGroupVO?
    ): String {
        // `contains` is a substring test, so any `affects` text mentioning "associations"
        // qualifies. There is no scope check here; everything else returns `current` as is.
        if (modifier.affects.isNotBlank() && modifier.affects.contains("associations")) {
            if (modifier.field != characteristicTypeId) {
                return current
            }
            if (!affectsTargetsProfile(modifier.affects, profileTypeName, target, true)) {
                return current
            }
            // When the host is the leader the chain is empty, so conditions are evaluated as if at
            // the top of that association.
            val hostAncestors = if (host === leader) emptyList() else findAncestorChain(leader, host)
            val hostContext =
                RosterContext(rosterContext, force, hostAncestors.lastOrNull(), resources, hostAncestors, host)
            if (group != null && !shouldApplyModifierGroup(group, hostContext)) {
                return current
            }
            if (!shouldApplyModifier(modifier, hostContext)) {
                return current
            }
            return applyModifierToValue(modifier, current, hostContext)
        }
        return current
    }

    /** Collects "force" scoped modifiers that name what they affect. */
    private fun forceScopeModifierCollector(
        collected: MutableList<ModifierVO>,
        modifier: ModifierVO
    ) {
        // Modifiers with a blank `affects` are dropped. A modifier seen twice is added twice,
        // since there is no duplicate check.
        if (modifier.scope == "force" && modifier.affects.isNotBlank()) {
            collected.add(modifier)
        }
    }
}
