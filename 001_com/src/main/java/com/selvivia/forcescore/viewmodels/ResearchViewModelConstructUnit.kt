package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcesmodels.GenericUnit

/**
 * Constructs a GenericUnit from a SearchResult.
 *
 * Uses SelectionConstructor to include default wargear and build the unit.
 *
 * @param result The SearchResult to construct from
 * @return Pair of (GenericUnit with wargear, RosterEditingResources for validation)
 */
internal suspend fun ResearchViewModel.constructUnit(result: SearchResult): Pair<GenericUnit, RosterEditingResources> {
    // Each missing piece throws a plain Exception with a message, so callers must catch it. Cache
    // lookups run before the repository is checked.
    ForcesLog.d("ResearchViewModel: Constructing unit for '${result.name}'")

    // Find the unit in cached data
    val cached = catalogueUnits.find { it.id == result.id }
        ?: throw Exception("Unit not found in cache")

    // Get the SelectionEntryVO - this is what SelectionConstructor needs
    val entry = cached.selectionEntry as? SelectionEntryVO
        ?: throw Exception("Invalid selection entry data")

    // Prefer the catalogue stored in CatalogueUnit, fall back to the catalogue cache
    val catalogue = cached.sourceCatalogue
        ?: cachedCatalogues[cached.catalogueName]
        ?: throw Exception("Catalogue not found in cache")

    // Get game system from cache
    val gameSystem = cachedGameSystem
        ?: throw Exception("Game system not loaded")

    // Set up editing resources for this catalogue
    ForcesLog.d("ResearchViewModel: Setting up RosterEditingResources...")
    // Game system and catalogue are set before any linked catalogue is added, and the same object
    // is returned with the unit.
    val resources = RosterEditingResources().apply {
        this.gameSystem = gameSystem
        this.catalogue = catalogue
    }

    // Repository and version used to resolve linked catalogues
    val selectedRepo = _state.value.selectedRepository
        ?: throw Exception("No repository selected")
    // Only the first listed version is used; an empty list throws.
    val selectedVer = selectedRepo.versions.firstOrNull()
        ?: throw Exception("No version available")

    // Load linked catalogues from links
    val links = catalogue.catalogueLinks
    // Null links means no linked catalogues. A link that fails is logged and skipped, so the unit
    // is still built from the links that did resolve.
    links?.forEach { link ->
        try {
            // Clean up the name by removing common BattleScribe symbols/prefixes
            var cleanName = link.name
                .removePrefix("þ ")
                .removePrefix("✦ ")
                .removePrefix("❖ ")
                .removePrefix("◆ ")
                .removePrefix("★ ")
                .removePrefix("☆ ")
                .trim()

            // Prefixes are stripped in the order listed, so "★ þ Foo" becomes "þ Foo": "þ " was
            // checked before "★ " was removed.
            val linkedCat = repositoryHelper.getCatalogue(
                selectedRepo,
                selectedVer,
                cleanName
            )
            resources.addLinkedCatalogue(linkedCat)
        } catch (e: Exception) {
            // Some links may not resolve - log and continue
            ForcesLog.d("ResearchViewModel: Failed to load linked catalogue '${link.name}': ${e.message}")
        }
    }

    // Use SelectionConstructor to set up the unit with defaults and wargear
    ForcesLog.d("ResearchViewModel: Constructing full selection with defaults...")

    // Use entryLink if available - it includes costs
    val entryLink = cached.entryLink
    // Both branches read resources.linked, so every linked catalogue must be added above this
    // point.
    val fullSelection = if (entryLink != null) {
        ForcesLog.d("ResearchViewModel: Using entryLink for construction (includes costs)")
        SelectionConstructor.construct(entryLink, resources, entry, catalogue, resources.linked)
    } else {
        ForcesLog.d("ResearchViewModel: Using entry only for construction (no entryLink)")
        SelectionConstructor.construct(entry, resources, catalogue, resources.linked)
    }

    // Build initial GenericUnit using the appropriate builder for this game system
    val undecoratedUnit = buildGenericUnitForGameSystem(fullSelection, gameSystem, resources)
        ?: throw Exception("Unsupported game system: ${gameSystem.name} (repository: ${selectedRepo.name})")

    // Return the unit with catalogue context (including linked catalogues)
    return Pair(undecoratedUnit, resources)
}
