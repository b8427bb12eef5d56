package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.LocalConditionGroupVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.RepeatVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.modifiers.LocalConditionGroupSelections
import kotlin.math.ceil
import kotlin.math.floor

object UnitCostModifierEvaluator {

    /**
     * Walks all children of a SelectionVO tree recursively. For each child selection
     * whose SelectionEntryVO (looked up by entryId in resources) or entry link carries
     * cost modifiers, evaluateCosts() is called and the child's costs are updated in place.
     */
    fun repriceNested(
        parent: SelectionVO,
        siblingSelections: List<SelectionVO>,
        rootSelectionEntryLinks: Map<String, EntryLinkVO>,
        primaryCatalogueId: String?,
        forceEntryId: String?,
        resources: RosterEditingResourcesInterface,
        unit: SelectionVO = parent
    ) {
        // Cost type ids come from the game system. With no cost types, no child is ever repriced.
        val costTypeIds = costTypeNames(resources).keys
        for (child in parent.selections ?: return) {
            // Find the SelectionEntryVO for the child
            val childParts = child.entryId.split("::")
            var childEntry = resources.sharedSelectionEntries[childParts.last()]
            var childEntryLink: EntryLinkVO? = null
            // The segment before the last one may name the entry link pointing at the entry
            if (childParts.size >= 2) {
                val linkId = childParts[childParts.size - 2]
                val link = resources.entryLinksById[linkId]
                // A link is used only when it targets the entry actually resolved from the last
                // segment.
                if (link != null && link.targetId == childEntry?.id) {
                    childEntryLink = link
                }
            }
            // Children whose entry is not found are not repriced, but their own children still
            // are.
            if (childEntry != null) {
                // Only call evaluateCosts if entry or link has cost modifiers
                if (
                    hasCostModifier(
                        costTypeIds,
                        childEntry.modifiers,
                        childEntry.modifierGroups
                    ) ||
                    hasCostModifier(
                        costTypeIds,
                        childEntryLink?.modifiers,
                        childEntryLink?.modifierGroups
                    )
                ) {
                    val newCosts = evaluateCosts(
                        child,
                        childEntry,
                        rootSelectionEntryLinks,
                        siblingSelections,
                        primaryCatalogueId,
                        forceEntryId,
                        resources,
                        childEntryLink,
                        false,
                        unit
                    )
                    if (newCosts != null) {
                        child.costs = newCosts
                    }
                }
            }
            // Recurse into child's children
            repriceNested(
                child,
                siblingSelections,
                rootSelectionEntryLinks,
                primaryCatalogueId,
                forceEntryId,
                resources,
                unit
            )
        }
    }

    private fun hasCostModifier(
        costTypeIds: Set<String>,
        modifiers: List<ModifierVO>?,
        modifierGroups: List<ModifierGroupVO>?
    ): Boolean {
        val allModifiers = (modifiers ?: emptyList()) +
            (modifierGroups ?: emptyList()).flatMap { it.modifiers ?: emptyList() }
        return allModifiers.any { it.field in costTypeIds }
    }

    /**
     * Reprices the costs of every top-level selection, then, when resources are
     * available, the nested children of each of them.
     */
    fun repriceAll(
        siblingSelections: List<SelectionVO>,
        rootSelectionEntryLinks: Map<String, EntryLinkVO>,
        primaryCatalogueId: String? = null,
        forceEntryId: String? = null,
        resources: RosterEditingResourcesInterface? = null,
        resolveUnitEntry: (SelectionVO) -> SelectionEntryVO?
    ) {
        for (selection in siblingSelections) {
            // Selections without a resolvable entry skip top-level repricing, but the nested pass
            // below still visits them.
            val unitEntry = resolveUnitEntry(selection) ?: continue
            val newCosts = evaluateCosts(
                selection,
                unitEntry,
                rootSelectionEntryLinks,
                siblingSelections,
                primaryCatalogueId,
                forceEntryId,
                resources
            )
            if (newCosts != null) {
                selection.costs = newCosts
            }
        }
        // Nested repricing needs resources for entry lookup, so without them only top-level costs
        // change.
        if (resources != null) {
            for (selection in siblingSelections) {
                repriceNested(
                    selection,
                    siblingSelections,
                    rootSelectionEntryLinks,
                    primaryCatalogueId,
                    forceEntryId,
                    resources
                )
            }
        }
    }

