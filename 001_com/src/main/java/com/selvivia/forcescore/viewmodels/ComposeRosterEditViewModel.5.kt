package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlin.ReplaceWith
import kotlinx.coroutines.flow.MutableStateFlow

open class ComposeRosterEditViewModel : ViewModel() {
    private val _state = MutableStateFlow(ComposeRosterEditState())

    // Cached selections per force
    private val selections = mutableMapOf<String, MutableList<SelectionVO>>()

    // Resource cache (catalogue name -> resources)
    private val resourcesCache: MutableMap<String, RosterEditingResources> = mutableMapOf()

    /**
     * Collects unit and model entries from shared and root selection entries and
     * from visible root entry links, sorted for display.
     */
    @Deprecated(
        "Use GetAvailableUnitsUseCase instead",
        ReplaceWith("getAvailableUnitsUseCase.execute(force, resources)")
    )
    private fun getUnifiedUnits(
        force: ForceVO,
        resources: RosterEditingResources,
        gameSystem: Any?
    ): List<AvailableUnit> {
        val units = mutableListOf<AvailableUnit>()

        // Get units from shared selection entries using lookup
        resources.sharedSelectionEntries.values.forEach { selectionEntry ->
            if (isUnitEntry(selectionEntry)) {
                val categoryName = getCategoryNameForEntry(selectionEntry, resources)
                // The entry's own id serves as both link id and target, so direct entries look
                // like link-targeted ones to later code.
                val entryLink = createSyntheticEntryLink(selectionEntry)
                units.add(AvailableUnit(entryLink, selectionEntry, categoryName))
            }
        }

        // Also include root selection entries (non-shared units)
        resources.rootSelectionEntries.values.forEach { selectionEntry ->
            if (isUnitEntry(selectionEntry)) {
                val categoryName = getCategoryNameForEntry(selectionEntry, resources)
                val entryLink = createSyntheticEntryLink(selectionEntry)
                units.add(AvailableUnit(entryLink, selectionEntry, categoryName))
            }
        }

        // Get units with entryLinks from root (for lookup-based units)
        resources.rootSelectionEntryLinks.values
            .filter { it.hidden != "true" && it.type == "selectionEntry" && resources.getSelectionEntry(it.targetId) != null }
            .forEach { entryLink ->
                val selectionEntry = resources.getSelectionEntry(entryLink.targetId)
                // The filter already dropped null targets. This check repeats the lookup so
                // selectionEntry can be used as non-null.
                if (selectionEntry != null && isUnitEntry(selectionEntry)) {
                    val categoryName = getCategoryNameForEntry(selectionEntry, resources)
                    units.add(AvailableUnit(entryLink, selectionEntry, categoryName))
                }
            }

        return units.sortedBy { it.selectionEntry.name }
    }

    private fun isUnitEntry(selectionEntry: SelectionEntryVO): Boolean {
        // Only "model" and "unit" types count as units. Any other type is skipped.
        return selectionEntry.type == "model" || selectionEntry.type == "unit"
    }

    private fun createSyntheticEntryLink(selectionEntry: SelectionEntryVO): EntryLinkVO {
        return EntryLinkVO().apply {
            id = selectionEntry.id
            name = selectionEntry.name
            type = "selectionEntry"
            targetId = selectionEntry.id
        }
    }

