/*
 * Fills the ResearchViewModel with the units a user can browse from one repository, using only the
 * repository's first version. It first resolves a game system, which is optional, then lists
 * catalogue names, filtered by that system's id when one was found. Phase one parses every
 * catalogue into a name-keyed map. Phase two pulls unit entries from each non-library catalogue's
 * entry links, its direct selection entries and the root entries of catalogues it imports. Phase
 * two runs only after phase one has finished because target lookups search the whole map. At the
 * end it writes catalogueUnits, cachedCatalogues, cachedGameSystem and _state, then calls
 * updateAvailableCatalogues.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.viewmodels.ResearchViewModel.CatalogueUnit
import com.selvivia.forcesmodels.repository.Repository

/**
 * ResearchViewModelUnitLoader.kt
 *
 * Extension function for ResearchViewModel that loads catalog units from a repository.
 */

/**
 * Load units from repository.
 *
 * @param repository The BattleScribe repository to load units from
 * @param gameSystemFilename Optional game system filename to filter catalogues
 */
internal suspend fun ResearchViewModel.loadUnitsFromRepository(repository: Repository, gameSystemFilename: String? = null) {
    try {
        println("ResearchViewModel: Loading units from repository '${repository.name}', gameSystemFilename='$gameSystemFilename'")

        // Get the default version
        val version = repository.versions.firstOrNull()
        // An empty version list stops the load here, before any game system or catalogue is
        // fetched, so catalogueUnits and cachedCatalogues keep whatever an earlier load left in
        // them.
        if (version == null) {
            println("ResearchViewModel: No versions found for '${repository.name}'")
            _state.value = _state.value.copy(isLoading = false, error = "No versions available for this repository")
            return
        }
        println("ResearchViewModel: Using version '${version.name}' for '${repository.name}'")

        // Load the specified game system, or the default one
        val gameSystem: GameSystemVO? = try {
            println("ResearchViewModel: Getting game system...")
            // With a filename, that exact game system file is requested; otherwise the
            // two-argument overload of repositoryHelper decides which system to return.
            val gs = if (gameSystemFilename != null) {
                println("ResearchViewModel: Loading specific game system file: $gameSystemFilename")
                repositoryHelper.getGameSystem(repository, version, gameSystemFilename)
            } else {
                println("ResearchViewModel: Loading default game system (first .gst file)")
                repositoryHelper.getGameSystem(repository, version)
            }
            println("ResearchViewModel: Got game system: ${gs.name} (ID: ${gs.id})")
            cachedGameSystem = gs
            gs
        } catch (e: Exception) {
            println("ResearchViewModel: Failed to get game system: ${e.message}")
            e.printStackTrace()
            cachedGameSystem = null
            null
        }

        // Get catalogue names belonging to the selected game system
        val catalogueNames = try {
            if (gameSystem != null) {
                println("ResearchViewModel: Getting catalogue names filtered by gameSystemId='${gameSystem.id}'...")
                val names = repositoryHelper.getCatalogueNames(repository, version, gameSystem.id)
                println("ResearchViewModel: Found ${names.size} catalogues for game system '${gameSystem.name}': $names")
                names
            } else {
                println("ResearchViewModel: Getting all catalogue names (no game system loaded)...")
                val names = repositoryHelper.getCatalogueNames(repository, version)
                println("ResearchViewModel: Found ${names.size} catalogues: $names")
                names
            }
        } catch (e: Exception) {
            println("ResearchViewModel: Failed to get catalogue names: ${e.message}")
            e.printStackTrace()
            // A failure here ends the load with isLoading false and an error message, and no unit
            // list or catalogue cache is touched.
            _state.value = _state.value.copy(isLoading = false, error = "Failed to load catalogue names: ${e.message}")
            return
        }

        // allUnits may hold the same id several times when one entry is reached by more than one
        // path; duplicates are removed only after phase two. parsedCatalogues is keyed by
        // catalogue name.
        val allUnits = mutableListOf<CatalogueUnit>()
        val parsedCatalogues = mutableMapOf<String, CatalogueVO>() // catalogueName -> parsed CatalogueVO

        // PHASE 1: Load all catalogues first
        println("ResearchViewModel: PHASE 1 - Loading all catalogues...")
        // Each catalogue is parsed on its own. One that fails is logged and left out of the map,
        // so later links into it fail to resolve instead of aborting the whole load.
        catalogueNames.forEach { catalogueName ->
            try {
                println("ResearchViewModel: Loading catalogue '$catalogueName'...")
                val catalogue: CatalogueVO = repositoryHelper.getCatalogue(repository, version, catalogueName)
                println("ResearchViewModel: Loaded catalogue '$catalogueName' - library=${catalogue.library}, entries=${catalogue.selectionEntries?.size ?: 0}, sharedEntries=${catalogue.sharedSelectionEntries?.size ?: 0}, entryLinks=${catalogue.entryLinks?.size ?: 0}")
                parsedCatalogues[catalogueName] = catalogue
            } catch (e: Exception) {
                println("ResearchViewModel: ❌ Failed to load catalogue '$catalogueName': ${e.message}")
                e.printStackTrace()
            }
        }
        println("ResearchViewModel: PHASE 1 complete - Loaded ${parsedCatalogues.size} catalogues")

        // PHASE 2: Parse units from all loaded catalogues
        println("ResearchViewModel: PHASE 2 - Parsing units from catalogues...")
        // Phase two reads the complete parsedCatalogues map, because a link may point into a
        // catalogue that comes later in the name list.
        parsedCatalogues.forEach { (catalogueName, catalogue) ->
            try {
                println("ResearchViewModel: Parsing units from catalogue '$catalogueName'...")

                // Check if this is a library catalogue - if so, skip unit extraction but keep it in the map
                if (catalogue.library == "true") {
                    println("ResearchViewModel: Skipping library catalogue '$catalogueName' for unit extraction (library catalogues only contain definitions)")
                } else {
                    // Non-library catalogue - parse units normally
            println("ResearchViewModel: Processing non-library catalogue '$catalogueName' for units...")

            // Parse units from entryLinks
            println("ResearchViewModel: Catalogue '$catalogueName' has ${catalogue.entryLinks?.size ?: 0} entryLinks to process")
            var processedEntryLinks = 0
            var skippedEntryLinks = 0
            var addedFromEntryLinks = 0
            // Only links of type "selectionEntry" whose hidden is not "true" are candidates. The
            // three counters are used only by the summary log below.
            catalogue.entryLinks?.forEach { entryLink ->
                processedEntryLinks++
                if (entryLink.type == "selectionEntry" && entryLink.hidden != "true") {
                    // findSelectionEntry is given the current catalogue and every parsed
                    // catalogue, so a link whose target lives in a library catalogue can still
                    // resolve.
                    val targetEntry = findSelectionEntry(entryLink.targetId, catalogue, parsedCatalogues.values.toList())
                    if (targetEntry != null && isUnitEntry(targetEntry)) {
                        addedFromEntryLinks++

                        // Extract cost from entryLink costs
                        val primaryCost = entryLink.costs?.firstOrNull { it.name == "pts" || it.name == "Points" }
                            ?.value?.toDoubleOrNull()?.toInt()?.toString()

                        // Collect categories from both entryLink and targetEntry
                        val entryLinkCategories = entryLink.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                        val targetEntryCategories = targetEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                        // Categories from the link and from the target are concatenated, repeats
                        // included, and findBestBattlefieldRole picks one role from the combined
                        // list.
                        val allCategories = entryLinkCategories + targetEntryCategories

                        // Detect role from all collected categories
                        val role = findBestBattlefieldRole(allCategories)

                        // Points come only from the link's own cost named "pts" or "Points", never
                        // from the target entry. A value of "95.0" becomes "95" through Double and
                        // then Int, while a missing or non-numeric cost gives null. The id joins
                        // catalogue and entry, so catalogue "Orcs" with entry "a1" gives
                        // "Orcs_a1", the key used by distinctBy later.
                        allUnits.add(
                            CatalogueUnit(
                                id = "${catalogueName}_${targetEntry.id}",
                                name = targetEntry.name,
                                catalogueName = catalogueName,
                                points = primaryCost,
                                role = role,
                                selectionEntry = targetEntry,
                                entryLink = entryLink,
                                sourceCatalogue = catalogue
                            )
                        )
                    } else {
                        // A link counts as skipped either when no target was found or when
                        // isUnitEntry rejected the target; the log says which case applied.
                        skippedEntryLinks++
                        if (targetEntry == null) {
                            println("ResearchViewModel: ❌ Could not find targetEntry for '${entryLink.name}' (targetId='${entryLink.targetId}')")
                        } else {
                            println("ResearchViewModel: ❌ Skipped '${targetEntry.name}' (failed isUnitEntry: type='${targetEntry.type}', hidden='${targetEntry.hidden}')")
                        }
                    }
                } else {
                    skippedEntryLinks++
                }
            }

            println("ResearchViewModel: [HHLI-DEBUG] Catalogue '$catalogueName' summary: processed=$processedEntryLinks, skipped=$skippedEntryLinks, added=$addedFromEntryLinks")

            // Also check direct selectionEntries for compatibility
            val gameSystemName = gameSystem?.name ?: ""
            // The flag is a case-insensitive substring test on the game system name, and with no
            // game system the empty name makes it false. This direct-entry path is the only place
            // that passes the flag to isUnitEntry.
            val isMiddleEarth = gameSystemName.contains("Middle-Earth", ignoreCase = true)
            catalogue.selectionEntries?.forEach { selectionEntry ->
                if (isUnitEntry(selectionEntry, isMiddleEarth)) {
                    // Extract cost from selectionEntry costs
                    val primaryCost = selectionEntry.costs?.firstOrNull { it.name == "pts" || it.name == "Points" }
                        ?.value?.toDoubleOrNull()?.toInt()?.toString()

                    // Extract role from categoryLinks
                    val categories = selectionEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                    val role = findBestBattlefieldRole(categories)

                    // Direct entries take their cost from the entry itself and are stored with
                    // entryLink set to null.
                    allUnits.add(
                        CatalogueUnit(
                            id = "${catalogueName}_${selectionEntry.id}",
                            name = selectionEntry.name,
                            catalogueName = catalogueName,
                            points = primaryCost,
                            role = role,
                            selectionEntry = selectionEntry,
                            entryLink = null,
                            sourceCatalogue = catalogue
                        )
                    )
                }
            }

            // Pass available catalogues for linked library resolution
            val availableCatalogues = parsedCatalogues.values.toList()

            // Process catalogueLinks that import rootEntries from other catalogues
            catalogue.catalogueLinks?.forEach { catalogueLink ->
                if (catalogueLink.importRootEntries == "true") {
                    // Try to find linked catalogue by targetId first, fall back to name
                    val linkedCatalogue = parsedCatalogues.values.firstOrNull { it.id == catalogueLink.targetId }
                        ?: parsedCatalogues[catalogueLink.name]

                    // The linked catalogue is looked up by id among the parsed catalogues first,
                    // then by the link's name as a map key. If it is still missing, only a warning
                    // is logged and the import is skipped.
                    if (linkedCatalogue == null) {
                        println("ResearchViewModel: ⚠️ Linked catalogue not loaded for link '${catalogueLink.name}' (targetId=${catalogueLink.targetId})")
                    } else {

                    // Scan entryLinks from the linked catalogue for units
                    linkedCatalogue.entryLinks?.forEach { linkedEntryLink ->
                        // Process visible, imported entryLinks that point to selection entries
                        if (linkedEntryLink.type == "selectionEntry" && linkedEntryLink.hidden != "true" && linkedEntryLink.import != "false") {
                            // Imported links also need an import value other than "false". Target
                            // resolution starts in the linked catalogue, not in the importing one.
                            val targetEntry = findSelectionEntry(linkedEntryLink.targetId, linkedCatalogue, availableCatalogues)
                            if (targetEntry != null && isUnitEntry(targetEntry)) {
                                // Extract cost from entryLink OR selectionEntry
                                val primaryCost = linkedEntryLink.costs?.firstOrNull { it.name == "pts" || it.name == "Points" }
                                    ?.value?.toDoubleOrNull()?.toInt()?.toString()
                                    ?: targetEntry.costs?.firstOrNull { it.name == "pts" || it.name == "Points" }
                                        ?.value?.toDoubleOrNull()?.toInt()?.toString()

                                // Collect categories from both entryLink and targetEntry
                                val entryLinkCategories = linkedEntryLink.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                val targetEntryCategories = targetEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                                val allCategories = entryLinkCategories + targetEntryCategories

                                // Detect role
                                val role = findBestBattlefieldRole(allCategories)

                                // Unlike the catalogue's own links, cost here falls back to the
                                // target entry when the link has none. The unit is credited to the
                                // importing catalogue: the id prefix, catalogueName and
                                // sourceCatalogue all refer to it and not to linkedCatalogue. So
                                // one entry imported by two catalogues produces two separate
                                // units.
                                allUnits.add(
                                    CatalogueUnit(
                                        id = "${catalogueName}_${targetEntry.id}",
                                        name = targetEntry.name,
                                        catalogueName = catalogueName,
                                        points = primaryCost,
                                        role = role,
                                        selectionEntry = targetEntry,
                                        entryLink = linkedEntryLink,
                                        sourceCatalogue = catalogue
                                    )
                                )
                            }
                        }
                    }

                    // Also check direct selectionEntries in the linked catalogue
                    linkedCatalogue.selectionEntries?.forEach { linkedEntry ->
                        if (isUnitEntry(linkedEntry)) {
                            val primaryCost = linkedEntry.costs?.firstOrNull { it.name == "pts" || it.name == "Points" }
                                ?.value?.toDoubleOrNull()?.toInt()?.toString()

                            // Direct entries of the linked catalogue are checked by isUnitEntry
                            // without the Middle-Earth flag and are also credited to the importing
                            // catalogue.
                            val categories = linkedEntry.categoryLinks?.mapNotNull { it.name } ?: emptyList()
                            val role = findBestBattlefieldRole(categories)

                            allUnits.add(
                                CatalogueUnit(
                                    id = "${catalogueName}_${linkedEntry.id}",
                                    name = linkedEntry.name,
                                    catalogueName = catalogueName,
                                    points = primaryCost,
                                    role = role,
                                    selectionEntry = linkedEntry,
                                    entryLink = null,
                                    sourceCatalogue = catalogue
                                )
                            )
                        }
                    }
                    }
                }
            }
            } // End of else block for non-library catalogues
        } catch (e: Exception) {
            // Units this catalogue added before the exception stay in allUnits, and the remaining
            // catalogues are still processed.
            println("ResearchViewModel: Failed to parse catalogue '$catalogueName': ${e.message}")
            e.printStackTrace()
        }
    }
    println("ResearchViewModel: PHASE 2 complete - Parsed ${allUnits.size} units total")

    // Check if any Vampire units were loaded
    val vampireUnits = allUnits.filter { it.name.contains("Vampire", ignoreCase = true) }
    // This block only logs and has no effect on the units that are stored.
    if (vampireUnits.isNotEmpty()) {
        println("ResearchViewModel: ✅ Found ${vampireUnits.size} Vampire units:")
        vampireUnits.forEach { unit ->
            println("ResearchViewModel:    - ${unit.name} (catalogue: ${unit.catalogueName}, cost: ${unit.points})")
        }
    } else {
        println("ResearchViewModel: ⚠️ NO Vampire units found in any catalogue")
    }

            // Remove duplicates based on ID
        val distinctUnits = allUnits.distinctBy { it.id }

        // distinctBy keeps the first unit for each id. Entry links are processed before direct
        // entries, so an entry reached both ways in one catalogue keeps its link version, with the
        // link's cost and entryLink.
        catalogueUnits = distinctUnits

        // The parsedCatalogues map is keyed by name, giving us unique entries
        cachedCatalogues = parsedCatalogues

        // For example, 12 collected units with 10 distinct ids log 2 removed duplicates.
        val duplicatesRemoved = allUnits.size - distinctUnits.size
        if (duplicatesRemoved > 0) {
            println("ResearchViewModel: Removed $duplicatesRemoved duplicate units")
        }
        println("ResearchViewModel: ✅ Successfully loaded ${distinctUnits.size} units from repository ${repository.name}")
        println("ResearchViewModel: Sample units: ${distinctUnits.take(5).map { it.name }}")

        _state.value = _state.value.copy(isLoading = false)
        // By this point catalogueUnits, cachedCatalogues and the cleared loading flag are all in
        // place, so updateAvailableCatalogues runs against the new data.
        updateAvailableCatalogues()

    } catch (e: Exception) {
        // Reached by exceptions that escape the inner handlers. If the failure comes before the
        // assignments above, catalogueUnits and cachedCatalogues keep their previous values.
        _state.value = _state.value.copy(isLoading = false, error = "Failed to parse catalogues: ${e.message}")
    }
}
