package com.selvivia.forcescore.rosterimport

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.rosterimport.gwapp.UnitNameMatcher
import com.selvivia.forcescore.utils.SelectionConstructor

// Assigns an imported detachment to a BattleScribe roster. This resolves the
// candidate from the catalogue, then builds a SelectionVO via
// SelectionConstructor before writing it onto the roster selection tree.
//
// The detachment selector is a group of selectionEntries (embedded or linked)
// that vary per army. The imported name is fuzzy-matched to the closest
// candidate in that group.

object DetachmentApplier {

    private val DETACHMENT_SELECTION_NAMES = setOf("Detachment", "Detachments")
    private const val DETACHMENT_GROUP_NAME = "Detachment"

    private data class Candidate(
        val name: String,
        val entryLink: EntryLinkVO?,
        val selectionEntry: SelectionEntryVO
    )

    // Several detachment names are joined with ", " or " and ".
    fun splitNames(raw: String?): List<String> =
        raw?.split(", ", " and ")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

    // Applies every name; returns one entry (or null) per name. The group's default, which a new
    // force starts with, gives way once a pasted name matches.
    fun applyAll(
        detachmentNames: List<String>,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO
    ): List<UnitNameMatcher.Match?> {
        val detachmentSelection = setup.force.selections?.firstOrNull { it.name in DETACHMENT_SELECTION_NAMES }
        val defaults = detachmentSelection?.selections.orEmpty().filter { it.entryGroupId != null }
        return detachmentNames.map { apply(it, setup, catalogue) }.also { matches ->
            if (matches.any { it != null }) detachmentSelection?.selections?.removeAll { child -> defaults.any { it === child } }
        }
    }

    // Best-effort apply of a single detachment name. Returns null when
    // there's no detachment selector, the group can't be resolved, or nothing
    // matches. On success, appends the chosen detachment as a child of the
    // roster's selector.
    fun apply(
        detachmentName: String,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO
    ): UnitNameMatcher.Match? {
        val query = detachmentName.trim()
        if (query.isBlank()) return null
        // Every early return leaves the roster unchanged.
        val selections = setup.force.selections ?: return null

        val detachmentSelection = selections.firstOrNull { it.name in DETACHMENT_SELECTION_NAMES }
            ?: return null
        // Entry ids can be "::"-joined paths; only the last segment is looked up. An id without
        // "::" is used whole.
        val leafId = detachmentSelection.entryId.substringAfterLast("::")
        val catalogueEntry = setup.resources.getSelectionEntry(leafId)
            ?: setup.resources.sharedSelectionEntries[leafId]
            ?: return null
        val group = resolveGroup(catalogueEntry, setup.resources) ?: return null

        val candidates = candidatesFor(group, setup.resources)
        if (candidates.isEmpty()) return null

        val match = UnitNameMatcher.bestMatch(query, candidates.map { it.name })
            ?: return null
        // Picks the first candidate with the matched name when several share it.
        val candidate = candidates.first { it.name == match.matchedName }

        val constructed = construct(candidate, setup, catalogue)
        // Records which group the new selection came from, since that isn't set during
        // construction here.
        constructed.entryGroupId = group.id

        // Repeated calls keep adding children; earlier detachments are never replaced. A missing
        // child list is created.
        val children = detachmentSelection.selections
        if (children != null) {
            children.add(constructed)
            detachmentSelection.selections = children
        } else {
            detachmentSelection.selections = arrayListOf(constructed)
        }
        return match
    }

    private fun resolveGroup(
        catalogueEntry: SelectionEntryVO,
        resources: RosterEditingResources
    ): SelectionEntryGroupVO? {
        // An embedded group wins over a linked one. This match ignores case, but the
        // selection-name match above is exact.
        val embedded = catalogueEntry.selectionEntryGroups?.firstOrNull {
            it.name.equals(DETACHMENT_GROUP_NAME, ignoreCase = true)
        }
        if (embedded != null) return embedded

        val linked = catalogueEntry.entryLinks?.firstOrNull {
            it.type == "selectionEntryGroup" &&
                it.name.equals(DETACHMENT_GROUP_NAME, ignoreCase = true)
        }
        // Null when the link's target isn't among the shared groups.
        return linked?.let { resources.sharedSelectionEntryGroups[it.targetId] }
    }

    private fun candidatesFor(
        group: SelectionEntryGroupVO,
        resources: RosterEditingResources
    ): List<Candidate> {
        val embedded = group.selectionEntries.orEmpty()
            .map { Candidate(it.name, null, it) }
        // Links whose target entry can't be resolved are dropped without error.
        val linked = group.entryLinks.orEmpty().mapNotNull { link ->
            resources.getSelectionEntry(link.targetId)?.let { Candidate(it.name, link, it) }
        }
        // Embedded entries come first, so if names repeat, the lookup below picks the embedded
        // one.
        return embedded + linked
    }

    private fun construct(
        candidate: Candidate,
        setup: RosterImportSupport.Setup,
        catalogue: CatalogueVO
    ): SelectionVO {
        val link = candidate.entryLink
        return if (link != null) {
            SelectionConstructor.construct(
                link, setup.resources, candidate.selectionEntry, catalogue, setup.resources.linked
            )
        } else {
            SelectionConstructor.construct(
                candidate.selectionEntry, setup.resources, catalogue, setup.resources.linked
            )
        }
    }
}