    /**
     * Collects the units reachable through the visible categories of the force's
     * entry in the game system; empty when the force entry can't be found.
     */
    private fun getStandardUnits(
        force: ForceVO,
        resources: RosterEditingResources,
        gameSystem: Any?
    ): List<AvailableUnit> {
        val units = mutableListOf<AvailableUnit>()

        (gameSystem as? GameSystemVO)?.let { gs ->
            // Find the force entry to get category links
            val forceEntry = gs.forceEntries?.find { entry -> entry.id == force.entryId }
            if (forceEntry != null) {
                // Collect the force entry's category links
                val categoryLinks = forceEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>() ?: emptyList()

                // Process non-hidden categories
                val validCategories = categoryLinks
                    .filter { it.hidden != "true" }
                    .mapNotNull { link -> resources.getCategoryEntry(link.targetId) }

                // Build units from root selection entry links for each category
                validCategories.forEach { categoryEntryVO ->
                    resources.rootSelectionEntryLinks.values
                        .filter { it.hidden != "true" && it.type == "selectionEntry" && resources.getSelectionEntry(it.targetId) != null }
                        .forEach { entryLink ->
                            val selectionEntry = resources.getSelectionEntry(entryLink.targetId)
                            if (selectionEntry != null) {
                                // Check if this selection entry belongs to the current category
                                val entryCategoryLinks = selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>() ?: emptyList()
                                // An entry linked to several visible categories is added once per
                                // category, each time with that category's name. For example,
                                // links to two shown categories yield two AvailableUnit rows.
                                val belongsToValidCategory = entryCategoryLinks.any { categoryLink ->
                                    categoryLink.targetId == categoryEntryVO.id
                                }

                                if (belongsToValidCategory) {
                                    units.add(AvailableUnit(entryLink, selectionEntry, categoryEntryVO.name))
                                }
                            }
                        }
                }
                // Returning here leaves the function from inside let. The final empty list is
                // reached only when gameSystem isn't a GameSystemVO or no force entry matches
                // force.entryId.
                return units.sortedBy { it.selectionEntry.name }
            }
        }

        return emptyList()
    }

    private fun getCategoryNameForEntry(selectionEntry: SelectionEntryVO, resources: RosterEditingResources): String {
        val categoryLinks = selectionEntry.categoryLinks?.filterIsInstance<CategoryLinkVO>()
        val primaryCategoryLink = categoryLinks?.firstOrNull()

        // Only the first category link counts. If its category can't be resolved, the result is
        // "Uncategorized" even when later links would resolve.
        return primaryCategoryLink?.let { link ->
            resources.getCategoryEntry(link.targetId)?.name
        } ?: "Uncategorized"
    }

    // Helper function to sync selections with a force and all its subforces
    private fun syncSelectionsToForce(force: ForceVO) {
        // A missing cache entry gives an empty list, which clears whatever selections the force
        // held. Copying into a new ArrayList keeps the force from sharing the cached mutable list.
        force.selections = ArrayList(selections[force.id] ?: emptyList())
        // Recursively sync subforces
        force.forces?.forEach { subforce -> syncSelectionsToForce(subforce) }
    }

    // Helper function to recursively update selections for a force and all its subforces
    private fun updateForceSelectionsRecursively(force: ForceVO): ForceVO {
        // Update this force's selections
        val updatedSelections = selections[force.id] ?: emptyList()
        // Same rule as the sync helper: the force gets its own copy, and an uncached id leaves it
        // with no selections.
        force.selections = ArrayList(updatedSelections)

        // Recursively update subforces
        force.forces?.let { subForces ->
            force.forces = ArrayList(subForces.map { subForce ->
                updateForceSelectionsRecursively(subForce)
            })
        }

        // The same instance is returned after being changed in place, so callers holding the
        // original see the update.
        return force
    }

    /**
     * Stamps every force and its subforces with the revision of its cached source
     * catalogue. Forces whose catalogue is missing or has a blank revision keep
     * their current `catalogueRevision`.
     */
    private fun stampCatalogueRevisions(forces: List<ForceVO>) {
        for (force in forces) {
            resourcesCache[force.catalogueName]?.catalogue?.revision
                ?.takeIf { it.isNotBlank() }?.let { force.catalogueRevision = it }
            // Subforces are visited even when the parent's catalogue was missing or had a blank
            // revision.
            force.forces?.let { stampCatalogueRevisions(it) }
        }
    }

    /** Marks the repricing note as dismissed. */
    fun dismissRepricingNote() {
        // copy keeps every other state field unchanged.
        _state.value = _state.value.copy(repricingNoteDismissed = true)
    }

}
