/*
 * Attaches a force disposition choice to an imported roster by matching free text against the
 * catalogue's options. apply trims the text and finds the force's disposition selection. It
 * resolves that selection's catalogue entry and its disposition group. It then lists the group's
 * options, lets UnitNameMatcher pick the closest name, and builds that option with
 * SelectionConstructor. The built selection is appended as a child, and every missing link in that
 * chain makes apply return null with nothing changed.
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
 * Applies a "Force Disposition" name to the roster's force.
 *
 * Catalogue structure this relies on:
 *
 *   Force Disposition [selection on the force]
 *   +-- Force Disposition [selectionEntryGroup, direct or via entryLink]
 *         +-- <disposition choice 1> [selectionEntry or entryLink]
 *         +-- <disposition choice 2> ...
 *
 * The choice whose name best matches the given text is constructed and added
 * as a child of the force's disposition selection. No-ops (returns null)
 * whenever that structure isn't present.
 */
object ForceDispositionApplier {

    private const val FORCE_DISPOSITION_SELECTION_NAME = "Force Disposition"
    private const val FORCE_DISPOSITION_GROUP_NAME = "Force Disposition"

    /**
     * @return the match used to pick the applied choice, or null if nothing
     *   was applied.
     */
    fun apply(
        dispositionName: String?,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO
    ): UnitNameMatcher.Match? {
        // A null or whitespace-only name becomes blank here, so apply stops before touching the
        // force or the resources.
        val query = dispositionName?.trim().orEmpty()
        if (query.isBlank()) return null

        val dispositionSelection = setup.force.selections
            ?.firstOrNull { it.name == FORCE_DISPOSITION_SELECTION_NAME }
            ?: return null

        // Only the part after the last "::" is used as the entry id, so "a::b::c" is looked up as
        // "c". The entry is sought through getSelectionEntry first and in the shared entries only
        // when that finds nothing.
        val catalogueEntry = dispositionSelection.entryId.substringAfterLast("::")
            .let { setup.resources.getSelectionEntry(it) ?: setup.resources.sharedSelectionEntries[it] }
            ?: return null

        val group = resolveGroup(catalogueEntry, setup.resources) ?: return null

        val candidates = candidatesFor(group, setup.resources)
        if (candidates.isEmpty()) return null

        val match = UnitNameMatcher.bestMatch(query, candidates.map { it.name }) ?: return null

        // If several candidates share the matched name, the first one wins, and direct entries
        // come before linked ones.
        val best = candidates.first { it.name == match.matchedName }
        val chosenSelection = construct(best, setup, catalogue)
        // The group's id is recorded on the built selection so it stays tied to the disposition
        // group.
        chosenSelection.entryGroupId = group.id
        val existing = dispositionSelection.selections
        // Existing children are kept and the new choice is appended, so calling apply twice adds
        // two choices.
        if (existing != null) {
            existing.add(chosenSelection)
            dispositionSelection.selections = existing
        } else {
            dispositionSelection.selections = arrayListOf(chosenSelection)
        }

        return match
    }

    private data class Candidate(
        val name: String,
        val entryLink: EntryLinkVO?,
        val selectionEntry: SelectionEntryVO
    )

    private fun resolveGroup(catalogueEntry: SelectionEntryVO, resources: RosterEditingResources): SelectionEntryGroupVO? {
        /**
         * An inline group is preferred, and its name is compared ignoring case; the shared-group
         * link is only tried when no inline group matches.
         */
        catalogueEntry.selectionEntryGroups
            ?.firstOrNull { it.name.equals(FORCE_DISPOSITION_GROUP_NAME, ignoreCase = true) }
            ?.let { return it }

        val sharedLink = catalogueEntry.entryLinks
            ?.firstOrNull { it.type == "selectionEntryGroup" && it.name.equals(FORCE_DISPOSITION_GROUP_NAME, ignoreCase = true) }
            ?: return null
        /**
         * The link resolves through the shared group map, so a target missing from that map yields
         * null.
         */
        return resources.sharedSelectionEntryGroups[sharedLink.targetId]
    }

    private fun candidatesFor(group: SelectionEntryGroupVO, resources: RosterEditingResources): List<Candidate> {
        val direct = group.selectionEntries.orEmpty().map { Candidate(it.name, null, it) }
        // Links whose target entry cannot be resolved are dropped, so they never become
        // candidates.
        val linked = group.entryLinks.orEmpty().mapNotNull { link ->
            resources.getSelectionEntry(link.targetId)?.let { Candidate(it.name, link, it) }
        }
        return direct + linked
    }

    private fun construct(candidate: Candidate, setup: RosterImportSupport.Setup, catalogue: CatalogueVO): SelectionVO {
        // Linked candidates pass their entry link as well as the resolved entry, while direct ones
        // pass only the entry.
        return if (candidate.entryLink != null) {
            SelectionConstructor.construct(
                candidate.entryLink,
                setup.resources,
                candidate.selectionEntry,
                catalogue,
                setup.resources.linked
            )
        } else {
            SelectionConstructor.construct(
                candidate.selectionEntry,
                setup.resources,
                catalogue,
                setup.resources.linked
            )
        }
    }
}
