package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.ProGating
import com.selvivia.forcescore.repository.RepositoryHelper
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcesmodels.GameSystemStatus
import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.selvivia.forcesmodels.cache.MissionsCacheManager
import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.AoSMissionsNetworkService
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.W40k11ePrimaryMission
import com.selvivia.forcesmodels.missions.W40k11eSecondaryMission
import com.selvivia.forcesmodels.network.GameDatacardsService
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.selvivia.forcesmodels.stratagems.StratagemsCsvParser
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class ResearchViewModel(
    private val repositoryHelper: RepositoryHelper,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * This MutableStateFlow is bound to viewModelScope, so it can be shared through the
     * multiplatform ViewModel.
     */
    private val _state = MutableStateFlow(viewModelScope, ResearchState())
    /**
     * Exposed as native state so it can be observed from Swift.
     */
    @NativeCoroutinesState
    val state: StateFlow<ResearchState> = _state.asStateFlow()

    private var searchJob: Job? = null

    private var catalogueUnits: List<CatalogueUnit> = emptyList()
    private var cachedGameSystem: GameSystemVO? = null
    private var cachedCatalogues: Map<String, CatalogueVO> = emptyMap()
    private var strategems: List<StratagemData> = emptyList()
    private val stratagemsCacheManager = StratagemsCacheManager()
    private val stratagemsCsvParser = StratagemsCsvParser()
    private val gameDatacardsStore = GameDatacardsStore()
    private val gameDatacardsService = GameDatacardsService()
    /**
     * Keys in the datacard JSON that the models do not declare are ignored instead of failing the
     * decode.
     */
    private val gameDatacardsJson = Json { ignoreUnknownKeys = true }
    private var w40k11ePrimaryMissions: List<W40k11ePrimaryMission> = emptyList()
    private var w40k11eSecondaryMissions: List<W40k11eSecondaryMission> = emptyList()
    private var w40k11eMissionPackName: String? = null
    private var deploymentMaps: List<DeploymentMapData> = emptyList()
    private var primaryMissions: List<PrimaryMissionData> = emptyList()
    private val missionsCacheManager = MissionsCacheManager()
    private var aosBattleplans: List<AoSBattleplanData> = emptyList()
    private var aosBattleTactics: List<AoSBattleTacticData> = emptyList()
    private val aosNetworkService = AoSMissionsNetworkService()

    companion object {
        private const val SEARCH_DEBOUNCE_MS = 300L
    }

    /**
     * Loading starts as soon as the view model is constructed. Later calls go through the
     * duplicate guard.
     */
    init {
        loadRepositories()
    }

    fun loadRepositories() {
        // Prevent duplicate simultaneous loads
        if (_state.value.isLoadingRepositories) {
            ForcesLog.d("ResearchViewModel: Already loading repositories, skipping duplicate call")
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoadingRepositories = true
            )

            try {
                withContext(Dispatchers.IO) {
                }

                // Fetch repositories
                val allRepositories = repositoryHelper.getRepositories()

                ForcesLog.d("ResearchViewModel: Found ${allRepositories.size} total repositories")

                // Filter repositories to only include those that support research
                val researchEnabledRepositories = allRepositories.filter { repo ->
                    val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(repo.name)
                    // A repository is dropped when its name maps to no known game system, or when
                    // that system's research support is unsupported.
                    val isSupported = gameSystem != null && gameSystem.researchSupport != GameSystemStatus.unsupported
                    ForcesLog.d("ResearchViewModel: Repository '${repo.name}' -> GameSystem: ${gameSystem?.name}, Research: ${gameSystem?.researchSupport?.name}, Included: $isSupported")
                    isSupported
                }

                ForcesLog.d("ResearchViewModel: Filtered to ${researchEnabledRepositories.size} research-enabled repositories")

                // Flatten repositories into individual game systems
                val allGameSystems = mutableListOf<RepositoryGameSystem>()

                ForcesLog.d("ResearchViewModel: Starting to flatten game systems...")

                for (repository in researchEnabledRepositories) {
                    // Only the first version of each repository is considered, matching what
                    // selectRepository loads.
                    val version = repository.versions.firstOrNull()
                    ForcesLog.d("ResearchViewModel: Processing repository '${repository.name}'")
                    ForcesLog.d("  Version: ${version?.name}")
                    ForcesLog.d("  Game system filenames: ${version?.allGameSystemFilenames}")

                    if (version != null) {
                        version.allGameSystemFilenames.forEachIndexed { index, filename ->
                            ForcesLog.d("  Processing game system file ${index + 1}/${version.allGameSystemFilenames.size}: $filename")

                            // Initial creation, will update display name after parsing
                            var gameSystem = RepositoryGameSystem(
                                repository = repository,
                                version = version,
                                gameSystemFilename = filename,
                                displayName = null
                            )

                            // Load the .gst file to get the actual display name from it
                            var gameSystemName: String? = null
                            // A file that fails to load does not abort the whole load. Its name
                            // stays null, so the file is skipped below and the other files are
                            // still processed.
                            try {
                                val gameSystemFile = repositoryHelper.getGameSystem(repository, version, filename)
                                gameSystemName = gameSystemFile.name
                                gameSystem = gameSystem.copy(displayName = gameSystemFile.name)
                                ForcesLog.d("    ✓ Loaded game system name: ${gameSystemFile.name}")
                            } catch (e: Exception) {
                                ForcesLog.d("    ✗ Failed to load game system name for $filename: ${e.message}")
                                e.printStackTrace()
                            }

                            // Filter out unsupported game systems
                            if (gameSystemName != null) {
                                // The repository filter above matched on the repository name. This
                                // repeats the lookup with the name read from the .gst file, so a
                                // repository that passed can still have some of its game system
                                // files dropped.
                                val parsedGameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)
                                if (parsedGameSystem == null) {
                                    ForcesLog.d("    ✗ Game system not supported (parser returned null): $gameSystemName")
                                    // Returning from the lambda works like continue: only this
                                    // file is skipped, and the loop carries on with the next
                                    // filename.
                                    return@forEachIndexed
                                }

                                // Filter out unsupported research (research support = unsupported)
                                if (parsedGameSystem.researchSupport == GameSystemStatus.unsupported) {
                                    ForcesLog.d("    ✗ Game system does not support research: $parsedGameSystem")
                                    return@forEachIndexed
                                }

                                // Check if game system requires Pro subscription
                                val requiresPro = ProGating.requiresPro(parsedGameSystem)
                                // Pro gating is recorded on the entry rather than filtering it
                                // out, so Pro-only systems are still listed.
                                gameSystem = gameSystem.copy(requiresPro = requiresPro)
                                ForcesLog.d("    ✓ Game system is supported: $parsedGameSystem (requires Pro: $requiresPro, research: ${parsedGameSystem.researchSupport.name})")
                            } else {
                                ForcesLog.d("    ✗ Skipping - could not load game system name")
                                return@forEachIndexed
                            }

                            allGameSystems.add(gameSystem)
                            ForcesLog.d("    Final RepositoryGameSystem: id=${gameSystem.id}, displayName=${gameSystem.displayName}")
                        }
                    } else {
                        ForcesLog.d("  No version found for repository")
                    }
                }

                // Sort by display name
                val finalGameSystems = allGameSystems.sortedBy { it.displayName }

                ForcesLog.d("ResearchViewModel: Created ${finalGameSystems.size} flattened game systems:")
                finalGameSystems.forEach { gs ->
                    ForcesLog.d("  - ${gs.displayName} (${gs.gameSystemFilename})")
                }

                // repositories keeps every repository that passed the name filter, even one whose
                // game system files were all dropped above.
                _state.value = _state.value.copy(
                    repositories = researchEnabledRepositories,
                    allGameSystems = finalGameSystems,
                    isLoadingRepositories = false
                )
            } catch (e: Exception) {
                // On failure, any previously loaded repository lists are left in place; only error
                // and the loading flag change.
                _state.value = _state.value.copy(
                    error = "Failed to load repositories: ${e.message}",
                    isLoadingRepositories = false
                )
            }
        }
    }

    fun selectRepository(repository: Repository, gameSystemFilename: String? = null) {
        viewModelScope.launch {
            // Per-repository results are cleared first, so the previous repository's units,
            // factions and guide view are not shown during the load or after a failure.
            _state.value = _state.value.copy(
                isLoadingRepositories = true, // Use this flag to show loading indicator
                error = null,
                isPdfExtracted = false,
                catalogueUnits = emptyList(),
                filteredUnits = emptyMap(),
                selectedFactions = emptyList(),
                showGuideGenerationDialog = false,
                guideViewMode = GuideViewMode.TABS
            )

            try {
                // Only the first listed version is used. A repository with no versions throws here
                // and ends up in the error state through the catch below.
                val version = repository.versions.firstOrNull()
                    ?: throw Exception("No version found for repository")

                // Set selected repository
                _state.value = _state.value.copy(selectedRepository = repository)

                // Filter chapter packs (all game system files except the one we're loading)
                // Use passed filename if available, otherwise fall back to version's first filename
                val mainGstFilename = gameSystemFilename ?: version.allGameSystemFilenames.firstOrNull()
                val packs = repositoryHelper.getChapterPacks(repository, version, mainGstFilename)

                // Load catalogues
                val catalogues = repositoryHelper.getCatalogues(repository, version)

                ForcesLog.d("ResearchViewModel: Loaded gameSystemFilename = $mainGstFilename")

                // Load .gst game system file to get the actual game system name
                val mainGameSystem = repositoryHelper.getGameSystem(repository, version, mainGstFilename)
                val actualGameSystemName = mainGameSystem.name

                ForcesLog.d("ResearchViewModel: Game System Name from .gst file: '$actualGameSystemName'")

                // Cache game system and catalogues for model index lookups
                cachedGameSystem = mainGameSystem
                cachedCatalogues = catalogues

                // Load strategems
                val strategemsData = stratagemsCacheManager.loadStratagems(
                    repositoryName = repository.name,
                    repositoryUuid = repository.uuid,
                    versionCommitHash = version.commitHash,
                    stratagemsFilename = version.stratagemsFilename,
                    gameSystemName = actualGameSystemName,
                    parseFunction = { csvContent ->
                        stratagemsCsvParser.parseStratagems(csvContent)
                    }
                )

                // A null result from the cache manager leaves an empty list, so later lookups
                // never see null.
                strategems = strategemsData ?: emptyList()

                // Extract mission data during repository load
                val allSecondaries = repositoryHelper.extractSecondaryMissionData(mainGameSystem)
                // Load mission pack preference and assign to instance property
                val missionPack = settingsRepository.getW40k11eMissionPack().first()
                w40k11ePrimaryMissions = repositoryHelper.extractPrimaryMissions(mainGameSystem, missionPack)
                w40k11eSecondaryMissions = allSecondaries

                settingsRepository.setW40k11eMissionPack(missionPack)

                // Extract deployment maps
                deploymentMaps = repositoryHelper.extractDeploymentMaps(mainGameSystem)

                // Load and match primary mission descriptions from CSV
                if (w40k11ePrimaryMissions.isNotEmpty()) {
                    val primaryMissionsData = missionsCacheManager.loadPrimaryMissions(
                        repositoryName = repository.name,
                        repositoryUuid = repository.uuid,
                        versionCommitHash = version.commitHash,
                        missionsFilename = version.missionsFilename,
                        gameSystemName = actualGameSystemName,
                        parseFunction = { csvContent -> missionsCacheManager.parsePrimaryMissionsCsv(csvContent) }
                    )

                    // Match descriptions to primary missions
                    primaryMissions = repositoryHelper.matchPrimaryMissionsWithData(w40k11ePrimaryMissions, primaryMissionsData)
                }

                // Update state
                _state.value = _state.value.copy(
                    selectedChapterPacks = packs,
                    strategems = strategemsData ?: emptyList(),
                    isLoadingRepositories = false
                )
            } catch (e: Exception) {
                ForcesLog.e("Failed to load repository: ${e.message}")
                _state.value = _state.value.copy(
                    error = "Failed to load repository: ${e.message}",
                    isLoadingRepositories = false
                )
            }
        }
    }
}