    private data class CostEvalContext(
        val selection: SelectionVO,
        val siblingSelections: List<SelectionVO>?,
        val primaryCatalogueId: String?,
        val forceEntryId: String?,
        val resources: RosterEditingResourcesInterface? = null,
        val unit: SelectionVO? = null
    ) {
        // Cache of selection-entry group id families, filled lazily by groupFamily()
        val groupFamilies = mutableMapOf<String, Set<String>>()
    }

    fun evaluateCosts(
        selection: SelectionVO,
        unitEntry: SelectionEntryVO,
        rootSelectionEntryLinks: Map<String, EntryLinkVO>,
        siblingSelections: List<SelectionVO>? = null,
        primaryCatalogueId: String? = null,
        forceEntryId: String? = null,
        resources: RosterEditingResourcesInterface? = null,
        entryLink: EntryLinkVO? = null,
        isRoot: Boolean = true,
        unit: SelectionVO? = null
    ): ArrayList<CostVO>? {
        // A fresh context per call means the group-family cache lives only for this evaluation.
        val ctx = CostEvalContext(selection, siblingSelections, primaryCatalogueId, forceEntryId, resources, unit)
        ForcesLog.d("[CostEval] evaluateCosts ENTER unit='${selection.name}' entryId=${selection.entryId} siblings=${siblingSelections?.size ?: "null"} primaryCatalogueId=${primaryCatalogueId ?: "null"} forceEntryId=${forceEntryId ?: "null"}")

        // Without an explicit entry link, a root entry looks up its link by the last
        // segment of its entryId or by the entry id; non-root entries use none.
        val unitEntryId = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        var externalEntryLink: EntryLinkVO? = null
        if (entryLink != null) {
            externalEntryLink = entryLink
        } else if (isRoot) {
            // When several links target the entry, the first in the map's iteration order wins.
            externalEntryLink = rootSelectionEntryLinks.values.firstOrNull {
                it.targetId == unitEntryId || it.targetId == unitEntry.id
            }
        }

        // Collect modifiers from both unitEntry and externalEntryLink; modifiers of
        // modifier groups whose gates are met are appended after them.
        val allModifiers = ArrayList<ModifierVO>()
        val costModifiersFromModifierGroup = ArrayList<ModifierVO>()

        // Entry-level modifiers
        unitEntry.modifiers?.let { allModifiers.addAll(it) }
        collectGroupModifiers(unitEntry.modifierGroups, ctx, costModifiersFromModifierGroup)

        // Link-level modifiers and modifier groups
        externalEntryLink?.modifiers?.let { allModifiers.addAll(it) }
        collectGroupModifiers(externalEntryLink?.modifierGroups, ctx, costModifiersFromModifierGroup)

        // Group modifiers go after the entry and link modifiers, so within a field they run last.
        // A group "set" therefore overrides earlier increments.
        allModifiers.addAll(costModifiersFromModifierGroup)

        // Get cost types to identify cost-related modifiers
        val costTypeNames = costTypeNames(resources)

        // Get current costs
        val currentCosts = selection.costs ?: if (costTypeNames.isEmpty()) return null else emptyList()

        // Only process modifiers that are cost-related
        val costTypeIdsFromCosts = currentCosts.map { it.typeId }.toSet()
        val costTypeIdsFromModifiers = allModifiers.map { it.field }.filter {
            costTypeNames.containsKey(it)
        }.toSet()
        val allCostTypeIds = costTypeIdsFromCosts + costTypeIdsFromModifiers

        // Quantity multiplier to apply to costs (at least 1)
        val quantity = selection.number.trim().toDoubleOrNull()?.coerceAtLeast(1.0) ?: 1.0

        val updatedCostModifiers = LinkedHashMap<String, String>()

        // Only modifiers gated by conditions, repeats or a modifier group are evaluated here
        val costModifiers = allModifiers.filter { mod ->
            val unconditional = mod.conditions == null &&
                mod.conditionGroups == null &&
                mod.localConditionGroups == null &&
                !costModifiersFromModifierGroup.contains(mod)
            // An unconditional modifier without repeats is dropped. Its cost type then takes the
            // base cost times quantity path instead.
            val gated = !(unconditional && mod.repeats.isNullOrEmpty())
            val fieldIsCost = allCostTypeIds.contains(mod.field)
            val typeIsCostMod = mod.type in setOf("set", "multiply", "increment", "decrement", "divide")
            fieldIsCost && typeIsCostMod && gated
        }

        // Group modifiers by field (cost type id)
        val costModifiersByField = costModifiers.groupBy { it.field }

        // Cost types without gated modifiers are scaled from their base cost (prefer link, fallback entry)
        currentCosts.forEach { cost ->
            if (!costModifiersByField.containsKey(cost.typeId)) {
                val base = (externalEntryLink?.costs?.find { it.typeId == cost.typeId }
                    ?: unitEntry.costs?.find { it.typeId == cost.typeId })?.value?.trim()?.toDoubleOrNull()
                if (base != null && base != 0.0) {
                    updatedCostModifiers[cost.typeId] = formatCostValue(base * quantity)
                }
            }
        }

        costModifiersByField.forEach { (field, fieldModifiers) ->

            // field is costTypeId
            ForcesLog.d("DEBUG UnitCostModifierEvaluator: Evaluating ${fieldModifiers.size} modifier(s) for field=$field")
            // Base cost type value for calculations (prefer link, fallback entry)
            val baseCostType =
                (externalEntryLink?.costs?.find { it.typeId == field } ?: unitEntry.costs?.find { it.typeId == field })
            // Modifiers start from the entry or link base cost, never from the selection's current
            // costs, so repricing twice gives the same result.
            var runningValue: Double? = baseCostType?.value?.toDoubleOrNull()
            // Track whether any modifier for this field actually matched its conditions
            var anyConditionsMet = false
            for (mod in fieldModifiers) {
                val shouldApply = modifierMatches(mod, ctx)
                ForcesLog.d("  Modifier value=${mod.value}, type=${mod.type}, conditionsMet=$shouldApply")

                if (shouldApply) {
                    anyConditionsMet = true
                    // Repeating modifiers apply increments/decrements once per triggered repeat
                    val repeatCount: Double =
                        mod.repeats?.takeIf { it.isNotEmpty() }?.let { repeatTimes(it, ctx) } ?: 1.0

                    when (mod.type) {
                        "set" -> runningValue = mod.value.toDoubleOrNull()
                        "decrement" -> runningValue = (runningValue ?: 0.0) -
                            ((mod.value.toDoubleOrNull() ?: 0.0) * repeatCount)

                        "increment" -> runningValue = (runningValue ?: 0.0) +
                            ((mod.value.toDoubleOrNull() ?: 0.0) * repeatCount)

                        "multiply" -> {
                            // multiply relative to base cost
                            val base = baseCostType?.value?.toDoubleOrNull() ?: 0.0
                            val mult = mod.value.toDoubleOrNull() ?: 1.0
                            // The result is based on the base cost and discards earlier steps. For
                            // example, base 10, then increment 5, then multiply 2 gives 20, not
                            // 30.
                            runningValue = base * mult
                        }

                        "divide" -> {
                            val divisor = mod.value.toDoubleOrNull() ?: 0.0
                            if (divisor != 0.0) {
                                runningValue = (runningValue ?: 0.0) / divisor
                            }
                        }

                        else -> { /* no-op */ }
                    }
                }
            }

            // Emit the resolved cost only when a modifier matched; otherwise fall back to
            // the base cost at the quantity, or to zero for a cost type the selection has.
            if (anyConditionsMet && runningValue != null) {
                // Quantity is applied once, after all modifiers. For example, base 10 plus
                // increment 5 triggered twice gives 20, and quantity 3 makes it 60.
                val value = runningValue * quantity
                val formatted = formatCostValue(value)
                ForcesLog.d("  Will apply resolved cost: -> $formatted")
                updatedCostModifiers[field] = formatted
            } else if (baseCostType != null) {
                // "No modifier applies" → costs default back to base, scaled by quantity.
                val baseValue = baseCostType.value.trim().toDoubleOrNull()
                val formatted = baseValue?.times(quantity)?.let { formatCostValue(it) }
                    ?: baseCostType.value
                ForcesLog.d("  Will revert to base cost: -> $formatted")
                updatedCostModifiers[field] = formatted
            } else if (currentCosts.any { it.typeId == field }) {
                // The field has no base cost and no modifier matched, but the selection already
                // lists this cost type, so it is reset to zero.
                updatedCostModifiers[field] = "0"
            }
        }

        // Null means "leave costs unchanged"; callers only assign a non-null result.
        if (updatedCostModifiers.isEmpty()) return null

        val updatedCosts = ArrayList<CostVO>()

        // Existing cost entries keep their order. Types that are new here are appended in the
        // order they were first recorded.
        currentCosts.forEach { costEntry ->
            val newCost = CostVO()
            newCost.name = costEntry.name
            newCost.typeId = costEntry.typeId
            newCost.value = updatedCostModifiers[costEntry.typeId] ?: costEntry.value
            updatedCosts.add(newCost)
        }

        // If there were non-zero updates for costs NOT present in currentCosts, create new entries
        for ((typeId, value) in updatedCostModifiers) {
            if (currentCosts.none { it.typeId == typeId }) {
                // A cost type the selection lacked is only added when its value is non-zero.
                if ((value.toDoubleOrNull() ?: 0.0) == 0.0) continue
                val newCost = CostVO()
                newCost.name = costTypeNames[typeId] ?: typeId
                newCost.typeId = typeId
                newCost.value = value
                updatedCosts.add(newCost)
            }
        }

        ForcesLog.d("  Updated costs list with ${updatedCostModifiers.size} changes")

        return updatedCosts
    }

