/*
 * Finds the force's existing Battle Formation selection, then resolves its catalogue entry and the
 * group that holds the formation options. The given name is matched by UnitNameMatcher against the
 * group's direct and linked entries. A selection is built for the winner and appended as a child.
 * All lookups go through the setup's resources, and the existing formation selection is changed
 * only after every lookup has succeeded.
 */
package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher
import com.selvivia.forcescore.utils.SelectionConstructor

/**
 * Resolves a battle formation name to a catalogue formation entry, then adds it to the
 * force's existing "Battle Formation" selection.
 * Returns null on any miss.
 */
object BattleFormationApplier {

    private const val BATTLE_FORMATION_SELECTION_NAME = "Battle Formation"

    /**
     * entryLink is null for entries declared directly in the group, and construct uses this to
     * choose which builder to call.
     */
    private data class Candidate(
        val name: String,
        val entryLink: EntryLinkVO?,
        val selectionEntry: SelectionEntryVO,
    )

    /** Returns the Match applied, or null if no formation was added. */
    fun apply(
        formationName: String?,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO,
    ): UnitNameMatcher.Match? {
        /**
         * A null, empty or whitespace-only name returns null here, before any lookup is made.
         */
        val leaderAbility = formationName?.trim().orEmpty()
        if (leaderAbility.isBlank()) return null

        val force = setup.force
        val formationSelection = force.selections
            ?.firstOrNull { it.name == BATTLE_FORMATION_SELECTION_NAME } ?: return null

        // The selection's entry id may carry a "::"-separated prefix; look up by its last part.
        val entryId = formationSelection.entryId
        /**
         * For example, "a::b" gives "b", and an id without "::" is used whole.
         */
        val leafId = entryId.substringAfterLast("::")
        /**
         * Regular selection entries are tried before shared ones.
         */
        val catalogueEntry = setup.resources.getSelectionEntry(leafId)
            ?: setup.resources.sharedSelectionEntries[leafId]
            ?: return null

        // The formation options live on the slot's group
        val group = resolveGroup(catalogueEntry, setup.resources) ?: return null

        val candidates = candidatesFor(group, setup.resources)
        if (candidates.isEmpty()) return null

        val match = UnitNameMatcher.bestMatch(leaderAbility, candidates.map { it.name })
            ?: return null
        /**
         * Relies on matchedName being one of the names passed in, or first throws
         * NoSuchElementException. With duplicate names the earliest candidate wins, so a direct
         * entry beats a linked one.
         */
        val chosen = candidates.first { it.name == match.matchedName }

        val selection = construct(chosen, setup, catalogue)
        // Mark the selection as picked from the formation group
        selection.entryGroupId = group.id

        /**
         * If a child list already exists it is appended to in place, otherwise a new one is
         * started. The reassignment below covers both cases.
         */
        val selections = formationSelection.selections
        val list = if (selections != null) {
            selections.add(selection)
            selections
        } else {
            arrayListOf(selection)
        }
        formationSelection.selections = list
        return match
    }

    private fun resolveGroup(
        catalogueEntry: SelectionEntryVO,
        resources: RosterEditingResources,
    ): SelectionEntryGroupVO? {
        // An inline group on the entry is preferred over a linked shared group, and only the first
        // of each is considered.
        catalogueEntry.selectionEntryGroups?.firstOrNull()?.let { return it }
        return catalogueEntry.entryLinks
            ?.firstOrNull { it.type == "selectionEntryGroup" }
            ?.let { resources.sharedSelectionEntryGroups[it.targetId] }
    }

    private fun candidatesFor(
        group: SelectionEntryGroupVO,
        resources: RosterEditingResources,
    ): List<Candidate> {
        // Direct entries come first in the result, and links whose target entry cannot be found
        // are dropped.
        val direct = group.selectionEntries.orEmpty().map { Candidate(it.name, null, it) }
        val linked = group.entryLinks.orEmpty().mapNotNull { link ->
            resources.getSelectionEntry(link.targetId)?.let { Candidate(it.name, link, it) }
        }
        return direct + linked
    }

    private fun construct(
        candidate: Candidate,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO,
    ): SelectionVO {
        val entryLink = candidate.entryLink
        // Linked candidates use the overload that takes the link as well as its target entry.
        return if (entryLink != null) {
            SelectionConstructor.construct(
                entryLink, setup.resources, candidate.selectionEntry,
                catalogue, setup.resources.linked,
            )
        } else {
            SelectionConstructor.construct(
                candidate.selectionEntry, setup.resources,
                catalogue, setup.resources.linked,
            )
        }
    }
}
