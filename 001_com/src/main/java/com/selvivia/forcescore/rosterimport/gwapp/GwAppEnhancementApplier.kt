/*
 * Attaches a fuzzy-matched enhancement to an existing unit selection. The unit's "Enhancements"
 * entry link leads to a shared group, and the group's entries become candidates. UnitNameMatcher
 * picks one candidate by name, and SelectionConstructor builds a SelectionVO from it. That new
 * selection is tagged with the group id and appended to the unit selection's children, changing
 * the passed-in SelectionVO.
 */
package com.selvivia.forcescore.rosterimport.gwapp

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.viewmodels.AvailableUnit

/**
 * Attaches a fuzzy-matched enhancement to a unit selection.
 *
 * The options come from the shared selection entry group targeted by the unit's
 * selectionEntryGroup entry link named "Enhancements" (looked up in the unit's entry link
 * and selection entry entry links); its selection entries and linked entries are the candidates.
 */
object GwAppEnhancementApplier {

    /**
     * entryLink is null for entries defined directly in the group and set for entries reached
     * through a link; construct uses it to pick the SelectionConstructor overload.
     */
    data class Candidate(
        val name: String,
        val entryLink: EntryLinkVO?,
        val selectionEntry: SelectionEntryVO,
    )

    /**
     * Returns the match on success, or null if the unit has no enhancement options or no
     * candidate matched the enhancement name.
     */
    fun apply(
        enhancementName: String,
        unit: AvailableUnit,
        unitSelection: SelectionVO,
        resources: RosterEditingResources,
        catalogue: CatalogueVO,
    ): UnitNameMatcher.Match? {
        val candidates = candidatesFor(unit, resources)
        if (candidates.isEmpty()) return null
        val match = UnitNameMatcher.bestMatch(enhancementName, candidates.map { it.name }) ?: return null
        /**
         * If two candidates share a name, the first one wins, and direct entries come before
         * linked ones.
         */
        val chosen = candidates.first { it.name == match.matchedName }
        val constructed = construct(chosen, resources, catalogue)
        /**
         * Uses the same link's targetId that enhancementsGroupFor resolved, so the selection
         * records which group it came from.
         */
        constructed.entryGroupId = groupIdFor(unit)
        val existing = unitSelection.selections
        /**
         * Appends in place to an existing children list and creates a new list only when there is
         * none.
         */
        unitSelection.selections = if (existing != null) {
            existing.add(constructed)
            existing
        } else {
            arrayListOf(constructed)
        }
        return match
    }

    private fun candidatesFor(unit: AvailableUnit, resources: RosterEditingResources): List<Candidate> {
        val group = enhancementsGroupFor(unit, resources) ?: return emptyList()
        val direct = (group.selectionEntries ?: emptyList<SelectionEntryVO>()).map { se ->
            Candidate(name = se.name, entryLink = null, selectionEntry = se)
        }
        // Links whose target does not resolve to a selection entry are dropped without error.
        val linked = (group.entryLinks ?: emptyList<EntryLinkVO>()).mapNotNull { link ->
            resources.getSelectionEntry(link.targetId)?.let { se ->
                Candidate(name = se.name, entryLink = link, selectionEntry = se)
            }
        }
        return direct + linked
    }

    private fun groupIdFor(unit: AvailableUnit): String? = enhancementsEntryLinkFor(unit)?.targetId

    private fun enhancementsGroupFor(unit: AvailableUnit, resources: RosterEditingResources): SelectionEntryGroupVO? {
        val link = enhancementsEntryLinkFor(unit) ?: return null
        return resources.sharedSelectionEntryGroups[link.targetId]
    }

    /**
     * Links on the unit's entry link are searched before the selection entry's own, and the first
     * match wins.
     */
    private fun enhancementsEntryLinkFor(unit: AvailableUnit): EntryLinkVO? =
        (unit.entryLink.entryLinks ?: emptyList<EntryLinkVO>())
            .plus(unit.selectionEntry.entryLinks ?: emptyList<EntryLinkVO>())
            .firstOrNull { it.type == "selectionEntryGroup" && it.name.equals(ENHANCEMENTS_GROUP_NAME, ignoreCase = true) }

    private fun construct(c: Candidate, resources: RosterEditingResources, catalogue: CatalogueVO): SelectionVO =
        if (c.entryLink != null) {
            SelectionConstructor.construct(c.entryLink, resources, c.selectionEntry, catalogue, resources.linked)
        } else {
            SelectionConstructor.construct(c.selectionEntry, resources, catalogue, resources.linked)
        }

    private const val ENHANCEMENTS_GROUP_NAME = "Enhancements"
}
