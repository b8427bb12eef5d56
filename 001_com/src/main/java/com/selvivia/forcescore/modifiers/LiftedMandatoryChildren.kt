package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.validation.ConstraintResolver

/**
 * Walks [selection]'s [entry]'s selection entry groups and adds, as a child selection of
 * [selection], every member selection entry whose resolved `min` constraint a modifier has raised
 * above its authored value (to at least 1), unless a matching child selection is already present.
 *
 * A member is matched against existing children by lineage: the child's `entryId` tail after
 * `::` equals the member's id, or, for a member reached through an entryLink, the child's
 * `entryId` contains the link id.
 */
object LiftedMandatoryChildren {

    fun apply(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResources,
        catalogue: CatalogueVO,
        force: ForceVO?,
        roster: RosterVO?,
    ) {
        // With no roster there is nothing to resolve against, so no children are added.
        if (roster == null) return
        val resolver = ConstraintResolver(resources)
        // A non-numeric, zero or negative `number` counts as 1, so the scaled count below is never
        // zero from this factor.
        val ownerCount = selection.number.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Nested groups are handled by applyVisit's own recursion.
        for (group in entry.selectionEntryGroups.orEmpty()) {
            applyVisit(resources, resolver, selection, force, roster, catalogue, ownerCount, group, depth = 0)
        }
    }

    private fun applyVisit(
        resources: RosterEditingResources,
        resolver: ConstraintResolver,
        selection: SelectionVO,
        force: ForceVO?,
        roster: RosterVO,
        catalogue: CatalogueVO,
        ownerCount: Int,
        group: SelectionEntryGroupVO,
        depth: Int,
    ) {
        // Bounds the descent into nested groups.
        if (depth > 8) return
        // Direct member entries plus shared entries reached through entryLinks; the link id is
        // kept for the presence check.
        val candidates: List<Pair<SelectionEntryVO, String?>> = group.selectionEntries.orEmpty()
            .map { it to null } +
            group.entryLinks.orEmpty()
                .filter { it.type == "selectionEntry" }
                .mapNotNull { link ->
                    val shared = resources.sharedSelectionEntries[link.targetId] ?: return@mapNotNull null
                    shared to link.id
                }
        for ((member, linkId) in candidates) {
            // Only the first `min` constraint is read; members without one are never lifted.
            val minConstraint = member.constraints?.firstOrNull { it.type == "min" } ?: continue
            // A decimal such as "2.0" becomes 2; an unparseable value counts as 0.
            val baseline = minConstraint.value.toDoubleOrNull()?.toInt() ?: 0
            val minValue = resolver.resolveConstraintValue(
                minConstraint, member, selection, force, roster,
            )
            // Act only on a min that a modifier raised strictly above the authored value.
            if (minValue <= baseline || minValue < 1) continue
            // Skip members that already have a child selection, matched by the entry id's `::`
            // tail or by the link id.
            val alreadyPresent = selection.selections?.any { child ->
                child.entryId.substringAfterLast("::") == member.id ||
                    (linkId != null && child.entryId.contains(linkId))
            } ?: false
            if (alreadyPresent) continue
            // The new child is tagged with the group it came from.
            val added = SelectionConstructor.construct(member, resources, catalogue, resources.linked)
            added.entryGroupId = group.id
            // Scaled per owner: a min of 2 on a selection numbered "3" gives "6".
            added.number = (minValue * ownerCount).toString()
            // Reassigned rather than appended in place so later candidates in this pass see the
            // new child in the presence check and are not added twice.
            selection.selections = ArrayList((selection.selections ?: ArrayList()) + added)
            ForcesLog.d(
                "  [LiftedMandatoryChildren] '${member.name}' min $baseline -> $minValue by " +
                    "modifier; added to '${selection.name}' in group '${group.name}'",
            )
        }
        // Nested groups add to the same [selection] with the same owner count.
        for (child in group.selectionEntryGroups.orEmpty()) {
            applyVisit(resources, resolver, selection, force, roster, catalogue, ownerCount, child, depth + 1)
        }
    }
}