    private fun costTypeNames(resources: RosterEditingResourcesInterface?): Map<String, String> =
        resources?.gameSystem?.costTypes.orEmpty().associate { it.id to it.name }

    /** Whole values are written without a decimal part. */
    internal fun formatCostValue(value: Double): String =
        if (value == value.toInt().toDouble()) value.toInt().toString() else value.toString()

    private fun collectGroupModifiers(
        modifierGroups: List<ModifierGroupVO>?,
        ctx: CostEvalContext,
        costModifiersFromModifierGroup: ArrayList<ModifierVO>
    ) {
        modifierGroups?.forEach { group ->
            // ModifierGroupVO itself can carry flat `conditions` / `conditionGroups`.
            // These gate every modifier inside the group.
            val groupConditionsOkay = group.conditions?.let { conds ->
                conds.all { c -> evaluateCondition(c, ctx) }
            } ?: true
            val groupOkay = groupConditionsOkay &&
                (group.conditionGroups?.all { gp -> evaluateConditionGroup(gp, ctx) } ?: true)

            // Group conditions only decide whether the group's modifiers are collected. Each
            // modifier's own conditions are still checked in modifierMatches.
            if (!groupOkay) {
                ForcesLog.d("  Skipping modifierGroup — group-level conditions not met")
                return@forEach
            }

            group.modifiers?.let { costModifiersFromModifierGroup.addAll(it) }
        }
    }

