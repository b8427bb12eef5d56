package com.selvivia.forcescore.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.UnitCostModifierEvaluator
import com.selvivia.forcescore.validation.ConstraintResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

@StabilityInferred(parameters = 0)
open class EditSelectionViewModel : ViewModel() {

    private var selection: SelectionVO
    private val resources: RosterEditingResources
    private val rosterContext: com.selvivia.bsparse.vo.rosters.RosterVO?
    private val constraintResolver: ConstraintResolver
    private val _unifiedState: MutableStateFlow<UnifiedSelectionState>

    /**
     * Resolve min constraint value considering modifiers.
     */
    private fun resolveMinConstraintWithModifiers(option: SelectionOption): Int? {
        // Check entryLink constraints first
        val linkMinConstraint = option.entryLink?.constraints?.find {
            // Only the first "min" constraint with scope "parent" is used. A link constraint takes
            // precedence, and the entry's constraint is never consulted when the link has one.
            it.type == "min" && it.scope == "parent"
        }
        if (linkMinConstraint != null) {
            return resolveConstraintIfModified(linkMinConstraint, option.selectionEntry, option.entryLink)
        }

        // Then check selectionEntry constraints
        val entryMinConstraint = option.selectionEntry?.constraints?.find {
            it.type == "min" && it.scope == "parent"
        }
        if (entryMinConstraint != null) {
            return resolveConstraintIfModified(entryMinConstraint, option.selectionEntry, option.entryLink)
        }

        return null
    }

    private fun resolveConstraintMax(
        constraint: ConstraintVO?,
        entry: SelectionEntryVO?,
        link: EntryLinkVO?
    ): Int? {
        // A null entry yields null here without calling the resolver, even though
        // resolveConstraintIfModified itself accepts a null entry.
        if (constraint == null || entry == null) return null
        return resolveConstraintIfModified(constraint, entry, link)
    }

    /**
     * Constraint resolution via ConstraintResolver, in the context of the
     * current selection, its force and the roster.
     */
    private fun resolveConstraintIfModified(
        constraint: ConstraintVO,
        entry: SelectionEntryVO?,
        link: EntryLinkVO?
    ): Int? {
        return constraintResolver.resolveConstraintValueIfModified(
            constraint = constraint,
            entry = entry,
            link = link,
            selection = selection,
            forceVO = findContainingForce(),
            rosterVO = rosterContext ?: com.selvivia.bsparse.vo.rosters.RosterVO(),
            parentSelections = listOf(selection),
            selfSelection = selfSelectionFor(entry)
        )
    }

    private fun selfSelectionFor(entry: SelectionEntryVO?): SelectionVO? {
        val entryId = entry?.id ?: return null

        // The selection counts as its own "self" when the last segment of its entryId equals the
        // entry id. Otherwise the tree is searched.
        return if (selection.entryIdSegments().lastOrNull() == entryId) {
            selection
        } else {
            selfSelectionForFind(entryId, selection)
        }
    }

