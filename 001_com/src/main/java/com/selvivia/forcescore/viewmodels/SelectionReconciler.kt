package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.validation.ConstraintResolver

/**
 * Recomputes visibility of roster-editor options when state changes and reconciles
 * the pick tree afterwards.
 *
 * Picks of options that became hidden are dropped. If the slot they leave has a
 * minimum and no remaining pick, a fill is proposed from the most specific signal:
 *   1. a visible option that just became visible
 *   2. a visible option named by the slot's default selection
 *   3. the single visible option
 *   otherwise nothing is proposed for the slot.
 */
class SelectionReconciler(
    private val resources: RosterEditingResources,
    private val visibility: EvaluateOptionVisibilityUseCase
) {

    private val constraintResolver = ConstraintResolver(resources)

    /** Display names keyed by [Option.key]. */
    fun optionNames(root: SelectionVO, roster: RosterVO?): Map<String, String> =
        options(root, roster, null).associate { option ->
            option.key to "${option.container.name} › ${option.link?.name ?: option.entry.name}"
        }

    /** Display names of hidden options that are still picked. */
    fun hiddenPicks(root: SelectionVO, roster: RosterVO?, force: ForceVO?): List<String> =
        options(root, roster, force)
            .filter { !it.visible && it.container.selections.orEmpty().any(it::matches) }
            .map { "${it.container.name} › ${it.link?.name ?: it.entry.name}" }

    /** Option key → visible, evaluated exactly as reconcile will re-evaluate them. */
    fun snapshot(root: SelectionVO, roster: RosterVO?, force: ForceVO?): Map<String, Boolean> =
        options(root, roster, force).associate { it.key to it.visible }

    /**
     * Drops picks of options that became hidden and returns the options proposed
     * to refill the emptied slots.
     */
    fun reconcile(root: SelectionVO, before: Map<String, Boolean>, roster: RosterVO?, force: ForceVO?): List<Fill> {
        val after = options(root, roster, force)
        // Only options recorded as visible before and hidden now are dropped. Keys missing from
        // the snapshot never count as previously visible.
        val dropped = after.filter { !it.visible && before[it.key] == true }
            .mapNotNull { option ->
                val removed = option.container.selections.orEmpty().filter(option::matches)
                // An option that became hidden but was never picked leaves no slot to refill.
                if (removed.isEmpty()) {
                    return@mapNotNull null
                }
                // The container is changed in place, so callers see the dropped picks on the tree
                // they passed in.
                option.container.selections = ArrayList(
                    option.container.selections.orEmpty().filterNot(option::matches)
                )
                option
            }
        if (dropped.isEmpty()) {
            return emptyList()
        }

        val fills = mutableListOf<Fill>()
        val filled = mutableSetOf<String>()
        for (option in dropped) {
            // The innermost group on the path with a positive minimum is the slot to refill.
            val slotIndex = option.groups.indices.reversed().firstOrNull { index ->
                val (group, link) = option.groups[index]
                resolvedMin(group, link, option.container, roster, force) > 0
            } ?: continue
            val slotGroups = option.groups.take(slotIndex + 1)

            // Key by the constrained group's id, not by object identity.
            val slot = slotGroups.map { it.first.id }
            // Several dropped options in the same slot produce at most one fill, e.g. two drops
            // under "c1|g1/g2" give one entry.
            if (!filled.add("${option.container.id}|${slot.joinToString("/")}")) {
                continue
            }

            val siblings = after.filter {
                it.container === option.container &&
                    it.groups.map { node -> node.first.id }.take(slot.size) == slot
            }
            // Leave the slot alone while any of its options is still picked.
            if (siblings.any { option.container.selections.orEmpty().any(it::matches) }) {
                continue
            }

            val candidates = siblings.filter { it.visible }
            // Only options recorded as hidden before count; options absent from the snapshot do
            // not.
            val newlyVisible = candidates.filter { before[it.key] == false }
            // Defaults are read from the slot group and every group below it. Blank ids and "none"
            // are ignored.
            val defaults = siblings.flatMap { it.groups.drop(slotIndex) }
                .mapNotNull { node -> node.first.defaultSelectionEntryId?.takeIf { id -> id.isNotBlank() && id != "none" } }
                .toSet()

            // Each tier needs exactly one candidate. Two newly visible options fall through to the
            // default tier rather than picking one arbitrarily.
            val fallback = newlyVisible.singleOrNull()
                ?: candidates.filter { it.memberId in defaults || it.entry.id in defaults }.singleOrNull()
                ?: candidates.singleOrNull()
                ?: continue
            fills += Fill(option = fallback)
        }
        return fills
    }

    /** One pick the reconciler proposes to re-add after a drop. */
    class Fill(val option: Option)

    /** Resolved value of the first min constraint on the link, or on the group when the link has none. */
    private fun resolvedMin(
        group: SelectionEntryGroupVO,
        link: EntryLinkVO?,
        owner: SelectionVO,
        roster: RosterVO?,
        force: ForceVO?
    ): Int {
        /**
         * An empty constraint list on the link falls back to the group's constraints. With none on
         * either, the minimum is 0, so the group is never a slot.
         */
        val constraints = link?.constraints?.takeIf { it.isNotEmpty() }
            ?: group.constraints
            ?: return 0
        /**
         * Only the first "min" constraint is used; any later ones are ignored.
         */
        val minConstraint = constraints.filterIsInstance<ConstraintVO>().firstOrNull { it.type == "min" } ?: return 0
        return constraintResolver.resolveGroupConstraintValue(
            constraint = minConstraint,
            group = group,
            link = link,
            ownerSelection = owner,
            force = force,
            roster = roster
        )
    }

    /** A selectable entry under a group path of a container selection. */
    class Option(
        val container: SelectionVO,
        /** Outermost first. */
        val groups: List<Pair<SelectionEntryGroupVO, EntryLinkVO?>>,
        val entry: SelectionEntryVO,
        val link: EntryLinkVO?,
        val visible: Boolean
    ) {
        /**
         * The link id is preferred, so one entry reached through two links yields two distinct
         * keys.
         */
        val memberId: String get() = link?.id ?: entry.id

        /** Built from ids only, so keys from separate passes can be compared. */
        val key: String
            get() = "${container.id}|${groups.joinToString("/") { it.first.id }}|$memberId"

        /** The innermost group of [groups]. */
        val immediateGroup: SelectionEntryGroupVO get() = groups.last().first

        /**
         * A pick's entryId is a "::"-joined path. A linked option matches when the last two
         * segments are its link id and target, e.g. "x::L1::E7" for link L1 targeting E7; a direct
         * entry only needs the last segment to be its id.
         */
        fun matches(pick: SelectionVO): Boolean {
            val segments = pick.entryId.split("::")
            return if (link != null) {
                segments.lastOrNull() == link.targetId &&
                    segments.getOrNull(segments.size - 2) == link.id
            } else {
                segments.lastOrNull() == entry.id
            }
        }
    }

    private fun options(root: SelectionVO, roster: RosterVO?, force: ForceVO?): List<Option> {
        val result = mutableListOf<Option>()

        fun collect(container: SelectionVO, path: List<Pair<SelectionEntryGroupVO, EntryLinkVO?>>, parentVisible: Boolean, seen: MutableSet<String>) {
            val (group, groupLink) = path.last()
            // Guards against shared groups that link back to one another. The set is shared across
            // branches under one top-level group, so a group reached by two routes only yields
            // options for the first route.
            if (!seen.add(group.id)) {
                return
            }
            // A hidden group hides all of its descendants. Because && short-circuits, their
            // visibility is then never evaluated.
            val groupVisible = parentVisible && visibility.execute(
                link = groupLink,
                group = group,
                rosterContext = roster,
                parentSelection = container,
                containingForce = force
            )
            for (selectionEntry in group.selectionEntries.orEmpty().filterIsInstance<SelectionEntryVO>()) {
                val visible = groupVisible && visibility.execute(
                    entry = selectionEntry,
                    rosterContext = roster,
                    parentSelection = container,
                    containingForce = force
                )
                result += Option(container, path, selectionEntry, null, visible)
            }
            for (link in group.entryLinks.orEmpty().filterIsInstance<EntryLinkVO>()) {
                when (link.type) {
                    "selectionEntry" -> {
                        // Links whose target entry cannot be resolved produce no option.
                        val linked = resources.getSelectionEntry(link.targetId) ?: continue
                        val visible = groupVisible && visibility.execute(
                            entry = linked,
                            link = link,
                            rosterContext = roster,
                            parentSelection = container,
                            containingForce = force
                        )
                        result += Option(container, path, linked, link, visible)
                    }
                    "selectionEntryGroup" ->
                        resources.sharedSelectionEntryGroups[link.targetId]?.let { shared ->
                            collect(container, path + (shared to link), groupVisible, seen)
                        }
                }
            }
            for (nested in group.selectionEntryGroups.orEmpty().filterIsInstance<SelectionEntryGroupVO>()) {
                collect(container, path + (nested to null), groupVisible, seen)
            }
        }

        // Collects the options of every container in the tree under root.
        fun visit(container: SelectionVO) {
            val type = resources.getSelectionEntry(container.entryId.substringAfterLast("::"))
            if (type != null) {
                val top = type.selectionEntryGroups.orEmpty().filterIsInstance<SelectionEntryGroupVO>().map { it to null as EntryLinkVO? } +
                    type.entryLinks.orEmpty().filterIsInstance<EntryLinkVO>()
                        .filter { it.type == "selectionEntryGroup" }
                        .mapNotNull { link -> resources.sharedSelectionEntryGroups[link.targetId]?.let { it to link } }
                for (groupPath in top) {
                    // Each top-level group starts with a fresh seen set, so a shared group
                    // reachable from two top-level groups is collected under both.
                    collect(container, listOf(groupPath), true, mutableSetOf())
                }
            }
            // Child selections are visited whatever the visibility of the option they came from.
            container.selections.orEmpty().forEach(::visit)
        }

        visit(root)
        return result
    }
}