    private fun modifierMatches(modifier: ModifierVO, ctx: CostEvalContext): Boolean {
        val conditionsMet = modifier.conditions?.all { evaluateCondition(it, ctx) } ?: true
        val groupsMet = modifier.conditionGroups?.all { evaluateConditionGroup(it, ctx) } ?: true
        val localGroupsMet = modifier.localConditionGroups?.all { evaluateLocalConditionGroup(it, ctx) } ?: true
        return conditionsMet && groupsMet && localGroupsMet
    }

    private fun evaluateConditionGroup(group: ConditionGroupVO, ctx: CostEvalContext): Boolean {
        val results = ArrayList<Boolean>()

        group.conditions?.forEach {
            results.add(evaluateCondition(it, ctx))
        }
        group.conditionGroups?.forEach {
            results.add(evaluateConditionGroup(it, ctx))
        }
        group.localConditionGroups?.forEach {
            results.add(evaluateLocalConditionGroup(it, ctx))
        }

        // An empty group counts as met.
        if (results.isEmpty()) return true

        // Any type other than "or", including an empty one, is treated as "and".
        val met = if (group.type == "or") results.any { it } else results.all { it }
        ForcesLog.d("  conditionGroup type=${group.type.ifEmpty { "and" }} -> $met")
        return met
    }