    /**
     * Get the count of a specific option already selected in this selection tree.
     */
    fun getSelectionCount(optionId: String): Int {
        // First check tracked additions this session (for immediate UI feedback)
        val option = findOptionById(optionId)
        // The stepper flag is true when step parses as an integer, and here it only controls
        // logging.
        val isStepper = option?.selectionEntry?.step?.toIntOrNull() != null
        val trackedCount = _unifiedState.value.selectionCounts[optionId]
        if (isStepper) ForcesLog.d("[STEP-COUNT] getSelectionCount('$optionId') trackedCount=$trackedCount parentId=${option?.parentId}")
        // A tracked count, even 0, overrides whatever the live tree holds for this option.
        if (trackedCount != null) {
            if (isStepper) ForcesLog.d("[STEP-COUNT]   → returning trackedCount=$trackedCount")
            if (option?.name?.contains("Plasma", ignoreCase = true) == true)
                ForcesLog.d("[getSelectionCount] Plasma rifle: returning trackedCount=$trackedCount")
            return trackedCount
        }

        // Compute from live selection tree
        // Determine the correct container and entryId for nested selections.
        val entryLink = option?.entryLink
        // An id made of the option's own link id and target id is not read as "parentId::childId",
        // so it never yields a parent prefix.
        val isOwnLinkId = entryLink?.let { optionId == "${it.id}::${it.targetId}" } ?: false
        val parentId = option?.parentId ?: run {
            if (optionId.contains("::") && !isOwnLinkId) {
                val prefix = optionId.substringBefore("::")
                // Prefixes starting with "__" are never treated as parent ids.
                if (!prefix.startsWith("__")) prefix else null
            } else null
        }

        val searchContainer = if (parentId != null) {
            // The container lookup tries a child's id first, then its entryId. If neither matches,
            // it falls back to the selection itself, so it never ends as null.
            selection.selections?.find { it.id == parentId }
                ?: selection.selections?.find { sel ->
                    // Match by raw entryId, exact suffix, or suffix after last "::"
                    // Use exact match or ends-with to avoid substring confusion
                    // (e.g., "8eb8-...__UUID" contains "b834-...__UUID" as substring)
                    sel.entryId == parentId || sel.entryId.endsWith(parentId)
                        || sel.entryId.substringAfterLast("::") == parentId
                }
                ?: selection
        } else selection

        // Use full suffix "selfId::targetId" when option has an entryLink,
        // since group selections store entryId as "selfId::targetId".
        val searchEntryId = if (optionId.contains("::")) optionId.substringAfterLast("::") else optionId
        val linkTargetId = entryLink?.targetId
        val linkId = entryLink?.id
        val linkSuffix = if (linkId != null && linkTargetId != null) "$linkId::$linkTargetId" else null
        // A link suffix is used only when both the link id and the target id are known. Otherwise
        // the last "::" segment of the option id is matched against entryId or id.
        val matchingSelections = if (linkSuffix != null) {
            searchContainer.selections?.filter { it.entryId.endsWith(linkSuffix) } ?: emptyList()
        } else {
            searchContainer.selections?.filter { it.entryId.endsWith(searchEntryId) || it.id == searchEntryId } ?: emptyList()
        }
        // A selection whose number is not an integer counts as 1.
        val rawCount = matchingSelections.sumOf { it.number.toIntOrNull() ?: 1 }
        if (isStepper) {
            ForcesLog.d("[STEP-COUNT]   computed via tree: searchContainer=${searchContainer.name}(id=${searchContainer.id}) searchEntryId=$searchEntryId matches=${matchingSelections.size} rawCount=$rawCount")
            matchingSelections.forEach { ForcesLog.d("[STEP-COUNT]     matched: ${it.name} entryId=${it.entryId} number=${it.number}") }
        }

        // Debug logging for Plasma rifle
        if (option?.name?.contains("Plasma", ignoreCase = true) == true) {
            ForcesLog.d("[getSelectionCount] Plasma rifle: parentId=$parentId, searchContainer=${searchContainer.name}(id=${searchContainer.id}), searchEntryId=$searchEntryId, matchingCount=${matchingSelections.size}, rawCount=$rawCount, containerChildren=${searchContainer.selections?.size}")
            matchingSelections.forEach { ForcesLog.d("  matched: ${it.name} entryId=${it.entryId} number=${it.number}") }
        }
        // When counting direct children of a model entry, divide by the parent's model count
        // so that sub-unit pairs represent units, not individual models.
        return if (parentId != null) {
            val modelCount = searchContainer.number.toIntOrNull() ?: 1
            // Integer division rounds down. For example, 6 matching children under a container
            // whose number is "3" count as 2, and 5 under a number of "2" also count as 2. A
            // container number that is missing, non-numeric or 1 leaves the raw count unchanged.
            if (modelCount > 1) rawCount / modelCount else rawCount
        } else rawCount
    }

