package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.validation.ConstraintResolver

class SelectionGroupExtractor(
    private val resources: RosterEditingResources,
    private val constraintResolver: ConstraintResolver,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {

    /**
     * Collects the wargear of a model entry into mandatory options,
     * selectable weapon groups and legacy weapon options.
     */
    private fun detectCompositionInnerGroupsBuildWargearFor(
        extractor: SelectionGroupExtractor,
        modelEntry: SelectionEntryVO,
        modelSel: SelectionVO
    ): Triple<MutableList<SelectionOption>, MutableList<WeaponGroupOption>, MutableList<SelectionOption>> {
        val modelComposition = mutableListOf<SelectionOption>()
        val selectableWeaponGroups = mutableListOf<WeaponGroupOption>()
        val legacyWeaponOptions = mutableListOf<SelectionOption>()

        // Collection starts at depth 0.
        collectWargear(
            selectableWeaponGroups, extractor,
            legacyWeaponOptions, modelComposition, modelEntry, modelSel, 0)

        // The order is mandatory composition, then selectable weapon groups, then legacy weapon
        // options.
        return Triple(modelComposition, selectableWeaponGroups, legacyWeaponOptions)
    }

    /** Check if selection matches entry (by ID suffix or name). */
    private fun selectionMatchesEntry(sel: SelectionVO, entry: SelectionEntryVO): Boolean =
        sel.entryId.endsWith(entry.id) || sel.name == entry.name

    /** Check if selection matches entry link (by ID suffix or effective name). */
    private fun selectionMatchesLink(
        sel: SelectionVO, link: EntryLinkVO, target: SelectionEntryVO
    ): Boolean = sel.entryId.endsWith(link.id) ||
                 sel.entryId.endsWith(link.targetId) ||
                 sel.name == link.name.ifEmpty { target.name }

    /**
     * Looks for a constraint of the given [type] with `scope=parent` directly on the container
     * and resolves its value via [ConstraintResolver.resolveGroupConstraintValue].
     *
     * Returns `null` if no such constraint is found on the container itself.
     */
    private fun resolved(
        wargearContainer: SelectionEntryGroupVO,
        modelSelection: SelectionVO,
        containingForce: ForceVO,
        roster: RosterVO,
        type: String
    ): Int? = wargearContainer.constraints
        ?.firstOrNull { it.type == type && it.scope == "parent" }
        ?.let { constraint ->
            constraintResolver.resolveGroupConstraintValue(
                constraint, wargearContainer, null, modelSelection, containingForce, roster
            )
        }

    /**
     * Checks only descendant groups, at any depth, not this group itself. Groups reached through
     * entryLinks are not checked.
     */
    private fun SelectionEntryGroupVO.anyFlattened(): Boolean =
        (selectionEntryGroups ?: emptyList()).any {
            it.flatten == "true" || it.anyFlattened()
        }

    /** Gives the group max (or else the container max) to options that have no max of their own. */
    private fun List<SelectionOption>.limited(
        containerMax: Int?, groupMax: Int?
    ): List<SelectionOption> {
        // The group max wins over the container max. With containerMax 3 and groupMax 1, options
        // without their own max get 1. If both are null, the list is returned unchanged.
        val max = groupMax ?: containerMax ?: return this
        return map { opt ->
            val hasOwnMax = opt.selectionEntry?.constraints?.any { it.type == "max" } == true ||
                opt.entryLink?.constraints?.any { it.type == "max" } == true
            // A "max" constraint on the option's entry or link counts as its own limit, even when
            // maxSelections is null.
            if (opt.maxSelections == null && !hasOwnMax)
                opt.copy(maxSelections = max)
            else opt
        }
    }

    /**
     * Builds selection groups for the nested groups of this group, recursively.
     * Options of flattened groups are moved into [promoted].
     */
    private fun SelectionEntryGroupVO.collect(
        nestedGroupIds: MutableSet<String>,
        containerVisible: Boolean,
        roster: RosterVO,
        selection: SelectionVO,
        containingForce: ForceVO,
        availableOptions: List<SelectionOption>,
        promoted: MutableList<SelectionOption>,
        processedOptions: MutableSet<String>,
        containerMax: Int?
    ): List<SelectionGroup> = (selectionEntryGroups ?: emptyList()).mapNotNull { sub ->
        nestedGroupIds += sub.id
        // A subgroup is visible only if its container is visible and its own visibility rule
        // passes.
        val visible = containerVisible
            && evaluateOptionVisibilityUseCase.execute(
                null, null, sub, roster, selection, containingForce
            )
        // The value is parsed as a double and truncated: "2.0" gives 2 and "1.5" gives 1. Zero,
        // negative or unparseable values give null, so the container max applies instead.
        val subMax = sub.constraints
            ?.firstOrNull { it.type == "max" }
            ?.value?.toDoubleOrNull()?.toInt()
            ?.takeIf { it > 0 }
        val ownRaw = availableOptions.filter { it.selectionEntryGroup?.id == sub.id }
        // IDs are recorded from the unlimited options. The limited copies only change
        // maxSelections.
        ownRaw.forEach { processedOptions += it.id }
        val own = ownRaw.limited(containerMax, subMax)
        // Recursion happens before the visibility check, so a hidden subgroup still adds its own
        // ID and its options' IDs to nestedGroupIds and processedOptions. Deeper levels inherit
        // containerVisible, not this subgroup's visibility.
        val deeper = sub.collect(
            nestedGroupIds, containerVisible, roster, selection, containingForce,
            availableOptions, promoted, processedOptions, containerMax
        )
        when {
            // A hidden group is dropped whole, even if flattened, so its options never reach
            // promoted.
            !visible -> null
            // A flattened group's options, already limited, move into the parent's promoted list.
            // Its nested groups stay under a placeholder with a "__flat_" ID and an empty name,
            // made only when there are any.
            sub.flatten == "true" -> {
                promoted += own
                if (deeper.isNotEmpty()) SelectionGroup(
                    id = "__flat_${sub.id}", name = "",
                    options = emptyList(), isVisible = false, nestedGroups = deeper
                ) else null
            }
            // A plain group with no options and no nested groups is omitted.
            own.isEmpty() && deeper.isEmpty() -> null
            else -> SelectionGroup(
                id = sub.id, name = sub.name, isVisible = false,
                options = own,
                groupConstraints = sub.constraints, nestedGroups = deeper
            )
        }
    }

    /**
     * Child selections match an option by entryId suffix. A non-numeric number counts as 1, and no
     * child selections count as 0. A child matching two options is counted for both.
     */
    private fun countPicked(
        selection: SelectionVO, opts: List<SelectionOption>
    ): Int = opts.sumOf { opt ->
        selection.selections
            ?.filter { it.entryId.endsWith(opt.id) }
            ?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0
    }

    /**
     * Totals picks in this group and all its nested groups, at any depth.
     */
    private fun countIn(selection: SelectionVO, g: SelectionGroup): Int =
        countPicked(selection, g.options) +
            g.nestedGroups.sumOf { countIn(selection, it) }

    /**
     * Recursively add all nested IDs from a group's structure to the nested IDs filter.
     * This ensures that all descendant groups get removed from Pass 1 processing.
     *
     * @param nestedGroupIds The set to add IDs to
     * @param extractor Reference to the extractor to access resources
     * @param group The group to scan for nested structures
     * @param depth Recursion depth for logging indentation
     */
    private fun addDeepNestedIds(
        nestedGroupIds: MutableSet<String>,
        extractor: SelectionGroupExtractor,
        group: SelectionEntryGroupVO,
        depth: Int = 1
    ) {
        // Add all nested selectionEntryGroups
        group.selectionEntryGroups?.forEach { deepNested ->
            val indent = "    " + "  ".repeat(depth)
            ForcesLog.d(
                indent + "[PASS1] → Adding deep nested to filter: " +
                "${deepNested.name} (id=${deepNested.id})"
            )
            // nestedGroupIds is a set, so an ID reached twice is kept once.
            nestedGroupIds.add(deepNested.id)

            // Recursively add deeper levels
            addDeepNestedIds(nestedGroupIds, extractor, deepNested, depth + 1)
        }

        // Add all groups from entryLinks
        group.entryLinks?.filter { it.type == "selectionEntryGroup" }
            ?.forEach { deepLink ->
                val deepLinkedGroup =
                    extractor.resources.sharedSelectionEntryGroups[deepLink.targetId]
                // Link targets missing from sharedSelectionEntryGroups are skipped along with
                // everything below them.
                if (deepLinkedGroup != null) {
                    // Depth 1 gives six spaces of indent, and each further level adds two.
                    val indent = "    " + "  ".repeat(depth)
                    ForcesLog.d(
                        indent + "[PASS1] → Adding deep entryLink target to filter: " +
                        "${deepLinkedGroup.name} (id=${deepLinkedGroup.id})"
                    )
                    nestedGroupIds.add(deepLinkedGroup.id)

                    // Recursively add deeper structures
                    addDeepNestedIds(
                        nestedGroupIds, extractor, deepLinkedGroup,
                        depth + 1
                    )
                }
            }
    }

    /**
     * Recursively add all nested IDs from a group's structure to the nested IDs filter.
     * Same as [addDeepNestedIds], without a default depth.
     */
    private fun addDeepNestedIdsCopy(
        nestedGroupIds: MutableSet<String>,
        extractor: SelectionGroupExtractor,
        group: SelectionEntryGroupVO,
        depth: Int
    ) {
        // Add all nested selectionEntryGroups
        group.selectionEntryGroups?.forEach { deepNested ->
            val indent = "    " + "  ".repeat(depth)
            ForcesLog.d(
                indent + "[PASS1] → Adding deep nested to filter: " +
                "${deepNested.name} (id=${deepNested.id})"
            )
            nestedGroupIds.add(deepNested.id)

            // Recursively add deeper levels
            addDeepNestedIdsCopy(nestedGroupIds, extractor, deepNested, depth + 1)
        }

        // Add all groups from entryLinks
        group.entryLinks?.filter { it.type == "selectionEntryGroup" }
            ?.forEach { deepLink ->
                val deepLinkedGroup =
                    extractor.resources.sharedSelectionEntryGroups[deepLink.targetId]
                if (deepLinkedGroup != null) {
                    val indent = "    " + "  ".repeat(depth)
                    ForcesLog.d(
                        indent + "[PASS1] → Adding deep entryLink target to filter: " +
                        "${deepLinkedGroup.name} (id=${deepLinkedGroup.id})"
                    )
                    nestedGroupIds.add(deepLinkedGroup.id)

                    // Recursively add deeper structures
                    addDeepNestedIdsCopy(
                        nestedGroupIds, extractor, deepLinkedGroup,
                        depth + 1
                    )
                }
            }
    }
}