    private fun evaluateLocalConditionGroup(group: LocalConditionGroupVO, ctx: CostEvalContext): Boolean {
        // The only supported scope is "parent": count the siblings that satisfy every
        // condition of the group (a "before" condition limits them to those listed
        // before the current selection). `type` determines the comparison against `value`.
        val siblings = ctx.unit?.let { siblingsOf(it, ctx.selection.id) } ?: ctx.siblingSelections
        // Other scopes, or a missing sibling list, make the group unmet.
        if (group.scope != "parent" || siblings == null) {
            ForcesLog.d("[CostEval]   localConditionGroup UNMET: scope='${group.scope}' (only 'parent' supported), siblings=${siblings?.size ?: "null"}")
            return false
        }
        val selfIndex = siblings.indexOfFirst { it.id == ctx.selection.id }
        if (selfIndex < 0) {
            ForcesLog.d("[CostEval]   localConditionGroup UNMET: selection id=${ctx.selection.id} not found among ${siblings.size} siblings [${siblings.joinToString { it.id }}]")
            return false
        }
        val conditions = group.conditions ?: emptyList()
        // Every sibling matching all conditions is counted, including the selection itself when
        // there is no "before" condition. With no conditions at all, every sibling counts.
        val matchingPredecessors = siblings.withIndex().count { (index, candidate) ->
            conditions.all { c -> matchesLocalCandidate(c, candidate, index, selfIndex) }
        }
        // "2.0" gives 2, and a non-numeric value gives 0.
        val expected = group.value.toDoubleOrNull()?.toInt() ?: 0
        val met = compareCount(group.type, matchingPredecessors, expected)
        ForcesLog.d("[CostEval]   localConditionGroup type=${group.type} threshold=$expected selfIndex=$selfIndex of ${siblings.size} siblings, matchingPredecessors=$matchingPredecessors -> $met")
        return met
    }

    // The child list within root's tree that holds the selection with the given id, if any.
    private fun siblingsOf(root: SelectionVO, id: String): List<SelectionVO>? {
        val children = root.selections ?: return null
        if (children.any { it.id == id }) return children
        return children.firstNotNullOfOrNull { siblingsOf(it, id) }
    }

    private fun matchesLocalCandidate(
        condition: ConditionVO,
        candidate: SelectionVO,
        candidateIndex: Int,
        selfIndex: Int
    ): Boolean =
        when (condition.type) {
            "before" -> candidateIndex < selfIndex
            "instanceOf" -> LocalConditionGroupSelections.selectionMatchesId(candidate, condition.childId)
            else -> false
        }

    /**
     * instanceOf and notInstanceOf ignore the target and only test for zero or any matches.
     * Unknown types are never met.
     */
    private fun compareCount(type: String, actual: Int, target: Int): Boolean =
        when (type) {
            "equalTo" -> actual == target
            "atMost" -> actual <= target
            "atLeast" -> actual >= target
            "notInstanceOf" -> actual == 0
            "instanceOf" -> actual > 0
            "greaterThan" -> actual > target
            "lessThan" -> actual < target
            else -> false
        }

    private fun evaluateCondition(condition: ConditionVO, ctx: CostEvalContext): Boolean {
        if (condition.scope == "primary-catalogue") {
            val result = ConditionEvaluator.evaluateCondition(
                condition,
                null,
                catalogueId = ctx.primaryCatalogueId
            )
            ForcesLog.d("  Condition: scope=primary-catalogue, type=${condition.type}, childId=${condition.childId}, primaryCatalogueId=${ctx.primaryCatalogueId}, result=$result")
            return result
        }
        // A force-scoped instance check against the current force entry resolves directly
        if (condition.scope == "force" && (condition.type == "instanceOf" || condition.type == "notInstanceOf")) {
            val forceEntryId = ctx.forceEntryId
            // Only a match against the current force entry short-circuits. Any other force
            // instance check falls through to the selections test below.
            if (forceEntryId != null && condition.childId == forceEntryId) {
                val result = condition.type == "instanceOf"
                ForcesLog.d("  Condition: scope=force, type=${condition.type}, childId=${condition.childId} == forceEntryId -> $result")
                return result
            }
        }
        if (condition.field == "selections") {
            val childId = condition.childId
            val count = countSelections(condition.scope, childId, ctx)
            val targetValue = condition.value.toDoubleOrNull()?.toInt() ?: 0
            val result = compareCount(condition.type, count, targetValue)
            ForcesLog.d("  Condition: field=${condition.field}, childId=$childId, type=${condition.type}, value=$targetValue, actual=$count, result=$result")
            return result
        }
        // Conditions on fields other than "selections" are never met here.
        return false
    }

