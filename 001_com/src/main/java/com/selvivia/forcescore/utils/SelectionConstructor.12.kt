package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.InfoVisibility
import com.selvivia.forcescore.modifiers.ModifierEvaluator

object SelectionConstructor {

    /** Filters and resolves the rules against a minimal force/roster built around the
     *  just-constructed selection. When the resources aren't a [RosterEditingResources],
     *  every rule is returned unresolved. */
    private fun visibleRulesAtConstruction(
        sources: List<InfoVisibility.SourcedRule>,
        selection: SelectionVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        resources: RosterEditingResourcesInterface
    ): List<RuleVO> {
        val concrete = resources as? RosterEditingResources
            ?: return sources.map { it.rule }
        val ctxForce = ForceVO().apply {
            // Without a force entry, the context force gets an empty entry id.
            entryId = forceEntry?.id ?: ""
            // A new list is built so forceSelections itself is not changed. The constructed
            // selection goes last, after the existing force selections.
            selections = ArrayList(forceSelections ?: emptyList<SelectionVO>()).apply { add(selection) }
        }
        val ctxRoster = RosterVO().apply { forces = arrayListOf(ctxForce) }
        val evalContext = InfoVisibility.contextFor(
            selection, emptyList(), ctxForce, ctxRoster, concrete
        )
        val evaluator = ModifierEvaluator()
        return sources
            .filterNot { InfoVisibility.isHidden(it, evalContext, evaluator) }
            .map { InfoVisibility.resolvedRule(it, evalContext, evaluator) }
    }

    /** A default candidate is eligible unless it is hidden, its tightest non-negative
     *  `max selections` constraint is 0, or that bound is 1 while the group needs more
     *  than one selection. */
    private fun resolvedDefaultIdEligible(
        groupMin: Int,
        id: String,
        name: String,
        hidden: String?,
        constraints: List<ConstraintVO>
    ): Pair<String, String>? {
        if (hidden == "true") return null
        val groupMaxSelections = constraints
            .filter { it.type == "max" && it.field == "selections" }
            .mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            .filter { it >= 0 }
            .minOrNull()
        if (groupMaxSelections == 0) return null
        // For example, groupMin 2 with a max of 1 excludes the candidate, since it alone can't
        // fill the group.
        if (groupMaxSelections == 1 && groupMin > 1) return null
        return id to name
    }

    /** The costs of the link (or, without link costs, the entry) with [id] count when any
     *  of them is non-zero; otherwise the link target's shared entry costs are used.
     *  Negative values count as 0. */
    private fun resolvedDefaultIdCostOf(
        links: List<EntryLinkVO>,
        entries: List<SelectionEntryVO>,
        sharedSelectionEntries: Map<String, SelectionEntryVO>?,
        id: String
    ): Double {
        val link = links.firstOrNull { it.id == id }
        val linkCosts = link?.costs ?: entries.firstOrNull { it.id == id }?.costs
        val targetCosts = link?.let { sharedSelectionEntries?.get(it.targetId)?.costs }
        val productCosts = linkCosts
            ?.takeIf { tokens -> tokens.any { (it.value.toDoubleOrNull() ?: 0.0) != 0.0 } }
            ?: targetCosts
        return productCosts.orEmpty()
            .sumOf { (it.value.toDoubleOrNull() ?: 0.0).coerceAtLeast(0.0) }
    }

    /**
     * The largest value among the group's constraints that [shouldAutoAdd] accepts,
     * or 0 when there is none.
     */
    private fun mandatoryMembersMinOwnMin(
        group: SelectionEntryGroupVO,
        constraints: List<ConstraintVO>
    ): Int = constraints
        .filter { shouldAutoAdd(it, group.id) }
        .mapNotNull { it.value.toDoubleOrNull()?.toInt() }
        .maxOrNull() ?: 0

    /**
     * The group's own minimum or the not-hidden default amount, whichever is larger.
     */
    private fun mandatoryMembersMinCovered(
        group: SelectionEntryGroupVO,
        constraints: List<ConstraintVO>,
        defaultValue: String?,
        hidden: String?
    ): Int {
        // A hidden default contributes 0. "2.0" gives 2, and an absent or unparseable default also
        // gives 0.
        val defaultLinkMin = if (hidden == "true") 0 else defaultValue?.toDoubleOrNull()?.toInt() ?: 0
        return maxOf(mandatoryMembersMinOwnMin(group, constraints), defaultLinkMin)
    }

    /**
     * The non-negative values of the group's `selections` constraints of the given
     * [type], or null when the group has no constraints.
     */
    private fun soleAbsorbingModelBound(
        groupConstraints: List<ConstraintVO>?,
        type: String
    ): List<Int>? =
        groupConstraints
            ?.filter { it.type == type && it.field == "selections" }
            ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            ?.filter { it >= 0 }

    /**
     * Whether the modifier has any conditions, condition groups or local condition groups.
     */
    private fun resolveEffectiveConstraintValueIsGated(m: ModifierVO): Boolean =
        !m.conditions.isNullOrEmpty() ||
            !m.conditionGroups.isNullOrEmpty() ||
            !m.localConditionGroups.isNullOrEmpty()

    /**
     * Whether the modifier has no repeats; with [contextGatedOnly] it must also be gated.
     */
    private fun resolveEffectiveConstraintValueIsUnconditionalScalable(
        contextGatedOnly: Boolean,
        m: ModifierVO
    ): Boolean =
        m.repeats.isNullOrEmpty() &&
            (!contextGatedOnly || resolveEffectiveConstraintValueIsGated(m))

    /** A condition is entry-scoped when its scope is set and isn't one of the construction keyword scopes. */
    private fun isEntryScopedCondition(c: ConditionVO): Boolean =
        c.scope.isNotBlank() && c.scope !in constructionKeywordScopes

    /** Whole-tree walk: true if any condition at any depth is entry-scoped. */
    private fun hasEntryScopedCondition(g: ConditionGroupVO): Boolean =
        g.conditions.orEmpty().any { isEntryScopedCondition(it) } ||
            g.conditionGroups.orEmpty().any { hasEntryScopedCondition(it) }

}
