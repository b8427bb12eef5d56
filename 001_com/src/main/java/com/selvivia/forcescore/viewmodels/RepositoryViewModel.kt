/*
 * Picks a repository by name from the helper, takes its highest version and a game system
 * filename, then at once starts coroutines that load that game system and the revision's catalogue
 * names. Results, one loading flag per operation and one shared error message are exposed as
 * read-only StateFlows backed by private mutable ones. Single catalogues and download unit lists
 * load only when the UI asks, and each has a clear method that resets it to null. Each load writes
 * its flow on success, resets it on failure and clears its loading flag in finally; the getter
 * methods read the current game system or fall back to empty lists.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.repository.CatalogueDownloadUnit
import com.selvivia.forcescore.repository.CatalogueUnitNameExtractor
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlin.jvm.JvmOverloads
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for a repository.
 * Loads the repository's game system and catalogues.
 */
open class RepositoryViewModel @JvmOverloads constructor(
    private val repositoryHelper: RepositoryHelper,
    repositoryName: String,
    private val gameSystemFilename: String? = null, // Optional: specific game system to load, or null to load first/only one
) : ViewModel() {
    val repository: Repository
    val revision: RepositoryVersion
    /**
     * Fixed at construction, so every game system load reads the same file even if load() is
     * called again.
     */
    private val selectedGameSystemFilename: String

    private val _gameSystemValue = MutableStateFlow<GameSystemVO?>(null)

    @NativeCoroutinesState
    val gameSystemValue: StateFlow<GameSystemVO?> = _gameSystemValue.asStateFlow()

    private val _catalogues = MutableStateFlow<List<String>>(emptyList())

    @NativeCoroutinesState
    val catalogues: StateFlow<List<String>> = _catalogues.asStateFlow()

    private val _isLoadingGameSystem = MutableStateFlow(false)

    @NativeCoroutinesState
    val isLoadingGameSystem: StateFlow<Boolean> = _isLoadingGameSystem.asStateFlow()

    private val _isLoadingCatalogues = MutableStateFlow(false)

    @NativeCoroutinesState
    val isLoadingCatalogues: StateFlow<Boolean> = _isLoadingCatalogues.asStateFlow()

    /**
     * Shared by all four load operations, so the last failure to finish overwrites any earlier
     * message; the catalogue list load never clears it at start, so an older error stays visible
     * while that load runs.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)

    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Starts at 0; selectTab stores any Int without a range check.
     */
    private val _selectedTab = MutableStateFlow(0)

    @NativeCoroutinesState
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    private val _selectedCatalogue = MutableStateFlow<CatalogueVO?>(null)

    @NativeCoroutinesState
    val selectedCatalogue: StateFlow<CatalogueVO?> = _selectedCatalogue.asStateFlow()

    private val _isLoadingCatalogue = MutableStateFlow(false)

    @NativeCoroutinesState
    val isLoadingCatalogue: StateFlow<Boolean> = _isLoadingCatalogue.asStateFlow()

    /**
     * Null means no list was requested, it was cleared, or the last request failed; an empty list
     * means the catalogue loaded but yielded no unit requests.
     */
    private val _catalogueDownloadUnits = MutableStateFlow<List<CatalogueDownloadUnit>?>(null)

    @NativeCoroutinesState
    val catalogueDownloadUnits: StateFlow<List<CatalogueDownloadUnit>?> = _catalogueDownloadUnits.asStateFlow()

    private val _isLoadingCatalogueForDownload = MutableStateFlow(false)

    @NativeCoroutinesState
    val isLoadingCatalogueForDownload: StateFlow<Boolean> = _isLoadingCatalogueForDownload.asStateFlow()

    /**
     * This block must stay after the flow declarations above, because load() at its end launches
     * coroutines that write those flows and they would not yet be initialized otherwise.
     */
    init {
        // first with a predicate throws NoSuchElementException when no repository has this name,
        // so construction fails rather than producing a view model with no repository.
        repository =
            repositoryHelper.repositories.first {
                it.name == repositoryName
            }

        // Pick the highest version, digit runs compared as numbers
        val latestVersion =
            repository.versions.maxWithOrNull { a, b -> repositoryHelper.compareVersionNames(a.name, b.name) }
                ?: throw IllegalStateException("No versions found for repository: $repositoryName")
        // An empty version list throws IllegalStateException from the constructor.
        revision = latestVersion

        // Determine which game system to load
        // If a specific gameSystemFilename is provided, use it
        // Otherwise, use the first available game system in the revision
        selectedGameSystemFilename =
            gameSystemFilename ?: revision.allGameSystemFilenames.firstOrNull()
            ?: revision.gameSystemFilename

        // Called last, because the loaders read repository, revision and
        // selectedGameSystemFilename, which are all assigned above.
        load()
    }

    /**
     * Load game system and catalogues.
     */
    fun load() {
        // The two loads are separate coroutines, so either may finish first; calling load() again
        // launches new ones without cancelling those already running.
        loadGameSystem()
        loadCatalogues()
    }

    /**
     * Load game system from repository.
     */
    private fun loadGameSystem() {
        viewModelScope.coroutineScope.launch {
            _isLoadingGameSystem.value = true
            // Clears the old error before retrying so a stale failure is not shown beside a fresh
            // result.
            _errorMessage.value = null
            try {
                val gst =
                    repositoryHelper.getGameSystem(
                        repository,
                        revision,
                        selectedGameSystemFilename,
                    )
                _gameSystemValue.value = gst
            } catch (e: Exception) {
                // If the exception has no message the template inserts null, giving the text
                // "Failed to load game system: null".
                _errorMessage.value = "Failed to load game system: ${e.message}"
                _gameSystemValue.value = null
            } finally {
                // Runs on success, failure or cancellation, so the flag never stays true after the
                // coroutine ends.
                _isLoadingGameSystem.value = false
            }
        }
    }

    /**
     * Load catalogues from repository.
     */
    private fun loadCatalogues() {
        viewModelScope.coroutineScope.launch {
            _isLoadingCatalogues.value = true
            try {
                // Only catalogue names are held here; full catalogue data is fetched per name by
                // loadCatalogue.
                val cats = repositoryHelper.getCatalogues(repository, revision)
                _catalogues.value = cats
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load catalogues: ${e.message}"
                _catalogues.value = emptyList()
            } finally {
                _isLoadingCatalogues.value = false
            }
        }
    }

    fun selectTab(tab: Int) {
        _selectedTab.value = tab
    }

    /**
     * Overlapping calls each launch a coroutine; whichever finishes last sets selectedCatalogue,
     * and the first to finish sets the loading flag to false while the other still runs.
     */
    fun loadCatalogue(catalogueName: String) {
        viewModelScope.coroutineScope.launch {
            _isLoadingCatalogue.value = true
            _errorMessage.value = null
            try {
                val catalogue = repositoryHelper.getCatalogue(repository, revision, catalogueName)
                _selectedCatalogue.value = catalogue
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load catalogue: ${e.message}"
                _selectedCatalogue.value = null
            } finally {
                _isLoadingCatalogue.value = false
            }
        }
    }

    /**
     * Does not cancel a running loadCatalogue, which can still set a catalogue after this is
     * called.
     */
    fun clearSelectedCatalogue() {
        _selectedCatalogue.value = null
    }

    /**
     * Load catalogue and extract unit download requests for download dialog.
     */
    fun loadCatalogueUnitsForDownload(catalogueName: String) {
        viewModelScope.coroutineScope.launch {
            _isLoadingCatalogueForDownload.value = true
            _errorMessage.value = null
            try {
                // Fetches the catalogue again instead of reading selectedCatalogue, so this works
                // whether or not loadCatalogue ran and leaves selectedCatalogue untouched.
                val catalogue = repositoryHelper.getCatalogue(repository, revision, catalogueName)
                // Turns the loaded catalogue into the list of CatalogueDownloadUnit items the
                // download dialog shows.
                val units = CatalogueUnitNameExtractor.getUnitRequests(catalogue)
                _catalogueDownloadUnits.value = units
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load catalogue: ${e.message}"
                // Resets to null, not empty, so a failed request looks the same as no request.
                _catalogueDownloadUnits.value = null
            } finally {
                _isLoadingCatalogueForDownload.value = false
            }
        }
    }

    fun clearCatalogueDownloadUnits() {
        _catalogueDownloadUnits.value = null
    }

    /**
     * Clear error message.
     */
    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Get profile types list for display.
     */
    fun getProfileTypes(): List<Any> {
        // Reads a snapshot rather than collecting the flow, so callers must call again after
        // gameSystemValue emits; before loading or after a failure this returns an empty list.
        val gst = _gameSystemValue.value
        return gst?.profileTypes ?: emptyList()
    }

    /**
     * Get shared profiles list for display.
     */
    fun getSharedProfiles(): List<Any> {
        val gst = _gameSystemValue.value
        return gst?.sharedProfiles ?: emptyList()
    }

    /**
     * Get shared selection entry groups list for display.
     */
    fun getSharedSelectionEntryGroups(): List<Any> {
        // Like the other getters, it falls back to an empty list whenever the game system is null
        // or the property is null.
        val gst = _gameSystemValue.value
        return gst?.sharedSelectionEntryGroups ?: emptyList()
    }

    /**
     * Get shared selection entries list for display.
     */
    fun getSharedSelectionEntries(): List<Any> {
        val gst = _gameSystemValue.value
        return gst?.sharedSelectionEntries ?: emptyList()
    }

    /**
     * Get entry links list for display.
     */
    fun getEntryLinks(): List<Any> {
        val gst = _gameSystemValue.value
        return gst?.entryLinks ?: emptyList()
    }

    /**
     * Get force entries list for display.
     */
    fun getForceEntries(): List<Any> {
        val gst = _gameSystemValue.value
        return gst?.forceEntries ?: emptyList()
    }

    /**
     * Get rules list for display.
     */
    fun getRules(): List<Any> {
        val gst = _gameSystemValue.value
        return gst?.rules ?: emptyList()
    }

    /**
     * Get category entries list for display.
     */
    fun getCategoryEntries(): List<Any> {
        val gst = _gameSystemValue.value
        return gst?.categoryEntries ?: emptyList()
    }
}