    // Counts the selections matching childId below the roots chosen by scope:
    // the siblings for roster/force, the unit for unit/root-entry, else the selection.
    private fun countSelections(scope: String, childId: String, ctx: CostEvalContext): Int {
        val rosterScoped = scope == "roster" || scope == "force"
        // Roster or force scope without siblings, and unit or root-entry scope without a unit,
        // fall back to the selection itself.
        val searchRoots = if (rosterScoped && ctx.siblingSelections != null) {
            ctx.siblingSelections
        } else if ((scope == "unit" || scope == "root-entry") && ctx.unit != null) {
            listOf(ctx.unit)
        } else {
            listOf(ctx.selection)
        }
        // "model" counts only descendants typed "model", weighted by number. The roots themselves
        // are not counted.
        return if (childId == "model") {
            searchRoots.sumOf { countModelSelections(it) }
        } else {
            val groupFamily = groupFamily(childId, ctx)
            searchRoots.sumOf { root ->
                val rootMatches = root.entryId.contains(childId) || root.id == childId
                (if (rootMatches) root.number.toIntOrNull() ?: 1 else 0) +
                    countSelectionsById(root, childId, groupFamily)
            }
        }
    }

    // Number of times the repeats trigger: count / value (rounded up or down), times repeats
    private fun repeatTimes(repeats: List<RepeatVO>, ctx: CostEvalContext): Double =
        repeats.sumOf { repeat ->
            val count = countSelections(repeat.scope, repeat.childId, ctx).toDouble()
            // A zero or non-numeric value counts as 1. For example, count 5 with value 2 triggers
            // 2 times, or 3 with roundUp. With repeats "2" that becomes 4 or 6.
            val per = repeat.value.toDoubleOrNull()?.takeIf { it != 0.0 } ?: 1.0
            val triggered = if (repeat.roundUp == "true") ceil(count / per) else floor(count / per)
            triggered * (repeat.repeats.toDoubleOrNull() ?: 1.0)
        }

    // The id itself plus the ids of every selection-entry group reachable from the
    // shared group with that id (child groups, entry links and their target groups).
    private fun groupFamily(entryGroupId: String, ctx: CostEvalContext): Set<String> {
        // Without resources the family is just the id and is not cached.
        val resources = ctx.resources ?: return setOf(entryGroupId)
        ctx.groupFamilies[entryGroupId]?.let { return it }
        val family = mutableSetOf(entryGroupId)
        resources.sharedSelectionEntryGroups[entryGroupId]?.let { visitFamily(family, resources, it) }
        ctx.groupFamilies[entryGroupId] = family
        return family
    }

    private fun countModelSelections(selection: SelectionVO): Int {
        var count = 0
        selection.selections?.forEach { sub ->
            if (sub.type == "model") {
                count += sub.number.toIntOrNull() ?: 1
            }
            count += countModelSelections(sub)
        }
        ForcesLog.d("  countModelSelections: $count")
        return count
    }

    // Counts nested selections (by their number) that match by entryId / id or that sit
    // in any group of the given group family.
    private fun countSelectionsById(selection: SelectionVO, entryId: String, groupFamily: Set<String> = setOf(entryId)): Int {
        var count = 0
        selection.selections?.forEach { sub ->
            val matchesId = sub.entryId.contains(entryId) || sub.id == entryId
            // A selection also matches when any of its entry group segments belongs to the family,
            // so picks made through a linked or nested group count too.
            val matchesGroup = sub.entryGroupIdSegments().any { it in groupFamily }
            if (matchesId || matchesGroup) {
                count += sub.number.toIntOrNull() ?: 1
            }
            count += countSelectionsById(sub, entryId, groupFamily)
        }

        ForcesLog.d("  countSelectionsById($entryId): $count")
        return count
    }

    // Adds child groups and linked shared groups (with the link ids) to the family,
    // recursing only into groups not visited before.
    private fun visitFamily(
        family: MutableSet<String>,
        resources: RosterEditingResourcesInterface,
        group: SelectionEntryGroupVO,
    ) {
        // add returns false for ids already present, so shared or cyclic group graphs are visited
        // once and recursion ends.
        group.selectionEntryGroups?.forEach { child ->
            if (family.add(child.id)) visitFamily(family, resources, child)
        }
        group.entryLinks?.forEach { link ->
            val target = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
            // The link id joins the family even when its target group was already visited.
            family.add(link.id)
            if (family.add(target.id)) visitFamily(family, resources, target)
        }
    }

}
