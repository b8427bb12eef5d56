/*
 * Holds one game system and its catalogues, builds a roster from them, and lets a picker UI choose
 * catalogues and force entries, add or remove forces, and edit cost limits, publishing everything
 * through a single StateFlow of ComposeForceMakeupUiState. initializeWithGameSystem must run
 * first: until its coroutine has built rosterVO, addForce and removeForce return without doing
 * anything. Adding or removing a force changes rosterVO.forces and the UI force list together,
 * then re-runs constraint validation and cost totals in that order. Catalogue lookups accept a
 * display name, an id or a ".cat" filename, and registerCatalogueMapping adds filename aliases.
 * setCatalogueLoader must be called before linked catalogues can be loaded.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForceFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostFieldTotals
import com.selvivia.forcescore.usecases.ProcessCatalogueLinksUseCase
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.RosterConstructor
import com.selvivia.forcesmodels.GameSystem
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared ViewModel managing state for the Compose Force Makeup UI.
 */
open class ComposeForceMakeupViewModel(
    var rosterName: String = "",
    var gameSystemName: String = "",
    var repositoryId: String = ""
) : ViewModel() {

    /**
     * Stays null until setCatalogueLoader is called; while it is null, loadLinkedCatalogues
     * returns an empty list, so addForce goes ahead without processing linked catalogues.
     */
    private var catalogueLoader: CatalogueLoader? = null
    /**
     * This is the single writable state. Each update replaces the whole value with a copy, so when
     * a method writes it several times in a row, each later write must start from the current
     * value.
     */
    internal val _uiState = MutableStateFlow(viewModelScope, ComposeForceMakeupUiState())
    /**
     * Read-only view of _uiState for observers; on native targets the annotation exposes it as
     * observable state.
     */
    @NativeCoroutinesState
    val uiState: StateFlow<ComposeForceMakeupUiState> = _uiState.asStateFlow()

    /**
     * Set synchronously by initializeWithGameSystem; while it is null, createInitialRoster and
     * addForce return early.
     */
    protected var gameSystem: GameSystemVO? = null
    /**
     * The same list instance is kept and only its contents are replaced, so each lookup sees the
     * latest set passed to initializeWithGameSystem.
     */
    protected var catalogues: MutableList<CatalogueVO> = mutableListOf()
    /**
     * Built by createInitialRoster. addForce, addSyntheticWarbandForce and removeForce change its
     * forces list in place, and updateCostLimit writes into its costLimits.
     */
    protected var rosterVO: RosterVO? = null
    /**
     * Maps a display name to its filename; findCatalogueByName searches it in reverse, from
     * filename to display name.
     */
    protected val catalogueNameToFilename = mutableMapOf<String, String>()

    /**
     * Only writes the constructor arguments to the log; no state is set up here.
     */
    init {
        ForcesLog.d("========================================")
        ForcesLog.d("ComposeForceMakeupViewModel (Shared): CONSTRUCTOR")
        ForcesLog.d("  rosterName=$rosterName")
        ForcesLog.d("  gameSystemName=$gameSystemName")
        ForcesLog.d("  repositoryId=$repositoryId")
        ForcesLog.d("========================================")
    }

    /**
     * Register a mapping between display name and filename for a catalogue
     * This allows findCatalogueByName to match either the display name or filename
     */
    fun registerCatalogueMapping(displayName: String, filename: String) {
        // A later call with the same display name overwrites the earlier filename.
        catalogueNameToFilename[displayName] = filename
    }

    /**
     * The catalogue list is copied into the existing list, so later changes to the caller's list
     * have no effect here. Calling this again builds a fresh roster and resets the UI force list
     * to empty.
     */
    fun initializeWithGameSystem(gameSystem: GameSystemVO, catalogues: List<CatalogueVO> = emptyList()) {
        this.gameSystem = gameSystem
        this.catalogues.clear()
        this.catalogues.addAll(catalogues)

        // The fields above are set before this coroutine runs, so lookups work at once, but
        // rosterVO exists only after createInitialRoster has run. The roster is built before the
        // options because both write _uiState.
        viewModelScope.launch {
            createInitialRoster()
            updateAvailableOptions()
        }
    }

    /**
     * Fills costLimits from the roster's own cost limits and clears any forces already in the UI
     * state.
     */
    private fun createInitialRoster() {
        val gameSystem = this.gameSystem ?: return

        // The new roster replaces any earlier one, so forces added to the previous roster are no
        // longer referenced here.
        rosterVO = RosterConstructor.construct(rosterName, gameSystem)

        // Each limit starts with value 0 and takes its max from the roster's limit text: "2000"
        // gives 2000, while empty or non-numeric text gives -1. The percentage then stays 0 until
        // updateCostLimits or updateCostLimit runs.
        val costLimitsData = rosterVO?.costLimits?.map { costLimit ->
            CostLimitData(
                id = costLimit.typeId,
                name = costLimit.name,
                value = 0,
                max = costLimit.value.toIntOrNull() ?: -1,
                maxPercentage = 0f
            )
        } ?: emptyList()

        ForcesLog.d("DEBUG: Created ${costLimitsData.size} cost limit data entries from roster")
        costLimitsData.forEach { limit ->
            ForcesLog.d("  - Limit: ${limit.name} (max: ${limit.max})")
        }

        ForcesLog.d("========================================")
        ForcesLog.d("ComposeForceMakeupViewModel (Shared): createInitialRoster BEFORE state update")
        ForcesLog.d("  Current _uiState.value.forces size: ${_uiState.value.forces.size}")
        _uiState.value.forces.forEach { forceData ->
            ForcesLog.d("    - ${forceData.name} from ${forceData.catalogueName}")
        }
        ForcesLog.d("========================================")

        // forces is reset and canProceed set to false so that the UI state agrees with the new
        // roster, which has no forces in it.
        _uiState.value = _uiState.value.copy(
            roster = rosterVO,
            forces = emptyList(),
            costLimits = costLimitsData,
            canProceed = false,
            isLoading = false
        )

        ForcesLog.d("========================================")
        ForcesLog.d("ComposeForceMakeupViewModel (Shared): createInitialRoster AFTER state update")
        ForcesLog.d("  State costLimits in state: ${_uiState.value.costLimits.size}")
        ForcesLog.d("  State forces in state: ${_uiState.value.forces.size}")
        _uiState.value.forces.forEach { forceData ->
            ForcesLog.d("    - ${forceData.name} from ${forceData.catalogueName}")
        }
        ForcesLog.d("========================================")
    }

    /**
     * Only the names are published. Force entries are fetched on demand through
     * getForceEntriesForCatalogue, which is why availableForceEntries is cleared here.
     */
    private fun updateAvailableOptions() {
        // Filter out library catalogues
        val availableCatalogueNames = catalogues.filter {
            // library is compared as a string, so only the exact text "true" hides a catalogue;
            // null or any other value keeps it in the list.
            it.library != "true"
        }.sortedBy { it.displayName }.map { it.displayName }

        // Names are sorted alphabetically by displayName, which is the catalogue's name.
        _uiState.value = _uiState.value.copy(
            availableCatalogueNames = availableCatalogueNames,
            availableForceEntries = emptyList()
        )
    }

    /**
     * Returns what the force-entry picker shows for one catalogue. A catalogue with a usable
     * visible entry gives only its own entries. Otherwise game-system and catalogue entries are
     * merged, and a synthetic entry is the last resort.
     */
    fun getForceEntriesForCatalogue(catalogueName: String): List<ForceEntryData> {
        ForcesLog.d("ComposeForceMakeupViewModel: Getting force entries for catalogue: $catalogueName")

        // Unlike findCatalogueByName, this lookup ignores registerCatalogueMapping, so a
        // registered filename that differs from the name or id is not matched here.
        val trimmedName = catalogueName.trim()
        // The first catalogue in list order that matches wins. The name test uses the untrimmed
        // argument, while the id test accepts both the raw argument and the trimmed name without
        // ".cat".
        val selectedCatalogue = catalogues.firstOrNull {
            it.displayName == trimmedName ||
            it.displayName == trimmedName.removeSuffix(".cat") ||
            it.name == catalogueName ||
            it.id == catalogueName ||
            it.id == trimmedName.removeSuffix(".cat")
        }

        // Once any entry in the catalogue has a publicationId, entries without one no longer count
        // as visible.
        val catalogueUsesPublicationIds = selectedCatalogue?.forceEntries?.any {
            !it.publicationId.isNullOrEmpty()
        } ?: false

        // If the catalogue has at least one visible entry, trust the catalogue alone.
        // Hidden skeleton entries are skipped.
        val hasVisibleCatalogueEntries = selectedCatalogue?.forceEntries?.any {
            // Example: A is visible with publicationId "p", B is visible with none, C is hidden
            // with "q". Publication IDs are in use, so only A qualifies, and only A is returned.
            it.hidden != "true" && (!catalogueUsesPublicationIds || !it.publicationId.isNullOrEmpty())
        } ?: false

        // An unknown catalogue makes both flags false and falls through to the game-system path
        // below.
        if (hasVisibleCatalogueEntries) {
            // Catalogue provides at least one visible entry point — use catalogue only
            val catalogueForceEntries = selectedCatalogue?.forceEntries?.filter {
                val isVisible = it.hidden != "true"
                val hasPublicationId = !it.publicationId.isNullOrEmpty()
                if (isVisible && (!catalogueUsesPublicationIds || hasPublicationId)) {
                    ForcesLog.d("ComposeForceMakeupViewModel: Visible catalogue force entry: ${it.name} (ID: ${it.id})")
                    true
                } else {
                    ForcesLog.d("ComposeForceMakeupViewModel: Skipping hidden/no-pub catalogue entry: ${it.name}")
                    false
                }
            }?.map {
                ForceEntryData(
                    id = it.id,
                    name = it.name,
                    catalogueId = selectedCatalogue?.id
                )
            } ?: emptyList()
            ForcesLog.d("ComposeForceMakeupViewModel: Returning ${catalogueForceEntries.size} visible catalogue force entries")
            // Names with a decoration prefix come first and the rest follow alphabetically.
            return catalogueForceEntries.sortedByNameFeaturedFirst()
        }

        // Catalogue has no visible entries (hidden skeleton) — supplement with game system + catalogue entries
        val gameSystemForceEntries = gameSystem?.forceEntries?.filter {
            // Game-system entries are kept when visible, or when hidden but carrying a
            // publicationId; their catalogueId stays null to mark them as coming from the game
            // system.
            val isVisible = it.hidden != "true"
            val hasPublicationId = !it.publicationId.isNullOrEmpty()
            when {
                isVisible || hasPublicationId -> {
                    ForcesLog.d("ComposeForceMakeupViewModel: Game system force entry: ${it.name} (ID: ${it.id}, visible=$isVisible, hasPubId=$hasPublicationId)")
                    true
                }
                else -> {
                    ForcesLog.d("ComposeForceMakeupViewModel: Skipping hidden game system entry without publicationId: ${it.name}")
                    false
                }
            }
        }?.map {
            ForceEntryData(
                id = it.id,
                name = it.name,
                catalogueId = null
            )
        } ?: emptyList()

        // In this path, catalogue entries need only a publicationId; the hidden flag is not
        // checked.
        val catalogueForceEntries = selectedCatalogue?.forceEntries?.filter {
            if (it.publicationId.isNullOrEmpty()) {
                ForcesLog.d("ComposeForceMakeupViewModel: Skipping catalogue entry without publicationId: ${it.name}")
                false
            } else {
                ForcesLog.d("ComposeForceMakeupViewModel: Catalogue force entry (fallback mode): ${it.name} (ID: ${it.id})")
                true
            }
        }?.map {
            ForceEntryData(
                id = it.id,
                name = it.name,
                catalogueId = selectedCatalogue?.id
            )
        } ?: emptyList()

        // distinctBy keeps the first entry for each id, so a game-system entry wins over a
        // catalogue entry with the same id.
        val allForceEntries = (gameSystemForceEntries + catalogueForceEntries)
            .distinctBy { it.id }
            .sortedByNameFeaturedFirst()

        ForcesLog.d("ComposeForceMakeupViewModel: Returning ${allForceEntries.size} force entries (fallback mode)")

        // Trench Crusade has no force entries; expose a synthetic "Warband" so the
        // user has something to select. The entry ID is derived from the catalogue ID.
        if (allForceEntries.isEmpty() && selectedCatalogue != null) {
            // The synthetic entry is used only when the merged list is empty, the catalogue was
            // found, and the game-system name maps to GameSystem.trenchCrusade.
            val parsedSystem = gameSystem?.name?.let {
                GameSystemUtils.gameSystemFromAssociatedRepo(it)
            }
            if (parsedSystem == GameSystem.trenchCrusade) {
                ForcesLog.d("ComposeForceMakeupViewModel: Emitting synthetic 'Warband' force entry for Trench Crusade")
                // The id is the prefix plus the catalogue id, so "cat-1" gives
                // "synth-warband:cat-1". addForce detects this prefix and sends it to
                // addSyntheticWarbandForce.
                return listOf(
                    ForceEntryData(
                        id = "$SYNTHETIC_WARBAND_ID_PREFIX${selectedCatalogue.id}",
                        name = "Warband",
                        catalogueId = selectedCatalogue.id
                    )
                )
            }
        }

        return allForceEntries
    }

    /**
     * Set the platform-specific catalogue loader
     */
    fun setCatalogueLoader(loader: CatalogueLoader) {
        // Replaces any earlier loader; it is read once at the start of each loadLinkedCatalogues
        // call.
        this.catalogueLoader = loader
    }

    /**
     * Strip prefix characters from catalogue link names
     */
    fun cleanCatalogueLinkName(name: String): String {
        // Each prefix is removed wherever it occurs in the name, not only at the start. "★ Core"
        // becomes "Core", while "★Core", which has no space, is left unchanged.
        return name
            .replace("þ ", "")
            .replace("✦ ", "")
            .replace("❖ ", "")
            .replace("★ ", "")
    }

    // Entries whose names carry a decoration prefix sort first.
    private fun ForceEntryData.sortsFirst(): Boolean = name != cleanCatalogueLinkName(name)

    /**
     * true sorts before false under compareByDescending, and ties are broken by the raw name.
     * "Beta", "★ Alpha" and "Aardvark" give "★ Alpha", "Aardvark", "Beta".
     */
    private fun List<ForceEntryData>.sortedByNameFeaturedFirst(): List<ForceEntryData> =
        sortedWith(
            compareByDescending<ForceEntryData> { it.sortsFirst() }
                .thenBy { it.name }
        )

    /**
     * Load all linked catalogues referenced by a given catalogue.
     *
     * Resolves each link by name first (cleaned of prefixes); if the loader returns
     * a different catalogue or null, falls back to searching the already-loaded
     * `catalogues` list by `targetId`.
     */
    protected suspend fun loadLinkedCatalogues(catalogue: CatalogueVO): List<CatalogueVO> {
        // The loader is copied into a local so that the null check and its later use see the same
        // value across suspension points.
        val loader = catalogueLoader
        if (loader == null) {
            ForcesLog.d("ComposeForceMakeupViewModel: No catalogue loader set, cannot load linked catalogues")
            return emptyList()
        }

        val linkedCatalogues = mutableListOf<CatalogueVO>()
        // Links are processed one at a time. A failure is logged and skipped, so the result can
        // have fewer entries than there are links, and a null links list gives an empty result.
        catalogue.catalogueLinks?.forEach { catalogueLink ->
            try {
                val cleanedName = cleanCatalogueLinkName(catalogueLink.name)
                // The loader is queried with the cleaned name because link names may carry the
                // decoration prefixes that cleanCatalogueLinkName removes.
                var loaded = loader.loadCatalogue(cleanedName)

                // The result counts as wrong when nothing was loaded, or when the link names a
                // targetId that differs from the loaded catalogue's id. With an empty targetId,
                // any non-null result is accepted.
                val nameResultWrong = loaded == null ||
                    (catalogueLink.targetId.isNotEmpty()
                        && loaded.id != catalogueLink.targetId)
                // The fallback searches only catalogues already given to initializeWithGameSystem.
                // If none has the targetId, the result of the name lookup is kept, even a
                // mismatched one.
                if (nameResultWrong && catalogueLink.targetId.isNotEmpty()) {
                    val byId = catalogues.firstOrNull { it.id == catalogueLink.targetId }
                    if (byId != null) {
                        if (loaded == null) {
                            ForcesLog.d("ComposeForceMakeupViewModel: Name load failed for '${catalogueLink.name}', found by targetId=${catalogueLink.targetId}: ${byId.name}")
                        } else {
                            ForcesLog.d("ComposeForceMakeupViewModel: Name load returned wrong catalogue (got '${loaded.name}' id=${loaded.id}, expected targetId=${catalogueLink.targetId}). Falling back to '${byId.name}'")
                        }
                        loaded = byId
                    }
                }

                // Only a null result at this point is dropped.
                if (loaded != null) {
                    linkedCatalogues.add(loaded)
                    ForcesLog.d("ComposeForceMakeupViewModel: Loaded linked catalogue: ${loaded.name} (id=${loaded.id})")
                } else {
                    ForcesLog.d("ComposeForceMakeupViewModel: Failed to load linked catalogue: ${catalogueLink.name} (cleaned: $cleanedName, targetId=${catalogueLink.targetId})")
                }
            } catch (e: Exception) {
                // Catching inside the loop lets the remaining links load after one of them throws.
                ForcesLog.d("ComposeForceMakeupViewModel: Error loading linked catalogue '${catalogueLink.name}': ${e.message}")
            }
        }
        return linkedCatalogues
    }

    /**
     * Returns quietly if initialization has not finished. Every other failure inside the coroutine
     * is either a silent return or an error message written to the state.
     */
    open fun addForce(forceEntryId: String, catalogueName: String, linkedCatalogues: List<CatalogueVO> = emptyList()) {
        // These checks run before launch, so a call made before createInitialRoster has completed
        // does nothing.
        val roster = rosterVO ?: return
        val gameSystem = this.gameSystem ?: return

        // Steps run in a fixed order: resolve the catalogue, resolve the entry, process linked
        // catalogues, build the force, attach it to the roster, and only then update the UI state,
        // validation and costs.
        viewModelScope.launch {
            try {
                // An unknown catalogue name ends the call without setting an error.
                val catalogue = findCatalogueByName(catalogueName) ?: return@launch

                // Trench Crusade synthetic force entry: skip normal factory lookup and
                // create a minimal bare force.
                if (forceEntryId.startsWith(SYNTHETIC_WARBAND_ID_PREFIX)) {
                    // This check must come before findForceEntryById, because the synthetic id is
                    // not in any entry list and that lookup would fail.
                    addSyntheticWarbandForce(catalogue, catalogueName)
                    return@launch
                }

                // The id is searched in the game system first, then in each catalogue, regardless
                // of catalogueName.
                val forceEntry = findForceEntryById(forceEntryId)
                    ?: run {
                        ForcesLog.d("Could not find force entry with ID: $forceEntryId")
                        return@launch
                    }

                // Use provided linked catalogues or load them from the catalogue's links
                val cataloguesToUse = linkedCatalogues.ifEmpty { loadLinkedCatalogues(catalogue) }

                // The same resources object is used for link processing, force creation and
                // child-force creation, so entries registered from linked catalogues are visible
                // to the factory calls.
                val rosterEditingResources = RosterEditingResources().apply {
                    this.gameSystem = gameSystem
                    this.catalogue = catalogue
                }

                // Process all linked catalogues to register detachments and other entries
                if (cataloguesToUse.isNotEmpty()) {
                    // This runs only when there are linked catalogues, whether passed in by the
                    // caller or loaded through the loader.
                    val processCatalogueLinksUseCase = ProcessCatalogueLinksUseCase()
                    processCatalogueLinksUseCase.execute(catalogue, cataloguesToUse, rosterEditingResources)
                }

                // Create the force from the entry using the factory with full resolution
                val force = ForceFactory.createForceWithResources(
                    forceEntry,
                    rosterEditingResources,
                    catalogue,
                    roster
                )

                // Log details of the force entry being added
                ForcesLog.d("\n>>> About to add mandatory selections <<<")
                ForcesLog.d("Catalogue name: ${catalogue.name}")
                ForcesLog.d("Force entry name: ${forceEntry.name}")
                ForcesLog.d("Force entry category links: ${forceEntry.categoryLinks?.size ?: 0}")
                forceEntry.categoryLinks?.forEach { catLink ->
                    ForcesLog.d("  - CategoryLink: name=${catLink.name}, targetId=${catLink.targetId}, primary=${catLink.primary}")
                }
                ForcesLog.d("Force entry force entries (sub-entries): ${forceEntry.forceEntries?.size ?: 0}")
                forceEntry.forceEntries?.forEach { subEntry ->
                    ForcesLog.d("  - SubForceEntry: name=${subEntry.name}, id=${subEntry.id}")
                }

                // Add the top-level force to the roster, initializing the forces list if needed
                if (roster.forces == null) {
                    // The list is created lazily, so a roster that starts without forces can still
                    // take one.
                    roster.forces = arrayListOf()
                }
                // The top-level force is attached before the nested child forces are created, and
                // they receive the same roster.
                roster.forces?.add(force)

                // Auto-create child forces for sub-entry force entries
                ForceFactory.autoCreateNestedChildForces(force, forceEntry, rosterEditingResources, catalogue, roster)

                // Only the top-level force gets a UI row; nested child forces are kept in the
                // roster but are not listed in forces.
                val forceData = ForceData(
                    id = force.id,
                    name = force.name,
                    catalogueName = catalogueName,
                    forceEntryName = forceEntry.name,
                    forceEntryId = forceEntry.id,
                    constraints = emptyMap()
                )

                ForcesLog.d("========================================")
                ForcesLog.d("ComposeForceMakeupViewModel (Shared): addForce - Adding force")
                ForcesLog.d("  Force to add: ${forceData.name} from ${forceData.catalogueName}")
                val currentForces = _uiState.value.forces
                ForcesLog.d("  Current forces count: ${currentForces.size}")
                currentForces.forEach { f ->
                    ForcesLog.d("    - ${f.name} from ${f.catalogueName}")
                }
                // Adding the same entry twice gives two rows with different force ids;
                // validateForceConstraints counts these per entry id.
                val newForces = currentForces + forceData
                ForcesLog.d("  Updated forces count: ${newForces.size}")
                newForces.forEach { f ->
                    ForcesLog.d("    - ${f.name} from ${f.catalogueName}")
                }
                // canProceed is provisional here, since validateForceConstraints overwrites it on
                // the next line once warnings are known.
                _uiState.value = _uiState.value.copy(
                    forces = newForces,
                    canProceed = newForces.isNotEmpty()
                )
                ForcesLog.d("  State after update - forces: ${_uiState.value.forces.size}")
                ForcesLog.d("========================================")

                // Validation runs before the cost totals, so warnings and costs both reflect the
                // force just added.
                validateForceConstraints()
                updateCostLimits()

            } catch (e: Exception) {
                // The error reaches the UI through the error field until clearError is called. Any
                // change already made to roster.forces before the exception is kept.
                e.printStackTrace()
                val errorMessage = e.message ?: "Failed to add force: Unknown error"
                ForcesLog.d("❌ ComposeForceMakeupViewModel.addForce: Error - $errorMessage")
                _uiState.value = _uiState.value.copy(
                    error = errorMessage
                )
            }
        }
    }

    /**
     * Builds a force with no selections or child forces. It is not wrapped in its own try, so
     * exceptions reach the catch block in addForce.
     */
    private suspend fun addSyntheticWarbandForce(catalogue: CatalogueVO, catalogueName: String) {
        val roster = rosterVO ?: return

        // The entry id repeats the synthetic id, and because findForceEntryById cannot find it,
        // validateForceConstraints never checks this force.
        val force = ForceFactory.createMinimalForce("Warband", catalogueName).apply {
            entryId = "$SYNTHETIC_WARBAND_ID_PREFIX${catalogue.id}"
            catalogueId = catalogue.id
            catalogueRevision = catalogue.revision
            selections = arrayListOf()
            forces = arrayListOf()
        }

        // If roster has no forces list, initialize it
        if (roster.forces == null) {
            // Creates the forces list on first use, as in addForce.
            roster.forces = arrayListOf()
        }
        roster.forces?.add(force)

        val forceData = ForceData(
            id = force.id,
            name = force.name,
            catalogueName = catalogueName,
            forceEntryName = "Warband",
            forceEntryId = force.entryId,
            constraints = emptyMap()
        )

        // The state is read again for the copy, so this update builds on the current value. The
        // true set here is then rechecked by validation.
        _uiState.value = _uiState.value.copy(
            forces = _uiState.value.forces + forceData,
            canProceed = true
        )

        // This repeats the ordering used in addForce: validation first, then costs.
        validateForceConstraints()
        updateCostLimits()
    }

    /**
     * Removes the matching force from both the roster and the UI list. If the roster is not built
     * yet, the call does nothing.
     */
    fun removeForce(forceId: String) {
        val roster = rosterVO ?: return

        viewModelScope.launch {
            // Only the top-level forces list is searched; forces nested inside other forces are
            // not removed by id.
            roster.forces?.removeAll { it.id == forceId }
            // An unknown id leaves both lists unchanged, but validation and cost totals are still
            // recalculated.
            _uiState.value = _uiState.value.copy(
                forces = _uiState.value.forces.filter { it.id != forceId }
            )
            // When the last force is removed, validation sets canProceed to false.
            validateForceConstraints()
            updateCostLimits()
        }
    }

    /**
     * Updates the UI state and the roster's stored limits, but does not recalculate the spent
     * totals.
     */
    fun updateCostLimit(costTypeId: String, newValue: Int) {
        // The percentage keeps the current spent value against the new max: 500 spent with a new
        // max of 2000 gives 0.25, and a max of 0 or less gives 0.
        val currentLimits = _uiState.value.costLimits.map { limit ->
            if (limit.id == costTypeId) {
                limit.copy(
                    max = newValue,
                    maxPercentage = if (newValue > 0) limit.value.toFloat() / newValue else 0f
                )
            } else {
                limit
            }
        }

        _uiState.value = _uiState.value.copy(costLimits = currentLimits)

        // Every roster cost limit with this type id is given the new value as text, which is the
        // form createInitialRoster reads back.
        rosterVO?.costLimits?.forEach { costLimit ->
            if (costLimit.typeId == costTypeId) {
                costLimit.value = newValue.toString()
            }
        }
    }

    /**
     * Each limit's value is the roster's forces' cost of its type; its max is kept.
     */
    internal fun updateCostLimits() {
        // Example: a max of 2000 with 1500 spent gives 0.75. The -1 max set for unreadable limits
        // gives 0 rather than a negative ratio.
        val updatedLimits = _uiState.value.costLimits.map { costLimitData ->
            val value = CostFieldTotals.inRoster(rosterVO, costLimitData.id).toInt()
            costLimitData.copy(
                value = value,
                maxPercentage = if (costLimitData.max > 0) value.toFloat() / costLimitData.max else 0f
            )
        }
        // Only limits already in the state are updated, so cost types the roster never declared
        // are not shown.
        _uiState.value = _uiState.value.copy(costLimits = updatedLimits)
    }

    /**
     * Clears only the error message; the rest of the state is unchanged.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Returns the live roster, so any change made by the caller affects the roster this class
     * keeps editing.
     */
    fun getCurrentRoster(): RosterVO? = rosterVO

    /**
     * Calculated from the current forces and warnings, not from the stored canProceed flag, but
     * both follow the same rule.
     */
    fun canProceedToNextStep(): Boolean {
        // Proceeding needs at least one force and no warnings.
        return _uiState.value.forces.isNotEmpty() && _uiState.value.forceWarnings.isEmpty()
    }

    /**
     * Validate force constraints based on game system rules.
     */
    internal fun validateForceConstraints() {
        // With no forces there is nothing to check, and proceeding is blocked.
        val currentForces = _uiState.value.forces
        // This early path also clears warnings left from forces that have since been removed.
        if (currentForces.isEmpty()) {
            _uiState.value = _uiState.value.copy(
                forceWarnings = emptyList(),
                canProceed = false
            )
            return
        }

        // Warnings are built fresh on each run, so a warning disappears as soon as its count is
        // back within the limit.
        val warnings = mutableListOf<ForceWarning>()

        // Count forces by entry ID
        val forceCountByEntryId = currentForces.groupBy { it.forceEntryId }
            .mapValues { it.value.size }

        // Check constraints for each force entry
        forceCountByEntryId.forEach { (entryId, count) ->
            if (entryId.isEmpty()) return@forEach

            // Find the force entry and check its constraints
            val forceEntry = findForceEntryById(entryId) ?: return@forEach
            // Forces whose entry id is empty or cannot be found are skipped without a warning.
            val constraints = forceEntry.constraints

            // Check max constraints on this force entry
            val maxConstraint = constraints?.find {
                // Only the first constraint matching all three fields is used; other max
                // constraints on the entry are ignored.
                it.type == "max" && it.scope == "roster" && it.field == "forces"
            }

            // Non-numeric or negative limits are ignored. A limit of 0 warns as soon as one such
            // force exists.
            maxConstraint?.value?.toIntOrNull()?.let { maxValue ->
                if (maxValue >= 0 && count > maxValue) {
                    // Example: a limit of 1 with a count of 3 gives "Maximum 1 X force allowed
                    // (currently 3)" and "Remove 2 X forces".
                    val entryName = forceEntry.name
                    warnings.add(ForceWarning(
                        message = "Maximum $maxValue $entryName force${if (maxValue == 1) "" else "s"} allowed (currently $count)",
                        suggestion = "Remove ${count - maxValue} $entryName force${if (count - maxValue == 1) "" else "s"}"
                    ))
                }
            }
        }

        // canProceed is true only when there is at least one force and no warnings, matching
        // canProceedToNextStep.
        _uiState.value = _uiState.value.copy(
            forceWarnings = warnings,
            canProceed = currentForces.isNotEmpty() && warnings.isEmpty()
        )
    }

    /**
     * Find a force entry by ID across the game system and all catalogues.
     */
    fun findForceEntryById(id: String): ForceEntryVO? {
        // The game system is searched before the catalogues, so its entry wins when an id appears
        // in both; after that the first catalogue in list order wins.
        gameSystem?.forceEntries?.find { it.id == id }?.let { return it }
        // The return inside the lambdas exits this method directly, so the search stops at the
        // first match.
        catalogues.forEach { catalogue ->
            catalogue.forceEntries?.find { it.id == id }?.let { return it }
        }
        return null
    }

    /**
     * Searches by exact, case-sensitive name in the same order as findForceEntryById, and logs
     * when nothing matches.
     */
    fun findForceEntryByName(name: String): ForceEntryVO? {
        // Search in game system first
        gameSystem?.forceEntries?.find { it.name == name }?.let { return it }

        // Search in all catalogues
        catalogues.forEach { catalogue ->
            catalogue.forceEntries?.find { it.name == name }?.let { return it }
        }

        ForcesLog.d("ComposeForceMakeupViewModel: Force entry '$name' not found in game system or catalogues")
        return null
    }

    /**
     * Accepts a display name, a registered filename, an id, or either with ".cat" attached, and
     * returns the first catalogue in list order that matches.
     */
    fun findCatalogueByName(name: String): CatalogueVO? {
        // Input is trimmed before use, but only the suffix ".cat" is removed, with no other
        // extension handling.
        val trimmedName = name.trim()
        val nameWithoutExt = trimmedName.removeSuffix(".cat")

        // Check if name is a filename (value in map) and get the display name (key)
        val actualName = if (catalogueNameToFilename.containsValue(trimmedName)) {
            // For the mapping Foo to foo.cat, the input " foo.cat " trims to "foo.cat", which is a
            // registered value, so it is searched as "Foo". If several names share one filename,
            // the first one registered wins.
            catalogueNameToFilename.entries.find { it.value == trimmedName }?.key ?: trimmedName
        } else {
            trimmedName
        }

        // Each catalogue is checked against both the mapped name and the name without ".cat", so
        // "x.cat" also matches a catalogue whose id is "x".
        return catalogues.firstOrNull {
            it.displayName == actualName ||
            it.displayName == nameWithoutExt ||
            it.id == actualName ||
            it.id == nameWithoutExt
        }
    }

    /**
     * Get ForceEntryVO objects for a catalogue.
     */
    open fun getForceEntryVOsForCatalogue(catalogueName: String): List<ForceEntryVO> {
        // Returns the same set of entries as getForceEntriesForCatalogue, but as ForceEntryVO
        // objects, with the catalogue found through findCatalogueByName and the filename mapping.
        val catalogue = findCatalogueByName(catalogueName)

        // With publication IDs in use, visible entries without one do not count, as in the picker
        // list.
        val catalogueUsesPublicationIds = catalogue?.forceEntries?.any {
            !it.publicationId.isNullOrEmpty()
        } ?: false

        // If the catalogue has at least one visible entry, trust the catalogue alone.
        // Hidden skeleton entries are skipped.
        val hasVisibleCatalogueEntries = catalogue?.forceEntries?.any {
            // The same visibility test is repeated in the filter below, so the check and the
            // filter cannot disagree.
            it.hidden != "true" && (!catalogueUsesPublicationIds || !it.publicationId.isNullOrEmpty())
        } ?: false

        // The choice between the two sources matches getForceEntriesForCatalogue, so both methods
        // agree on which entries exist.
        val filtered = if (hasVisibleCatalogueEntries) {
            // Catalogue provides at least one visible entry point — use catalogue only
            catalogue?.forceEntries?.filter {
                it.hidden != "true" && (!catalogueUsesPublicationIds || !it.publicationId.isNullOrEmpty())
            } ?: emptyList()
        } else {
            // Catalogue has no visible entries (hidden skeleton) — supplement with game system + catalogue entries
            val gameSystemEntries = gameSystem?.forceEntries?.filter {
                // In the merged path, game-system entries need to be visible or carry a
                // publicationId, while catalogue entries need only a publicationId.
                val isVisible = it.hidden != "true"
                val hasPublicationId = !it.publicationId.isNullOrEmpty()
                isVisible || hasPublicationId
            } ?: emptyList()
            val catalogueEntries = catalogue?.forceEntries?.filter {
                !it.publicationId.isNullOrEmpty()
            } ?: emptyList()
            gameSystemEntries + catalogueEntries
        }

        // The first occurrence of an id is kept, so game-system entries win over catalogue
        // duplicates.
        val combined = filtered.distinctBy { it.id }

        // The synthetic entry is built only for a found catalogue in a GameSystem.trenchCrusade
        // game system, and its id uses the same prefix as getForceEntriesForCatalogue.
        if (combined.isEmpty() && catalogue != null) {
            val parsedSystem = gameSystem?.name?.let {
                GameSystemUtils.gameSystemFromAssociatedRepo(it)
            }
            if (parsedSystem == GameSystem.trenchCrusade) {
                ForcesLog.d("ComposeForceMakeupViewModel: Emitting synthetic 'Warband' ForceEntryVO for Trench Crusade")
                return listOf(
                    ForceEntryVO().apply {
                        id = "$SYNTHETIC_WARBAND_ID_PREFIX${catalogue.id}"
                        name = "Warband"
                    }
                )
            }
        }

        // Sorting here is by name and then id, with no featured-first grouping, so the order can
        // differ from the picker list.
        return combined.sortedWith(
            compareBy<ForceEntryVO> { it.name }
                .thenBy { it.id }
        )
    }

    // The catalogue's name as the pickers show it.
    private val CatalogueVO.displayName: String get() = name

    /**
     * Holds the id prefix used to create and recognise synthetic force entries.
     */
    companion object {
        /**
         * Real force entry ids must not start with this text, because addForce sends any id with
         * this prefix to the synthetic path.
         */
        const val SYNTHETIC_WARBAND_ID_PREFIX = "synth-warband:"
    }
}