    /**
     * Check if an option is currently selected (count > 0)
     */
    fun isOptionSelected(option: SelectionOption): Boolean {
        // When isSelected is already true, the count lookup is skipped.
        return option.isSelected || getSelectionCount(option.id) > 0
    }

    /**
     * Sums the costs of an option's direct child entries, including shared
     * entries reached through "selectionEntry" entry links.
     */
    private fun nestedCostFallback(option: SelectionOption, gameSystem: GameSystem?, kind: CostDisplay.Kind): Int {
        val entry = option.selectionEntry ?: return 0
        val childEntries = entry.selectionEntries.orEmpty() +
            entry.entryLinks.orEmpty()
                .filter { it.type == "selectionEntry" }
                .mapNotNull { resources.sharedSelectionEntries[it.targetId] }
        // A child with no matching cost counts as 0. Links whose target is not among the shared
        // entries are dropped from the sum.
        return childEntries.sumOf { child -> CostDisplay.findCostValue(child.costs, gameSystem, kind) ?: 0 }
    }

    /**
     * Resolve the primary cost of an option for display: modifier-priced costs
     * first, then the option's direct costs, then the summed costs of its
     * nested child entries.
     */
    fun getOptionCost(option: SelectionOption): Int {
        val gameSystem = resources.gameSystem?.name?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it) }
        val direct = CostDisplay.findCostValue(option.costs, gameSystem, CostDisplay.Kind.Primary)
        val live = modifierPricedCosts(option)?.let { CostDisplay.findCostValue(it, gameSystem, CostDisplay.Kind.Primary) }
        // Modifier-priced costs win over the option's direct costs, and the nested child sum is
        // used only when both are absent.
        return live ?: direct ?: nestedCostFallback(option, gameSystem, CostDisplay.Kind.Primary)
    }

    /**
     * Invoke [UnitCostModifierEvaluator] on an option's selection entry to
     * compute modifier-aware costs. Returns null when the entry has direct
     * costs or no modifiers/groups that price it.
     *
     * A stand-in parent [SelectionVO] (same name, entryId composed from the
     * link id and entry id, count "1", type from the entry) is evaluated so
     * that parent-scoped modifiers anchor against the future selection.
     *
     * @param option The unit option to compute modifier-aware costs for
     * @return List<CostVO> when modifiers fire, or null if caller should use
     *         direct-field cost / no costs.
     */
    private fun modifierPricedCosts(option: SelectionOption): List<CostVO>? {
        val entry = option.selectionEntry ?: return null
        val link = option.entryLink
        // If entry has direct costs, no runtime conditional needed
        val hasDirectCosts = (link?.costs ?: entry.costs).let {
            !it.isNullOrEmpty()
        }
        if (hasDirectCosts) return null

        // With no game system, the set is empty.
        val costTypeIds = (resources.gameSystem?.costTypes.orEmpty())
            .map { it.id }.toSet()
        val entryHasModifiers = modifierPricedCostsPriced(
            costTypeIds, entry.modifiers, entry.modifierGroups)
        val linkHasModifiers = modifierPricedCostsPriced(
            costTypeIds, link?.modifiers, link?.modifierGroups)
        // Null is returned unless the entry's or the link's modifiers price one of the game
        // system's cost types.
        if (!entryHasModifiers && !linkHasModifiers) return null

        val containingForce = findContainingForce()
        val standIn = SelectionVO(
            name = entry.name,
            entryId = listOfNotNull(link?.id, entry.id).joinToString("::"),
            number = "1",
            type = entry.type
        )
        return UnitCostModifierEvaluator.evaluateCosts(
            parentSelection = standIn,
            entry = entry,
            rootEntryLinks = resources.rootSelectionEntryLinks,
            currentForceSelections = containingForce?.selections,
            currentCatalogueId = resources.catalogue?.id,
            currentForceEntryId = containingForce?.entryId,
            resources = resources,
            link = link,
            rosterHasOtherForces = false,
            selection
        )
    }
}
