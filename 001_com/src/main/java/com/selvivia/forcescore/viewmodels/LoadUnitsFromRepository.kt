/*
 * Builds the research unit list for a ResearchViewModel from one repository and stores it,
 * together with the parsed catalogues, on the view model. It uses the repository's first version
 * and resolves the game system, either from a named file or by default. It then lists catalogue
 * names, narrowed to that game system's id when one is loaded, and loads every catalogue into a
 * map before any units are extracted. Units come from three sources in each non-library catalogue:
 * its visible entry links, its own selection entries, and the entries of libraries it imports.
 * They are deduplicated by id, cached, and reported on the Main dispatcher. Failures in a single
 * step are logged and the load carries on with less data. Anything uncaught goes to
 * reportParseFailure.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CatalogueLinkVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.viewmodels.ResearchViewModel.CatalogueUnit
import com.selvivia.forcesmodels.repository.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Parse units from the catalogues of [repository] (filtered by its game system, if one loads) and populate [viewModel]. */
internal suspend fun loadUnitsFromRepository(
    repository: Repository,
    gameSystemFilename: String?,
    viewModel: ResearchViewModel
) {
    // The outer catch only sees exceptions that the inner try blocks do not handle. Fields already
    // written before such an exception, such as cachedGameSystem, keep their values when it is
    // reported.
    try {
        ForcesLog.d("ResearchViewModel: Loading units from repository '${repository.name}', gameSystemFilename='$gameSystemFilename'")

        // Get the first version
        val version = repository.versions.firstOrNull()
        // Only the first entry of repository.versions is ever used, so the order of that list
        // decides which version is parsed. With none, the view model is told on Main and the
        // function returns before catalogueUnits or cachedCatalogues are touched.
        if (version == null) {
            ForcesLog.d("ResearchViewModel: No versions found for '${repository.name}'")
            withContext(Dispatchers.Main) { viewModel.reportNoVersions() }
            return
        }
        ForcesLog.d("ResearchViewModel: Using version '${version.name}' for '${repository.name}'")

        // Get the game system - use the specified file if provided
        val gameSystem: GameSystemVO? = try {
            ForcesLog.d("ResearchViewModel: Getting game system...")
            // A non-null filename picks the three-argument overload for that specific file.
            // Otherwise the two-argument overload chooses the game system.
            val gs: GameSystemVO = if (gameSystemFilename != null) {
                ForcesLog.d("ResearchViewModel: Loading specific game system file: $gameSystemFilename")
                viewModel.repositoryHelper.getGameSystem(repository, version, gameSystemFilename)
            } else {
                ForcesLog.d("ResearchViewModel: Loading default game system (first .gst file)")
                viewModel.repositoryHelper.getGameSystem(repository, version)
            }
            ForcesLog.d("ResearchViewModel: Got game system: ${gs.name} (ID: ${gs.id})")

            // The game system is cached before any catalogue work, so it reflects this load even
            // if later steps fail.
            viewModel.cachedGameSystem = gs
            gs
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to get game system: ${e.message}")
            e.printStackTrace()
            // Resetting to null on failure keeps a game system from an earlier load from staying
            // cached.
            viewModel.cachedGameSystem = null
            null
        }

        // Get catalogue names, filtered by gameSystemId when a game system is loaded
        val catalogueNames = try {
            // With no game system, catalogues are listed without a game-system filter. If listing
            // throws, the empty list makes both phases do nothing, and finishUnitsLoad still runs
            // with an empty unit list.
            if (gameSystem != null) {
                ForcesLog.d("ResearchViewModel: Getting catalogue names filtered by gameSystemId='${gameSystem.id}'...")
                val names = viewModel.repositoryHelper.getCatalogueNames(repository, version, gameSystem.id)
                ForcesLog.d("ResearchViewModel: Found ${names.size} catalogues for game system '${gameSystem.name}': $names")
                names
            } else {
                // If no game system loaded, fall back to getting all catalogues
                ForcesLog.d("ResearchViewModel: Getting all catalogue names (no game system loaded)...")
                val names = viewModel.repositoryHelper.getCatalogueNames(repository, version)
                ForcesLog.d("ResearchViewModel: Found ${names.size} catalogues: $names")
                names
            }
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to get catalogue names: ${e.message}")
            e.printStackTrace()
            emptyList<String>()
        }

        // Parse each catalogue and extract units (entrylinks and selectionentries)
        val units = mutableListOf<CatalogueUnit>()
        // Keyed by the file name returned from getCatalogueNames. Catalogues that fail to load are
        // simply absent, so links into them resolve to null later.
        val catalogues = mutableMapOf<String, CatalogueVO>()

        // Load all catalogues before processing any of them, so every catalogue
        // is available when resolving entry links

        // Phase 1: Load all catalogues
        ForcesLog.d("ResearchViewModel: PHASE 1 - Loading all catalogues...")
        // Each catalogue has its own try, so one bad file drops only that catalogue and the others
        // still load.
        for (catalogueName in catalogueNames) {
            try {
                ForcesLog.d("ResearchViewModel: Loading catalogue '$catalogueName'...")
                val catalogue = viewModel.repositoryHelper.getCatalogue(repository, version, catalogueName)
                // library is compared as a string ("true") in phase 2. Here it is only logged.
                val isLibrary = catalogue.library
                val entryCount = catalogue.selectionEntries?.size ?: 0
                val sharedEntryCount = catalogue.sharedSelectionEntries?.size ?: 0
                val entryLinkCount = catalogue.entryLinks?.size ?: 0
                ForcesLog.d("ResearchViewModel: Loaded catalogue '$catalogueName' - library=$isLibrary, entries=$entryCount, sharedEntries=$sharedEntryCount, entryLinks=$entryLinkCount")
                catalogues[catalogueName] = catalogue
            } catch (e: Exception) {
                ForcesLog.d("ResearchViewModel: ❌ Failed to load catalogue '$catalogueName': ${e.message}")
                e.printStackTrace()
            }
        }
        ForcesLog.d("ResearchViewModel: PHASE 1 complete - Loaded ${catalogues.size} catalogues")

        // Phase 2: Now parse units from all non-library catalogues
        ForcesLog.d("ResearchViewModel: PHASE 2 - Parsing units from catalogues...")
        // mutableMapOf keeps insertion order, so catalogues are visited in catalogueNames order.
        // This matters because distinctBy later keeps the first unit seen for each id.
        for ((catalogueFileName, catalogue) in catalogues) {
            // Use the catalogue's own name, falling back to the filename if it is blank
            val catalogueName = catalogue.name.trim().ifBlank { catalogueFileName }
            // An exception here skips the rest of this catalogue only. Units it had already added
            // to the list stay there.
            try {
                ForcesLog.d("ResearchViewModel: Parsing units from catalogue '$catalogueName'...")

                // Skip library catalogues
                if (catalogue.library == "true") {
                    ForcesLog.d("ResearchViewModel: Skipping library catalogue '$catalogueName' for unit extraction (library catalogues only contain definitions)")
                    continue
                }

                // Only extract units from game catalogues (not library catalogues)
                ForcesLog.d("ResearchViewModel: Processing non-library catalogue '$catalogueName' for units...")

                // PHASE 1: Process entrylinks (primary source for unit references)
                val entryLinks = catalogue.entryLinks ?: emptyList()
                ForcesLog.d("ResearchViewModel: Catalogue '$catalogueName' has ${entryLinks.size} entryLinks to process")
                
                // Track processing stats
                var processedEntryLinks = 0
                var skippedEntryLinks = 0
                var addedUnits = 0
                
                // The three counters feed only the summary log line and do not affect which units
                // are added.
                for (entryLink in entryLinks) {
                    processedEntryLinks++
                    
                    // Only visible selectionEntry links
                    if (entryLink.type == "selectionEntry" && entryLink.hidden != "true") {
                        // Find the target selection entry from this catalogue or the other loaded catalogues
                        val targetEntry = viewModel.findSelectionEntry(entryLink.targetId, catalogue, catalogues.values.toList())
                        
                        // findSelectionEntry gets both this catalogue and all loaded catalogues,
                        // so a target can live in another file. A null result only counts the link
                        // as skipped.
                        if (targetEntry != null) {
                            if (viewModel.isUnitEntry(targetEntry)) {
                                addedUnits++
                                // Get primary cost from entry link costs or target entry
                                val primaryCost = ptsCost(entryLink.costs)
                                    ?: ptsCost(targetEntry.costs)

                                // Get battlefield role from entry link categories (priority) or target entry categories
                                val entryLinkCategories = entryLink.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                val targetCategories = targetEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                // Link categories are placed ahead of the target's categories in
                                // the combined list passed to findBestBattlefieldRole. Duplicate
                                // names are kept.
                                val allCategories = entryLinkCategories + targetCategories
                                val battlefieldRole = viewModel.findBestBattlefieldRole(allCategories)

                                // The id is the display name, an underscore, and the target's id,
                                // e.g. "Orks_abc1". If the same target is also a direct selection
                                // entry of this catalogue, both units get that id, and distinctBy
                                // keeps this entry-link version because links are processed first.
                                units.add(
                                    CatalogueUnit(
                                        id = "${catalogueName}_${targetEntry.id}",
                                        name = targetEntry.name,
                                        catalogueName = catalogueName,
                                        points = primaryCost,
                                        role = battlefieldRole,
                                        selectionEntry = targetEntry,
                                        entryLink = entryLink,
                                        sourceCatalogue = catalogue  // Store source catalogue
                                    )
                                )
                            } else {
                                skippedEntryLinks++
                                ForcesLog.d("ResearchViewModel: ❌ Skipped '${targetEntry.name}' (failed isUnitEntry: type='${targetEntry.type}', hidden='${targetEntry.hidden}')")
                            }
                        } else {
                            skippedEntryLinks++
                            ForcesLog.d("ResearchViewModel: ❌ Could not find targetEntry for '${entryLink.name}' (targetId='${entryLink.targetId}')")
                        }
                    } else {
                        skippedEntryLinks++
                    }
                }
                
                // Log summary for this catalogue
                ForcesLog.d("ResearchViewModel: [HHLI-DEBUG] Catalogue '$catalogueName' summary: processed=$processedEntryLinks, skipped=$skippedEntryLinks, added=$addedUnits")

                // PHASE 2: Also process selectionentries categorized as units
                // This catches units defined directly in the catalogue
                // Check if this is Middle-earth SBG to handle special categorization
                val isMiddleEarth = gameSystem?.name?.contains("Middle-Earth", ignoreCase = true) == true

                for (selectionEntry in catalogue.selectionEntries ?: emptyList()) {
                    // isMiddleEarth is true only when a game system loaded and its name contains
                    // "Middle-Earth" ignoring case. Without a game system it is false.
                    if (viewModel.isUnitEntry(selectionEntry, isMiddleEarth)) {
                        // Direct entries have no link, so only the entry's own costs are used,
                        // with no fallback.
                        val primaryCost = ptsCost(selectionEntry.costs)

                        // Use Battlefield Role category, not keywords
                        val selectionCategories = selectionEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                        val battlefieldRole = viewModel.findBestBattlefieldRole(selectionCategories)

                        // A null entryLink marks a unit that was defined directly in the catalogue
                        // rather than reached through a link.
                        units.add(
                            CatalogueUnit(
                                id = "${catalogueName}_${selectionEntry.id}",
                                name = selectionEntry.name,
                                catalogueName = catalogueName,
                                points = primaryCost,
                                role = battlefieldRole,
                                selectionEntry = selectionEntry,
                                entryLink = null,  // No entry link for directly defined units
                                sourceCatalogue = catalogue  // Store source catalogue
                            )
                        )
                    }
                }

                // PHASE 3: Process imported library catalogue entries (if this catalogue imports libraries)
                val allCataloguesList = catalogues.values.toList()
                // Only links whose importRootEntries is exactly "true" pull in library content.
                for (catalogueLink in catalogue.catalogueLinks ?: emptyList()) {
                    // The linked catalogue is matched first by id among the loaded catalogues,
                    // then by using the link name as a map key. Since map keys are file names, the
                    // fallback matches only when the link name equals a loaded file name.
                    if (catalogueLink.importRootEntries == "true") {
                        // Match by targetId, falling back to the link name as catalogue key
                        val linkedCatalogue = catalogues.values.firstOrNull { it.id == catalogueLink.targetId }
                            ?: catalogues[catalogueLink.name]
                        // A missing library skips only this link, and the remaining links of the
                        // catalogue are still processed.
                        if (linkedCatalogue == null) {
                            ForcesLog.d("ResearchViewModel: ⚠️ Linked catalogue not loaded for link '${catalogueLink.name}' (targetId=${catalogueLink.targetId})")
                            continue
                        }

                        // Process entryLinks from linked library
                        for (libEntryLink in linkedCatalogue.entryLinks ?: emptyList()) {
                            // import is rejected only when it equals "false". Null or other values
                            // allow the entry.
                            if (libEntryLink.type == "selectionEntry" &&
                                libEntryLink.hidden != "true" &&
                                libEntryLink.import != "false") {
                                // Resolve against all loaded catalogues
                                val targetEntry = viewModel.findSelectionEntry(
                                    libEntryLink.targetId,
                                    linkedCatalogue,
                                    allCataloguesList
                                )
                                // The linked library, not the importing catalogue, is passed as
                                // the local context for resolving the target.
                                if (targetEntry != null && viewModel.isUnitEntry(targetEntry)) {
                                    val primaryCost = ptsCost(libEntryLink.costs)
                                        ?: ptsCost(targetEntry.costs)
                                    // Get battlefield role from entry link categories (priority) or target entry categories
                                    val libEntryLinkCategories = libEntryLink.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                    val libTargetCategories = targetEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                    val allCategories = libEntryLinkCategories + libTargetCategories
                                    val battlefieldRole = viewModel.findBestBattlefieldRole(allCategories)

                                    // The unit is credited to the importing catalogue's name. For
                                    // example, one library imported by "A" and "B" yields "A_x"
                                    // and "B_x", two distinct units that both survive
                                    // deduplication.
                                    units.add(
                                        CatalogueUnit(
                                            id = "${catalogueName}_${targetEntry.id}",
                                            name = targetEntry.name,
                                            catalogueName = catalogueName,
                                            points = primaryCost,
                                            role = battlefieldRole,
                                            selectionEntry = targetEntry,
                                            entryLink = libEntryLink,  // Store entry link
                                            sourceCatalogue = catalogue  // Store source catalogue (the CURRENT catalogue, not the linked one)
                                        )
                                    )
                                }
                            }
                        }

                        // Also process direct selectionEntries from linked library
                        for (libEntry in linkedCatalogue.selectionEntries ?: emptyList()) {
                            // A library's own selection entries are attributed the same way as its
                            // linked entries: the id, catalogueName and sourceCatalogue all come
                            // from the importer.
                            if (viewModel.isUnitEntry(libEntry)) {
                                val primaryCost = ptsCost(libEntry.costs)
                                // Use Battlefield Role category, not keywords
                                val libCategories = libEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                val battlefieldRole = viewModel.findBestBattlefieldRole(libCategories)

                                units.add(
                                    CatalogueUnit(
                                        id = "${catalogueName}_${libEntry.id}",
                                        name = libEntry.name,
                                        catalogueName = catalogueName,
                                        points = primaryCost,
                                        role = battlefieldRole,
                                        selectionEntry = libEntry,
                                        entryLink = null,  // No entry link for directly defined units
                                        sourceCatalogue = catalogue  // Store source catalogue (the CURRENT catalogue, not the linked one)
                                    )
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // catalogueName is the resolved display name, so this log line matches the ids of
                // units that were already added.
                ForcesLog.d("ResearchViewModel: Failed to parse catalogue '$catalogueName': ${e.message}")
                e.printStackTrace()
            }
        }
        ForcesLog.d("ResearchViewModel: PHASE 2 complete - Parsed ${units.size} units total")
        
        // Check if Vampire units were found
        val vampireUnits = units.filter { it.name.contains("Vampire", ignoreCase = true) }
        // This name check only writes log lines. It does not filter or change the unit list.
        if (vampireUnits.isNotEmpty()) {
            ForcesLog.d("ResearchViewModel: ✅ Found ${vampireUnits.size} Vampire units:")
            vampireUnits.forEach { ForcesLog.d("ResearchViewModel:    - ${it.name} (catalogue: ${it.catalogueName}, cost: ${it.points})") }
        } else {
            ForcesLog.d("ResearchViewModel: ⚠️ NO Vampire units found in any catalogue")
        }

        // Get distinct units
        val distinctUnits = units.distinctBy { it.id }

        // Cache catalogues on load
        viewModel.catalogueUnits = distinctUnits
        // catalogueUnits holds the deduplicated list. The catalogues are re-keyed from file name
        // to the trimmed display name, and associate keeps the last one when two catalogues share
        // a name, so one of them is dropped from cachedCatalogues.
        viewModel.cachedCatalogues = catalogues.entries.associate { (originalKey, catalogue) ->
            val resolvedName = catalogue.name.trim().ifBlank { originalKey }
            resolvedName to catalogue
        }
        // Counts units dropped by distinctBy, e.g. 120 collected and 115 distinct gives 5.
        val removedCount = units.size - distinctUnits.size
        if (removedCount > 0) {
            ForcesLog.d("ResearchViewModel: Removed $removedCount duplicate units")
        }
        ForcesLog.d("ResearchViewModel: ✅ Successfully loaded ${distinctUnits.size} units from repository ${repository.name}")
        ForcesLog.d("ResearchViewModel: Sample units: ${distinctUnits.take(5).map { it.name }}")

        // finishUnitsLoad runs on Main only after both cached fields above have been assigned.
        withContext(Dispatchers.Main) { viewModel.finishUnitsLoad() }
    } catch (e: Exception) {
        // Failures from phases that have their own catch never reach here. They shrink the result
        // instead of reporting a failure.
        withContext(Dispatchers.Main) { viewModel.reportParseFailure(e) }
    }
}
