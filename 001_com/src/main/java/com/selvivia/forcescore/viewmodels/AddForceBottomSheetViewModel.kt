/*
 * Holds and updates the state of a sheet where the user picks a catalogue and then a force entry.
 * initialize takes catalogue names, optional force entries and a game system, builds the display
 * list through groupCatalogues (which relies on extractBaseName and applyDynamicSubGrouping),
 * picks the starting view and publishes it all in one state copy. Every public method launches a
 * coroutine that replaces _uiState with a copy changing only the fields it names, so observers of
 * uiState see whole snapshots. Navigation moves between CATALOGUES and FORCES: selectCatalogue
 * goes forward and goBackToCatalogues returns and clears the selection.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.GameSystem
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AddForceBottomSheetViewModel : ViewModel() {
    /**
     * Single mutable source of state; only this class writes it, always through copy so fields a
     * method does not name keep their current values.
     */
    private val _uiState = MutableStateFlow(AddForceBottomSheetUiState())

    /**
     * Read-only view of the state; the annotation exposes it to native callers as an observable
     * property.
     */
    @NativeCoroutinesState
    val uiState: StateFlow<AddForceBottomSheetUiState> = _uiState.asStateFlow()

    /**
     * Fills catalogues, displayItems and forceEntries, so the other methods act on empty state
     * until this has run; a second call rebuilds the display list from scratch.
     */
    fun initialize(catalogues: List<String>, forceEntries: List<String> = emptyList(), gameSystem: GameSystem? = null) {
        viewModelScope.coroutineScope.launch {
            val displayItems = groupCatalogues(catalogues, gameSystem)
            
            // Determine initial view based on criteria
            val initialView = when {
                // No catalogues shows the empty view even when force entries were passed.
                catalogues.isEmpty() -> AddForceView.EMPTY
                // Exactly one catalogue plus entries skips the catalogue list: ["Alpha"] with one
                // entry selects "Alpha" and opens FORCES directly, while one catalogue with no
                // entries still opens CATALOGUES.
                catalogues.size == 1 && forceEntries.isNotEmpty() -> {
                    // This write happens before the copy below, which reads _uiState.value again
                    // and therefore keeps the selection.
                    _uiState.value = _uiState.value.copy(selectedCatalogue = catalogues.first())
                    AddForceView.FORCES
                }
                else -> AddForceView.CATALOGUES
            }
            
            _uiState.value = _uiState.value.copy(
                catalogues = catalogues,
                displayItems = displayItems,
                forceEntries = forceEntries,
                view = initialView,
                gameSystem = gameSystem
            )
        }
    }

    /**
     * Passes straight through to initialize; unlike it, all three arguments must be given.
     */
    fun initializeWithGameSystem(catalogues: List<String>, forceEntries: List<String>, gameSystem: GameSystem?) {
        initialize(catalogues, forceEntries, gameSystem)
    }

    /**
     * Comparison function that puts Library catalogues and Legends last, then falls back to alphanumeric ordering
     * Uses CatalogueNameHelper
     */
    private fun compareWithLibraryAndLegendsLast(a: String, b: String): Int {
        return CatalogueNameHelper.compareWithLibraryAndLegendsLast(a, b)
    }

    /**
     * Applies dynamic sub-grouping based on common base names
     * Returns a list of GroupItem (either SubGroups or individual Catalogues)
     */
    private fun applyDynamicSubGrouping(catalogues: List<String>): List<GroupItem> {
        // Group by base name
        val baseNameMap = mutableMapOf<String, MutableList<String>>()
        // Names keep their input order inside each bucket until sorted below.
        catalogues.forEach { catalogue ->
            val baseName = extractBaseName(catalogue)
            baseNameMap.getOrPut(baseName) { mutableListOf() }.add(catalogue)
        }

        // Buckets follow plain string order of the base name, so ["Foo - A", "Foo [B]", "Bar"]
        // yields Catalogue("Bar") then SubGroup("Foo", both Foo names); only base names shared by
        // two or more catalogues become a sub-group.
        return baseNameMap.entries
            .sortedBy { it.key }
            .flatMap { (baseName, catalogueList) ->
                if (catalogueList.size > 1) {
                    // Multiple catalogues with same base name - create sub-group
                    val sortedList = catalogueList.sortedWith { a, b -> compareWithLibraryAndLegendsLast(a, b) }
                    listOf(GroupItem.SubGroup(baseName, sortedList))
                } else {
                    // Single catalogue - show directly
                    listOf(GroupItem.Catalogue(catalogueList.first()))
                }
            }
    }

    /**
     * Extracts the base name by cutting the name at the first " - " or " [" suffix
     */
    private fun extractBaseName(catalogueName: String): String {
        val dashIndex = catalogueName.indexOf(" - ")
        val bracketIndex = catalogueName.indexOf(" [")

        // When both markers occur the earlier one wins: "Alpha - Beta [X]" has the dash at 5 and
        // the bracket at 12, giving "Alpha"; a name with neither marker is its own base name.
        return when {
            dashIndex != -1 && bracketIndex != -1 -> catalogueName.substring(0, minOf(dashIndex, bracketIndex))
            dashIndex != -1 -> catalogueName.substring(0, dashIndex)
            bracketIndex != -1 -> catalogueName.substring(0, bracketIndex)
            else -> catalogueName
        }
    }

    /**
     * Groups catalogues using game-system-specific rules
     */
    private fun groupCatalogues(catalogues: List<String>, gameSystem: GameSystem?): List<CatalogueDisplayItem> {
        // A null result means there are no grouping rules, and the whole list is shown flat.
        val groupings = GameSystemUtils.getGroupingsForGameSystem(gameSystem)
        
        if (groupings == null) {
            // No grouping rules - show all catalogues individually
            // Sort with Library/Legends last, then alphabetically
            return catalogues
                .sortedWith { a, b -> compareWithLibraryAndLegendsLast(a, b) }
                .map { CatalogueDisplayItem.Catalogue(it) }
        }

        val groupedCatalogues = mutableMapOf<String, MutableList<String>>()
        val ungroupedCatalogues = mutableListOf<String>()

        // Each catalogue lands in exactly one place: the group name the rules return for it, or
        // the ungrouped list.
        catalogues.forEach { catalogue ->
            val groupName = GameSystemUtils.findGroupForCatalogue(catalogue, groupings)
            if (groupName != null) {
                groupedCatalogues.getOrPut(groupName) { mutableListOf() }.add(catalogue)
            } else {
                ungroupedCatalogues.add(catalogue)
            }
        }

        return buildList {
            // Groups are emitted by ascending priority; sortedBy is stable, so equal priorities
            // keep their order in the rule list, and groupings that matched no catalogue add
            // nothing.
            groupings.sortedBy { it.priority }.forEach { grouping ->
                groupedCatalogues[grouping.groupName]?.let { catalogueList ->
                    if (catalogueList.size > 1) {
                        // Two or more matches become a collapsible Group whose items are either
                        // base-name sub-groups or a flat sorted list, depending on the grouping's
                        // flag; a single match is flattened to a plain Catalogue in the else
                        // branch.
                        val groupItems = if (grouping.enableDynamicSubGrouping) {
                            // Apply dynamic sub-grouping for this group
                            applyDynamicSubGrouping(catalogueList)
                        } else {
                            // Show all catalogues in group without sub-grouping
                            // Sort with Library/Legends last, then alphabetically
                            val sortedList = catalogueList.sortedWith { a, b -> compareWithLibraryAndLegendsLast(a, b) }
                            sortedList.map { GroupItem.Catalogue(it) }
                        }
                        add(
                            CatalogueDisplayItem.Group(
                                name = grouping.groupName,
                                items = groupItems
                            )
                        )
                    } else {
                        // Single catalogue in group - show directly
                        catalogueList.forEach { catalogue ->
                            add(CatalogueDisplayItem.Catalogue(catalogue))
                        }
                    }
                }
            }

            // Handle ungrouped catalogues
            if (ungroupedCatalogues.isNotEmpty()) {
                // Apply dynamic sub-grouping to ungrouped catalogues
                val ungroupedItems = applyDynamicSubGrouping(ungroupedCatalogues)
                // Ungrouped catalogues always come after all grouped ones; their sub-groups become
                // TopLevelSubGroup entries, which toggleGroup leaves alone because it only matches
                // Group.
                ungroupedItems.forEach { groupItem ->
                    when (groupItem) {
                        is GroupItem.SubGroup -> {
                            // Show sub-groups as top-level items
                            add(CatalogueDisplayItem.TopLevelSubGroup(
                                baseName = groupItem.baseName,
                                catalogues = groupItem.catalogues
                            ))
                        }
                        is GroupItem.Catalogue -> {
                            // Show individual catalogues directly
                            add(CatalogueDisplayItem.Catalogue(groupItem.name))
                        }
                    }
                }
            }
        }
    }

    fun toggleGroup(groupName: String) {
        viewModelScope.coroutineScope.launch {
            // Only a Group whose name matches is flipped; an unknown name leaves every item as it
            // was.
            val updatedItems = _uiState.value.displayItems.map { item ->
                if (item is CatalogueDisplayItem.Group && item.name == groupName) {
                    item.copy(isExpanded = !item.isExpanded)
                } else {
                    item
                }
            }
            _uiState.value = _uiState.value.copy(displayItems = updatedItems)
        }
    }

    /**
     * Moves to the force list for the chosen catalogue; goBackToCatalogues is the reverse step and
     * clears the choice.
     */
    fun selectCatalogue(catalogueName: String) {
        viewModelScope.coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                selectedCatalogue = catalogueName,
                view = AddForceView.FORCES
            )
        }
    }

    fun goBackToCatalogues() {
        viewModelScope.coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                selectedCatalogue = null,
                view = AddForceView.CATALOGUES
            )
        }
    }

    /**
     * Sets the selection only, leaving the current view unchanged whichever it is.
     */
    fun updateSelectedCatalogueWithoutViewChange(catalogueName: String) {
        viewModelScope.coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                selectedCatalogue = catalogueName
            )
        }
    }

    /**
     * Replaces only the entries; the view is not re-evaluated, so the single-catalogue shortcut in
     * initialize does not apply here.
     */
    fun updateForceEntries(forceEntries: List<String>) {
        viewModelScope.coroutineScope.launch {
            _uiState.value = _uiState.value.copy(
                forceEntries = forceEntries
            )
        }
    }
}
