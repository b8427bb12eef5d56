/*
 * Drives a research screen. At construction it loads the list of repositories and expands their
 * game system files into a sorted, flattened list. It then loads data for a chosen edition
 * (stratagems, missions, deployment maps, battleplans, battle tactics) into plain mutable lists,
 * and searches units plus those lists into `_state`. `_state` is the only thing the UI observes.
 * The lists are written by the loaders on `Dispatchers.IO` and read by `performFuzzySearch`, so a
 * list left empty by a failed load only removes its section from results. Filter changes are saved
 * to settings under a per-game-system key and then rerun `searchUnits` with the current query.
 */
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
import com.selvivia.forcesmodels.missions.GameDatacardsLayoutFile
import com.selvivia.forcesmodels.missions.GameDatacardsMissionFile
import com.selvivia.forcesmodels.missions.GameDatacardsMissionMapper
import com.selvivia.forcesmodels.stratagems.GameDatacardsFactionFile
import com.selvivia.forcesmodels.stratagems.GameDatacardsMapper
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.launch
import com.selvivia.forcesmodels.missions.DeploymentMapAssets
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.research.ResearchCatalogueOption
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.GenericUnitFactory
import com.selvivia.forcesmodels.missions.W40k11eMissionAction
import com.selvivia.forcesmodels.missions.W40k11eObjective
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.CostVO

/**
 * `repositoryHelper` supplies the repository list and reads game system files.
 * `settingsRepository` holds the research filter prefs of every repository as one JSON string.
 */
class ResearchViewModel(
    internal val repositoryHelper: RepositoryHelper,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Every change in this class assigns a copy of the current value, so a field not named in that
     * copy keeps what it had. It is internal so same-module helpers can publish state too.
     */
    internal val _state = MutableStateFlow(viewModelScope, ResearchState())
    /**
     * Read-only view of `_state`. The annotation comes from the native-coroutines library and
     * exposes the flow's current value to native callers as a state property.
     */
    @NativeCoroutinesState
    val state: StateFlow<ResearchState> = _state.asStateFlow()

    // Running search, cancelled when a new one starts
    private var searchJob: Job? = null

    /**
     * Every source starts empty. A section whose list is still empty adds nothing to the results.
     */
    // Cached data for filtering
    internal var catalogueUnits: List<CatalogueUnit> = emptyList()
    /**
     * `buildUnit` returns null while this is null, so no unit can be built or reconfigured until a
     * game system model is stored here.
     */
    internal var cachedGameSystem: GameSystemVO? = null
    internal var cachedCatalogues: Map<String, CatalogueVO> = emptyMap()
    /**
     * Replaced as a whole by whichever stratagem loader ran last. Every failure path sets it to an
     * empty list rather than leaving old data, so a failed load drops the stratagem section from
     * results instead of showing another edition's stratagems.
     */
    internal var strategems: List<StratagemData> = emptyList()
    private val stratagemsCacheManager = StratagemsCacheManager()
    private val stratagemsCsvParser = StratagemsCsvParser()
    /**
     * Keyed text store used with the keys "11th" (faction files) and "11th-missions" (mission
     * pack). Each save also records the current epoch milliseconds.
     */
    private val gameDatacardsStore = GameDatacardsStore()
    private val gameDatacardsService = GameDatacardsService()
    /**
     * One lenient configuration is shared by the downloaded payloads and the saved filter prefs.
     * `ignoreUnknownKeys` lets payload fields without a matching property be skipped instead of
     * failing the whole decode.
     */
    private val gameDatacardsJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    /**
     * Filled only by `loadMissionsFor40k11e`. The 11e search sections read these lists without an
     * emptiness check, because filtering an empty list simply yields nothing.
     */
    internal var w40k11ePrimaryMissions: List<W40k11ePrimaryMission> = emptyList()
    internal var w40k11eSecondaryMissions: List<W40k11eSecondaryMission> = emptyList()
    /**
     * Null when the loaded pack has a blank name. It is copied into `packName` on every 11e
     * mission result.
     */
    private var w40k11eMissionPackName: String? = null
    // Deployment maps
    internal var deploymentMaps: List<DeploymentMapData> = emptyList()
    // Primary missions
    internal var primaryMissions: List<PrimaryMissionData> = emptyList()
    // Mission cache manager
    private val missionsCacheManager = MissionsCacheManager()
    // Age of Sigmar 4th edition battlepack data
    internal var aosBattleplans: List<AoSBattleplanData> = emptyList()
    /**
     * Set together with `aosBattleplans`, and both are cleared together on every failure path, so
     * the two AoS sections come from the same battle pack.
     */
    internal var aosBattleTactics: List<AoSBattleTacticData> = emptyList()
    // AoS network service for downloading and parsing battlepack data
    private val aosNetworkService = AoSMissionsNetworkService()

    companion object {
        private const val SEARCH_DEBOUNCE_MS = 300L
    }

    /**
     * Loading starts as soon as the view model exists, so a caller does not need to call
     * `loadRepositories` before first showing the list.
     */
    init {
        loadRepositories()
    }

    /**
     * Runs the refresh on `Dispatchers.IO`, keeps repositories whose name maps to a game system
     * with research support, expands the first version of each into one entry per game system
     * file, sorts them and publishes both lists in one copy. Any exception escaping the loop sets
     * `error` and clears the loading flag, leaving the previously published lists as they were.
     */
    fun loadRepositories() {
        // Prevent duplicate simultaneous loads
        if (_state.value.isLoadingRepositories) {
            ForcesLog.d("ResearchViewModel: Already loading repositories, skipping duplicate call")
            return
        }

        // The flag is set inside the launched coroutine, and every exit path below clears it
        // again, whether success or failure.
        viewModelScope.launch {
            _state.value = _state.value.copy(
                isLoadingRepositories = true
            )

            try {
                // The refresh runs off the launching dispatcher. Execution then resumes on the
                // dispatcher of `viewModelScope` before the repository list is read.
                withContext(Dispatchers.IO) {
                    refreshRepositories()
                }

                // Fetch repositories
                val allRepositories = repositoryHelper.repositories

                ForcesLog.d("ResearchViewModel: Found ${allRepositories.size} total repositories")

                // Filter repositories to only include those that support research
                val researchEnabledRepositories = allRepositories.filter { repo ->
                    val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(repo.name)
                    // Null means the repository name is not recognised, so it is excluded. Any
                    // known system whose research support is anything other than `unsupported` is
                    // kept.
                    val isSupported = gameSystem != null && gameSystem.researchSupport != GameSystemStatus.unsupported
                    ForcesLog.d("ResearchViewModel: Repository '${repo.name}' -> GameSystem: ${gameSystem?.name}, Research: ${gameSystem?.researchSupport?.name}, Included: $isSupported")
                    isSupported
                }

                ForcesLog.d("ResearchViewModel: Filtered to ${researchEnabledRepositories.size} research-enabled repositories")

                // Flatten repositories into individual game systems
                val allGameSystems = mutableListOf<RepositoryGameSystem>()

                ForcesLog.d("ResearchViewModel: Starting to flatten game systems...")

                for (repository in researchEnabledRepositories) {
                    // Only the first listed version is expanded; game system files in later
                    // versions never appear in the flattened list.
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
                                gameSystemName = null
                            )

                            // Load the .gst file to get the actual display name from it
                            var gameSystemName: String? = null
                            // A failure here only affects this one file. The name stays null, the
                            // `else` branch below skips the file, and the loop moves on to the
                            // next filename.
                            try {
                                val gameSystemFile = repositoryHelper.getGameSystem(repository, version, filename)
                                gameSystemName = gameSystemFile.name
                                gameSystem = gameSystem.copy(gameSystemName = gameSystemFile.name)
                                ForcesLog.d("    ✓ Loaded game system name: ${gameSystemFile.name}")
                            } catch (e: Exception) {
                                ForcesLog.d("    ✗ Failed to load game system name for $filename: ${e.message}")
                                e.printStackTrace()
                            }

                            // Filter out unsupported game systems
                            if (gameSystemName != null) {
                                // This second check uses the name read from the file, not the
                                // repository name. A repository that passed the first filter can
                                // therefore still have individual files rejected, so a repository
                                // can appear in `repositories` with none of its files listed.
                                val parsedGameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)
                                if (parsedGameSystem == null) {
                                    ForcesLog.d("    ✗ Game system not supported (parser returned null): $gameSystemName")
                                    return@forEachIndexed
                                }

                                // Filter out unsupported research (research support = unsupported)
                                if (parsedGameSystem.researchSupport == GameSystemStatus.unsupported) {
                                    ForcesLog.d("    ✗ Game system does not support research: $parsedGameSystem")
                                    return@forEachIndexed
                                }

                                // Check if game system requires Pro subscription
                                val requiresPro = ProGating.requiresPro(parsedGameSystem)
                                gameSystem = gameSystem.copy(requiresForcesPro = requiresPro)
                                ForcesLog.d("    ✓ Game system is supported: $parsedGameSystem (requires Pro: $requiresPro, research: ${parsedGameSystem.researchSupport.name})")
                            } else {
                                ForcesLog.d("    ✗ Skipping - could not load game system name")
                                return@forEachIndexed
                            }

                            // Reached only by files whose name loaded, mapped to a game system and
                            // had research support; every other case returned from the lambda
                            // above.
                            allGameSystems.add(gameSystem)
                            ForcesLog.d("    Final RepositoryGameSystem: id=${gameSystem.getId()}, displayName=${gameSystem.displayName}")
                        }
                    } else {
                        ForcesLog.d("  No version found for repository")
                    }
                }

                // Sort by display name
                val finalGameSystems = allGameSystems.sortedWith(ResearchViewModelDisplayNameComparator())

                ForcesLog.d("ResearchViewModel: Created ${finalGameSystems.size} flattened game systems:")
                finalGameSystems.forEach { gs ->
                    ForcesLog.d("  - ${gs.displayName} (${gs.gameSystemFilename})")
                }

                // Both lists and the cleared flag are published in a single copy, so observers
                // never see new game systems paired with an old repository list.
                _state.value = _state.value.copy(
                    repositories = researchEnabledRepositories,
                    flattenedGameSystems = finalGameSystems,
                    isLoadingRepositories = false
                )
            } catch (e: Exception) {
                // Only `error` and the flag change here. `repositories` and `flattenedGameSystems`
                // keep their previous values, which are empty on the first load.
                _state.value = _state.value.copy(
                    error = "Failed to load repositories: ${e.message}",
                    isLoadingRepositories = false
                )
            }
        }
    }

    /**
     * Returns immediately. The selection work runs in a coroutine on `viewModelScope`, and a null
     * filename is passed through unchanged.
     */
    fun selectRepository(repository: Repository, gameSystemFilename: String? = null) {
        viewModelScope.launch {
            selectRepositoryBlock(repository, gameSystemFilename)
        }
    }

    /**
     * Exact, case-sensitive comparison with the repository name; any other spelling returns false.
     * The two methods below work the same way.
     */
    internal fun is40k10thEdition(repository: Repository): Boolean =
        repository.name == "Warhammer 40,000 10th Edition"

    internal fun is40k11thEdition(repository: Repository): Boolean =
        repository.name == "Warhammer 40,000 11th Edition"

    internal fun isAoS4thEdition(repository: Repository): Boolean =
        repository.name == "Age of Sigmar 4.0"

    /**
     * Reads only the local cache and never downloads. No cached CSV, or a CSV that fails to parse,
     * leaves `strategems` empty.
     */
    internal suspend fun loadStrategemsFor40k10e() = withContext(Dispatchers.IO) {
        try {
            ForcesLog.d("ResearchViewModel: Checking for cached stratagem data...")
            val cachedCsv = stratagemsCacheManager.getStratagemsCsv()

            if (cachedCsv != null) {
                ForcesLog.d("ResearchViewModel: Found cached strategem data, parsing...")
                val parsed = stratagemsCsvParser.parseStratagemsCsv(cachedCsv)
                strategems = parsed
                ForcesLog.d("ResearchViewModel: Loaded ${parsed.size} strategems from cache")
            } else {
                ForcesLog.d("ResearchViewModel: No cached stratagem data available")
                strategems = emptyList()
            }
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load strategems: ${e.message}")
            e.printStackTrace()
            strategems = emptyList()
        }
    }

    /**
     * Uses the stored faction files when they decode, otherwise fetches and stores them. A failed
     * fetch ends in the catch with an empty list, and nothing is stored.
     */
    internal suspend fun loadStrategemsFor40k11e() = withContext(Dispatchers.IO) {
        try {
            val edition = "11th"
            // A stored copy that fails to decode counts as missing and is fetched again
            val cached = gameDatacardsStore.load(edition)?.let {
                runCatching {
                    gameDatacardsJson.decodeFromString(ListSerializer(GameDatacardsFactionFile.serializer()), it)
                }.getOrNull()
            }
            // `cached` is null both when nothing is stored and when the stored text failed to
            // decode (see above), so both cases reach the fetch.
            val files = cached ?: run {
                ForcesLog.d("ResearchViewModel: No persisted 11e data, fetching from game-datacards…")
                val fetched = gameDatacardsService.fetchAll11e()
                // The save is wrapped in `runCatching`, so a storage failure is ignored and the
                // fetched data is still used. The stored text is the re-encoded list, not the raw
                // response.
                runCatching {
                    gameDatacardsStore.save(
                        edition,
                        gameDatacardsJson.encodeToString(ListSerializer(GameDatacardsFactionFile.serializer()), fetched),
                        Clock.System.now().toEpochMilliseconds()
                    )
                }
                fetched
            }
            // `toDisplayData` returns a pair. Only its second component is kept here as the
            // stratagem list; the first is discarded.
            strategems = GameDatacardsMapper.toDisplayData(files).second
            ForcesLog.d("ResearchViewModel: Loaded ${strategems.size} 11e strategems")
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load 11e strategems: ${e.message}")
            strategems = emptyList()
        }
    }

    /**
     * Loads the 11e mission pack from the store under "11th-missions", or fetches it, then maps it
     * into primary and secondary lists. Any exception clears both lists and the pack name
     * together.
     */
    internal suspend fun loadMissionsFor40k11e() = withContext(Dispatchers.IO) {
        try {
            val key = "11th-missions"
            // A stored copy that fails to decode counts as missing and is fetched again
            val stored = gameDatacardsStore.load(key)?.let {
                runCatching {
                    gameDatacardsJson.decodeFromString(GameDatacardsMissionFile.serializer(), it)
                }.getOrNull()
            }
            val file = stored
                ?: run {
                    ForcesLog.d("ResearchViewModel: No persisted 11e missions, fetching from game-datacards…")
                    val fetched = gameDatacardsService.fetchMissionPackJson()
                    // The fetched text is decoded before it is stored, so a payload that fails to
                    // decode throws into the catch below and is not persisted. A failed save is
                    // ignored, and the decoded data is still used.
                    val decoded = gameDatacardsJson.decodeFromString(GameDatacardsMissionFile.serializer(), fetched)
                    runCatching { gameDatacardsStore.save(key, fetched, Clock.System.now().toEpochMilliseconds()) }
                    decoded
                }
            // An empty layout file is passed, so the mapper gets the mission file with no layouts.
            val missions = GameDatacardsMissionMapper.toMissions(file, GameDatacardsLayoutFile(layouts = emptyList()))
            w40k11ePrimaryMissions = missions.primaryMissions
            w40k11eSecondaryMissions = missions.secondaryMissions
            // For example, a pack named "   " stores null, and results then carry no pack name.
            w40k11eMissionPackName = missions.name.ifBlank { null }
            ForcesLog.d("ResearchViewModel: Loaded ${w40k11ePrimaryMissions.size} primary + " +
                "${w40k11eSecondaryMissions.size} secondary 11e missions")
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load 11e missions: ${e.message}")
            w40k11ePrimaryMissions = emptyList()
            w40k11eSecondaryMissions = emptyList()
            w40k11eMissionPackName = null
        }
    }

    /**
     * Load deployment maps and primary missions for Warhammer 40,000 10th Edition.
     * First checks for cached data and uses it if available.
     * If no cached data exists, returns empty lists.
     */
    suspend fun loadDeploymentMapsFor40k10e() = withContext(Dispatchers.IO) {
        // Any exception from the cache or the parsers lands in the catch below, which empties both
        // lists. Parsing never falls back to a download.
        try {
            ForcesLog.d("ResearchViewModel: Checking for cached deployment map and mission data...")

            // Reads only the cache for the 10th edition game system; there is no network path in
            // this method.
            val cachedData = missionsCacheManager.getCached40kData(GameSystem.warhammer40k10thEdition)

            if (cachedData != null) {
                // The pair's first element is the maps CSV and the second the missions CSV.
                // Swapping them would feed each text to the wrong parser.
                val (cachedMapsCSV, cachedMissionsCSV) = cachedData
                ForcesLog.d("ResearchViewModel: Found cached mission data, parsing...")

                // Parse the cached deployment maps CSV
                deploymentMaps = parseDeploymentMapsCsv(cachedMapsCSV)
                ForcesLog.d("ResearchViewModel: Loaded ${deploymentMaps.size} deployment maps from cache")

                // Parse the cached primary missions CSV
                primaryMissions = parsePrimaryMissionsCsv(cachedMissionsCSV)
                ForcesLog.d("ResearchViewModel: Loaded ${primaryMissions.size} primary missions from cache")
                // Returns early with both lists filled from cache, skipping the code below that
                // clears them.
                return@withContext
            }

            ForcesLog.d("ResearchViewModel: No cached mission data available")
            deploymentMaps = emptyList()
            primaryMissions = emptyList()
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load deployment maps/missions: ${e.message}")
            e.printStackTrace()
            deploymentMaps = emptyList()
            primaryMissions = emptyList()
        }
    }

    /**
     * Load AoS battleplans and battle tactics for 4th Edition.
     * First checks for cached data and uses it if available.
     * If no cached data exists, downloads it from the network and caches it.
     */
    suspend fun loadAoSMissionsFor4e() = withContext(Dispatchers.IO) {
        // The outer catch covers cache reads and cached-JSON parsing. The inner try covers only
        // the download path.
        try {
            ForcesLog.d("ResearchViewModel: Loading AoS missions for 4th edition...")

            // First check if we have cached AoS data
            val cachedData = missionsCacheManager.getCachedAosData(GameSystem.warhammerAgeOfSigmar4thEdition)

            // Cached JSON that fails to parse goes to the outer catch and clears both lists. It
            // does not fall back to a download, so a corrupt cache entry keeps the AoS sections
            // empty.
            if (cachedData != null) {
                ForcesLog.d("ResearchViewModel: Found cached AoS mission data, parsing...")

                val battlePack = aosNetworkService.parseBattlePackJson(cachedData)
                aosBattleplans = battlePack.battleplans
                aosBattleTactics = battlePack.battleTactics

                ForcesLog.d("ResearchViewModel: Loaded ${aosBattleplans.size} battleplans and ${aosBattleTactics.size} battle tactics from cache")
                return@withContext
            }

            // No cached data - download from network
            ForcesLog.d("ResearchViewModel: No cached AoS mission data, downloading...")

            // A download failure clears both lists and skips caching, so the next call tries the
            // network again. A failure while caching is ignored, so the lists just downloaded are
            // kept.
            try {
                // The lists are assigned before caching, so they are kept even if building or
                // saving the JSON fails.
                val battlePack = aosNetworkService.downloadBattlePack()
                aosBattleplans = battlePack.battleplans
                aosBattleTactics = battlePack.battleTactics

                ForcesLog.d("ResearchViewModel: Downloaded ${aosBattleplans.size} battleplans and ${aosBattleTactics.size} battle tactics")

                // Cache the data for future use
                val jsonToCache = aosNetworkService.battlePackToJson(battlePack)
                // The success log inside runs only when `cacheAosData` returns normally. A failed
                // save is ignored, and the next call finds no cache and downloads again.
                runCatching {
                    missionsCacheManager.cacheAosData(jsonToCache, GameSystem.warhammerAgeOfSigmar4thEdition)
                    ForcesLog.d("ResearchViewModel: Cached AoS mission data for future use")
                }
            } catch (e: Exception) {
                ForcesLog.d("ResearchViewModel: Failed to download AoS missions: ${e.message}")
                aosBattleplans = emptyList()
                aosBattleTactics = emptyList()
            }
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load AoS missions: ${e.message}")
            e.printStackTrace()
            aosBattleplans = emptyList()
            aosBattleTactics = emptyList()
        }
    }

    /**
     * Parse deployment maps CSV content into a list of DeploymentMapData objects.
     * CSV format: id|name|description|imageUrl|deploymentZones
     * Note: A header row starting with name| or id| is skipped.
     */
    private fun parseDeploymentMapsCsv(csvContent: String): List<DeploymentMapData> {
        // `lines()` splits on "\n", "\r\n" and "\r". Empty content yields one blank line, which
        // the blank check below drops, so the result is an empty list.
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()

        // Skip the header row (first line)
        val dataLines = if (lines.firstOrNull()?.contains("name|") == true || lines.firstOrNull()?.contains("id|") == true) {
            lines.drop(1)
        } else {
            lines
        }

        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null

            // Splitting is plain, with no quoting, so a field holding a literal pipe shifts every
            // later field. Parts beyond the fifth are ignored.
            val parts = line.split("|")
            // Only id and name are required; fields 3 to 5 may be missing or empty and become
            // null, e.g. "dawn|Dawn||x.png|Long edges" gives description null.
            if (parts.size < 2) return@mapNotNull null

            // Any exception while building a row drops just that row, and the other rows are still
            // returned.
            try {
                DeploymentMapData(
                    id = parts[0].trim(),
                    name = parts[1].trim(),
                    description = parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() },
                    imageUrl = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() },
                    deploymentZones = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() }
                )
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Parse primary missions from CSV content
     * Expected CSV format: id|name|description|objectives|scoringMethod|minVP|maxVP|actions|specialRules
     */
    private fun parsePrimaryMissionsCsv(csvContent: String): List<PrimaryMissionData> {
        // Same header and blank-line rules as the deployment map parser above, with nine
        // pipe-separated fields instead of five.
        val lines = csvContent.lines()
        if (lines.isEmpty()) return emptyList()
        
        // Skip header line if present
        val dataLines = if (lines.first().contains("name|") || lines.first().contains("id|")) {
            lines.drop(1)
        } else {
            lines
        }
        
        return dataLines.mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            
            val parts = line.split("|")
            // For example, "m1|Hold|Take ground" passes this check and gives objectives null,
            // minVP 0, maxVP 15 and actions null. "m1|Hold" is dropped.
            if (parts.size < 3) return@mapNotNull null // Need at least id, name, description
            
            try {
                // A missing or non-numeric minVP becomes 0, and maxVP becomes 15. Actions are
                // split on commas and trimmed, so "a, b" gives ["a", "b"].
                PrimaryMissionData(
                    id = parts[0].trim(),
                    name = parts[1].trim(),
                    description = parts[2].trim(),
                    objectives = parts.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() },
                    scoringMethod = parts.getOrNull(4)?.trim()?.takeIf { it.isNotEmpty() },
                    minVP = parts.getOrNull(5)?.trim()?.toIntOrNull() ?: 0,
                    maxVP = parts.getOrNull(6)?.trim()?.toIntOrNull() ?: 15,
                    actions = parts.getOrNull(7)?.trim()?.takeIf { it.isNotEmpty() }?.split(",")?.map { it.trim() },
                    specialRules = parts.getOrNull(8)?.trim()?.takeIf { it.isNotEmpty() }
                )
            } catch (e: Exception) {
                null // Skip malformed lines
            }
        }
    }

    /**
     * Clears the query, results, selection and every source list, so a later search cannot show
     * data from the repository that was selected before. Selected catalogues, the hide flags,
     * `cachedGameSystem` and the 11e pack name are left unchanged.
     */
    fun clearSelectedRepository() {
        _state.value = _state.value.copy(
            searchQuery = "",
            searchResults = emptyList(),
            selectedRepository = null,
            selectedGameSystemFilename = null
        )
        catalogueUnits = emptyList()
        strategems = emptyList()
        deploymentMaps = emptyList()
        primaryMissions = emptyList()
        aosBattleplans = emptyList()
        aosBattleTactics = emptyList()
        w40k11ePrimaryMissions = emptyList()
        w40k11eSecondaryMissions = emptyList()
    }

    /**
     * Moves the work onto `Dispatchers.IO` and passes this view model to the top-level overload of
     * the same name.
     */
    internal suspend fun loadUnitsFromRepository(repository: Repository, gameSystemFilename: String? = null) {
        withContext(Dispatchers.IO) {
            loadUnitsFromRepository(repository, gameSystemFilename, this@ResearchViewModel)
        }
    }

    /**
     * Find a selection entry by ID in shared or regular selection entries
     */
    internal fun findSelectionEntry(targetId: String, catalogue: CatalogueVO, allCatalogues: List<CatalogueVO>): SelectionEntryVO? {
        // First try direct ID lookup in shared selection entries
        catalogue.sharedSelectionEntries?.find { it.id == targetId }?.let { return it }

        // Search in all catalogues' shared selection entries and regular selection entries
        for (cat in allCatalogues) {
            // Search shared selection entries in each catalogue
            cat.sharedSelectionEntries?.find { it.id == targetId }?.let { return it }

            // Search regular selection entries in each catalogue
            cat.selectionEntries?.find { it.id == targetId }?.let { return it }
        }

        // Lookup order is the given catalogue's shared entries, then each catalogue in
        // `allCatalogues` in list order, shared entries before regular ones. The first ID match
        // wins, so duplicate IDs resolve to the earliest. The given catalogue's own regular
        // entries are searched only if it also appears in the list.
        return null
    }

    /**
     * Check if a selection entry is a unit or model type
     */
    internal fun isUnitEntry(selectionEntry: SelectionEntryVO, allowUpgradeType: Boolean = false): Boolean {
        // Lowercasing makes "Unit", "UNIT" and "unit" all match. "upgrade" counts only when
        // `allowUpgradeType` is true.
        val type = selectionEntry.type.lowercase()
        // Only the exact string "true" hides an entry. Null, "false" or "True" all count as
        // visible.
        val isVisible = selectionEntry.hidden != "true"

        // Accept units and models, optionally upgrades
        val isValidType = type == "unit" || type == "model" || (allowUpgradeType && type == "upgrade")

        return isValidType && isVisible
    }

    /**
     * Find the best battlefield role from available categories
     */
    internal fun findBestBattlefieldRole(categories: List<String>): String {
        // An empty list gives the literal "Unknown", so `categories.first()` below never runs on
        // an empty list.
        if (categories.isEmpty()) return "Unknown"
        
        // Priority order for battlefield roles
        val priorityRoles = listOf(
            "Epic Hero", "Leader", "Character", "HQ", "Battleline", "Troop", 
            "Infantry", "Elite", "Fast Attack", "Heavy Support", "Dedicated Transport",
            "Flyer", "Lord of War", "Fortification",
            "Vehicle", "Monster", "Mounted", "Cavalry", "Hero", "Wizard", "Priest", 
            "Behemoth", "Artillery", "War Machine", "Core", "Support", "Air Support",
            "Transport", "Battle Tank", "Knight", "Psyker", "Agent of the Imperium"
        )
        
        // Find the highest priority role that exists in the categories
        for (role in priorityRoles) {
            // `contains` already covers `equals`, so the check is a case-insensitive substring
            // test, and list order decides. For example, ["Infantry", "Character"] gives
            // "Character", and a category "Troops" returns the list spelling "Troop", not the
            // category text.
            if (categories.any { it.equals(role, ignoreCase = true) || it.contains(role, ignoreCase = true) }) {
                return role
            }
        }
        
        // If no priority role found, return the first category
        return categories.first()
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it re-sorts the results already shown
     * without searching again.
     */
    fun setSortMode(mode: ResearchSortMode) {
        if (_state.value.sortMode == mode) return
        _state.value = _state.value.copy(
            sortMode = mode,
            searchResults = _state.value.searchResults.sortedFor(mode)
        )
    }

    /**
     * Stores the query, cancels any pending search, then either fills results at once (blank query
     * or no units) or starts a delayed search in `searchJob`.
     */
    fun searchUnits(query: String) {
        // Store the new query
        _state.value = _state.value.copy(searchQuery = query)

        // Cancel previous search
        searchJob?.cancel()

        // Handle empty query
        if (query.isBlank()) {
            // If catalogues are selected, show all their units
            val selectedCatalogues = _state.value.selectedCatalogues
            // A blank query with catalogues selected lists every unit of those catalogues after
            // the Legends and Crucible filters, with no cap. It shows units only, never stratagems
            // or missions.
            if (selectedCatalogues.isNotEmpty()) {
                val allUnitsInSelectedCatalogues = applyCustomFilters(
                    catalogueUnits.filter { it.catalogueName in selectedCatalogues }
                ).map { unit ->
                    SearchResult(
                        id = unit.id,
                        name = unit.name,
                        catalogueName = unit.catalogueName,
                        points = unit.points,
                        role = unit.role,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.UNIT,
                    )
                }
                // Sorted with the current sort mode, so a blank-query listing honours Name or Cost
                // just like `setSortMode`.
                _state.value = _state.value.copy(
                    searchResults = allUnitsInSelectedCatalogues.sortedFor(_state.value.sortMode)
                )
            } else {
                // No catalogues selected, clear results
                _state.value = _state.value.copy(
                    searchResults = emptyList()
                )
            }
            // Returns before the unit check below, so a blank query never launches a background
            // search.
            return
        }

        // Check if we have units to search
        if (catalogueUnits.isEmpty()) {
            // With no units loaded, a non-blank query ends here with no results. Stratagems, maps
            // and missions are not searched either until units exist.
            _state.value = _state.value.copy(
                searchResults = emptyList()
            )
            return
        }

        // Launch the search in the background
        searchJob = viewModelScope.coroutineScope.launch {
            // Assigned to `searchJob`, so the next call to `searchUnits` cancels this job before
            // it starts another.
            searchUnitsAfterDelay(query)
        }
    }

    /**
     * Normalizes typographic quotes and apostrophes to plain ASCII equivalents for search matching.
     * Handles: U+2019 RIGHT SINGLE QUOTATION MARK, U+02BC MODIFIER LETTER APOSTROPHE,
     * U+0060 GRAVE ACCENT, U+00B4 ACUTE ACCENT, U+2018 LEFT SINGLE QUOTATION MARK.
     */
    internal fun normalizeQuotes(text: String): String =
        text.replace('\u2019', '\'')
            .replace('\u02BC', '\'')
            .replace('`', '\'')
            .replace('\u00B4', '\'')
            .replace('\u2018', '\'')

    /**
     * Filters units by selected catalogues and the hide flags. If the query names a catalogue it
     * returns only that catalogue's units, up to 100. Otherwise it appends capped sections in a
     * fixed order: units, stratagems, deployment maps, primary missions, battleplans, battle
     * tactics, then 11e primary and secondary missions.
     */
    fun performFuzzySearch(query: String): List<SearchResult> {
        // The query is lowercased before its quotes are normalised. Every field below goes through
        // the same two steps, so curly and straight apostrophes compare equal.
        val lowerQuery = normalizeQuotes(query.lowercase())
        val selectedCatalogues = _state.value.selectedCatalogues

        // First filter by selected catalogues
        val catalogueFilteredUnits = if (selectedCatalogues.isNotEmpty()) {
            catalogueUnits.filter { selectedCatalogues.contains(it.catalogueName) }
        } else {
            catalogueUnits
        }

        // Then apply custom filters
        val baseUnits = applyCustomFilters(catalogueFilteredUnits)

        // First, check for catalogue-specific results
        // Match catalogues that contain the query or all words in the query
        val catalogueMatches = baseUnits
            .map { it.catalogueName }
            .distinct()
            .filter {
                // For example, the query "alpha guard" matches a catalogue named "Legion - Guard
                // of Alpha", because every word is contained even though the whole phrase is not.
                val normalizedCatalogueName = normalizeQuotes(it.lowercase())
                normalizedCatalogueName.contains(lowerQuery) ||
                        lowerQuery.split(" ").all { word ->
                            normalizedCatalogueName.contains(word)
                        }
            }

        // If we found catalogue matches, show only units from those catalogues
        if (catalogueMatches.isNotEmpty()) {
            // Any catalogue match returns here with units only, so stratagems and missions are
            // hidden for that query. `sortedBy { it.name }` compares case-sensitively, and at most
            // 100 results are returned.
            return baseUnits
                .filter { catalogueMatches.contains(it.catalogueName) }
                .sortedBy { it.name }
                .map { unit ->
                    SearchResult(
                        id = unit.id,
                        name = unit.name,
                        catalogueName = unit.catalogueName,
                        points = unit.points,
                        role = unit.role,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.UNIT
                    )
                }
                .take(100)
        }

        // Sections are appended in a fixed order and this list is never re-sorted by `sortMode` in
        // this method.
        val results = mutableListOf<SearchResult>()

        // Simple containment matching - check if unit name contains query or if query words match name words
        val unitResults = baseUnits.filter { unit ->
            val normalizedUnitName = normalizeQuotes(unit.name.lowercase())
            // Unit names match on the whole query or on all its words, like catalogues. sortedWith
            // is stable, so exact names come first, then names starting with the query, and each
            // group keeps its incoming order.
            normalizedUnitName.contains(lowerQuery) ||
                    lowerQuery.split(" ").all { word ->
                        normalizedUnitName.contains(word)
                    }
        }
            // Exact names come first, then names starting with the query
            .sortedWith(ResearchViewModelQueryMatchComparator(this, lowerQuery))
            .map { unit ->
                SearchResult(
                    id = unit.id,
                    name = unit.name,
                    catalogueName = unit.catalogueName,
                    points = unit.points,
                    role = unit.role,
                    repository = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.UNIT
                )
            }
            .take(20)

        // At most 20 unit results are added, even when more match.
        results.addAll(unitResults)

        // Search stratagems using simple containment
        if (strategems.isNotEmpty()) {
            // Stratagems match only on the whole query in any of five fields, with no splitting
            // into words as units have, so "shield wall" does not match "wall of shields".
            val stratagemResults = strategems.filter { stratagem ->
                val normalizedName = normalizeQuotes(stratagem.name.lowercase())
                val normalizedType = normalizeQuotes(stratagem.type.lowercase())
                val normalizedPhase = normalizeQuotes(stratagem.phase.lowercase())
                val normalizedLegend = normalizeQuotes(stratagem.legend.lowercase())
                val normalizedDescription = normalizeQuotes(stratagem.getDescriptionPlain().lowercase())
                // The description is compared in plain-text form from `getDescriptionPlain`, and
                // every field is lowercased and quote-normalised the same way as the query.
                normalizedName.contains(lowerQuery) ||
                        normalizedType.contains(lowerQuery) ||
                        normalizedPhase.contains(lowerQuery) ||
                        normalizedLegend.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery)
            }
                .sortedWith(ResearchViewModelStratagemQueryComparator(this, lowerQuery))
                .map { stratagem ->
                    SearchResult(
                        id = "stratagem_${stratagem.id}",
                        name = stratagem.name,
                        catalogueName = stratagem.factionPrefix,
                        points = "${stratagem.cpCost}CP",
                        role = stratagem.type,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.STRATAGEM,
                        phase = stratagem.phase,
                        detachment = stratagem.detachment,
                        legend = stratagem.legend,
                        whenText = stratagem.getWhenText(),
                        targetText = stratagem.getTargetText(),
                        effectText = stratagem.getEffectText(),
                        restrictionsText = stratagem.getRestrictionsText()
                    )
                }
                .take(10)

            // At most 10 stratagems are added. Their IDs carry the "stratagem_" prefix, which
            // keeps them apart from unit IDs in the same list.
            results.addAll(stratagemResults)
        }

        // Search deployment maps using simple containment
        if (deploymentMaps.isNotEmpty()) {
            // A null description or zones value yields null, and `== true` turns that into false,
            // so a map missing those fields can still match on its name.
            val deploymentMapResults = deploymentMaps.filter { map ->
                val normalizedName = normalizeQuotes(map.name.lowercase())
                val normalizedDescription = map.description?.let { normalizeQuotes(it.lowercase()) }
                val normalizedZones = map.deploymentZones?.let { normalizeQuotes(it.lowercase()) }
                normalizedName.contains(lowerQuery) ||
                        normalizedDescription?.contains(lowerQuery) == true ||
                        normalizedZones?.contains(lowerQuery) == true
            }
                .sortedWith(DeploymentMapComparator(this, lowerQuery))
                .map { map ->
                    SearchResult(
                        id = "deployment_map_${map.id}",
                        name = map.name,
                        catalogueName = "Deployment",
                        points = null,
                        role = "Deployment Map",
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.DEPLOYMENT_MAP,
                        description = map.description,
                        deploymentZones = map.deploymentZones,
                        imageAssetName = DeploymentMapAssets.getAssetFileName(map.name)
                    )
                }
                .take(10)

            // At most 10 deployment maps are added. `imageAssetName` comes from the map name, not
            // its ID.
            results.addAll(deploymentMapResults)
        }

        // Search Primary Missions using simple containment
        if (primaryMissions.isNotEmpty()) {
            // At most 10 are added. A query containing "primary", or containing "mission" without
            // "battleplan", matches every primary mission. For example, "mission" lists up to 10
            // of them, while "battleplan mission" must match a field.
            val primaryMissionResults = primaryMissions.filter { mission ->
                val normalizedName = normalizeQuotes(mission.name.lowercase())
                val normalizedDescription = normalizeQuotes(mission.description.lowercase())
                val normalizedObjectives = mission.objectives?.let { normalizeQuotes(it.lowercase()) }
                val normalizedScoringMethod = mission.scoringMethod?.let { normalizeQuotes(it.lowercase()) }
                val normalizedSpecialRules = mission.specialRules?.let { normalizeQuotes(it.lowercase()) }

                // Also match generic mission search terms
                val matchesMissionQuery = (lowerQuery.contains("mission") && !lowerQuery.contains("battleplan")) ||
                        lowerQuery.contains("primary")

                normalizedName.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery) ||
                        normalizedObjectives?.contains(lowerQuery) == true ||
                        normalizedScoringMethod?.contains(lowerQuery) == true ||
                        normalizedSpecialRules?.contains(lowerQuery) == true ||
                        matchesMissionQuery
            }
                .sortedWith(PrimaryMissionComparator(this, lowerQuery))
                .map { mission ->
                    SearchResult(
                        id = "primary_mission_${mission.id}",
                        name = mission.name,
                        catalogueName = "Primary Mission",
                        points = "${mission.maxVP} VP max",
                        role = mission.type,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.PRIMARY_MISSION,
                        description = mission.description,
                        objectives = mission.objectives,
                        scoringMethod = mission.scoringMethod,
                        specialRules = mission.specialRules
                    )
                }
                .take(10)

            results.addAll(primaryMissionResults)
        }

        if (aosBattleplans.isNotEmpty()) {
            // A query containing "battleplan" or "mission" matches every battleplan, so "mission"
            // can list 10th edition primaries and battleplans together when both lists are loaded.
            val battleplanResults = aosBattleplans.filter { battleplan ->
                val normalizedName = normalizeQuotes(battleplan.name.lowercase())
                val normalizedDescription = normalizeQuotes(battleplan.description.lowercase())
                val normalizedVictoryConditions = battleplan.victoryConditions?.let { normalizeQuotes(it.lowercase()) }
                val normalizedUnderdogMechanic = battleplan.underdogMechanic?.let { normalizeQuotes(it.lowercase()) }

                val matchesBattleplanQuery = lowerQuery.contains("battleplan") ||
                        lowerQuery.contains("mission")

                normalizedName.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery) ||
                        normalizedVictoryConditions?.contains(lowerQuery) == true ||
                        normalizedUnderdogMechanic?.contains(lowerQuery) == true ||
                        matchesBattleplanQuery
            }
                .sortedWith(AoSBattleplanComparator(this, lowerQuery))
                .map { battleplan ->
                    SearchResult(
                        id = "aos_battleplan_${battleplan.id}",
                        name = battleplan.name,
                        catalogueName = "Battleplans",
                        points = null,
                        role = "Battleplan",
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.BATTLEPLAN,
                        description = battleplan.description,
                        table = battleplan.table,
                        objectives = battleplan.victoryConditions,
                        scoringMethod = battleplan.underdogMechanic,
                        abilities = battleplan.abilities.map {
                            // Each ability is copied field by field into a result type, so the
                            // result does not hold the battle pack's own ability objects.
                            AoSBattleplanAbilityResult(
                                name = it.name,
                                timing = it.timing,
                                effect = it.effect,
                                usedBy = it.usedBy
                            )
                        }
                    )
                }
                .take(12)

            results.addAll(battleplanResults)
        }

        // Besides text matches, a query containing "tactic" matches every tactic, and a query
        // exactly equal to "card " plus the card number matches that card. For example, "card 3"
        // (or "Card 3", once lowercased) matches the tactic whose `cardNumber` is 3.
        if (aosBattleTactics.isNotEmpty()) {
            val battleTacticResults = aosBattleTactics.filter { tactic ->
                val normalizedName = normalizeQuotes(tactic.name.lowercase())
                val normalizedDescription = normalizeQuotes(tactic.description.lowercase())
                val normalizedCategory = normalizeQuotes(tactic.category.lowercase())

                val matchesTacticQuery = lowerQuery.contains("tactic") ||
                        lowerQuery.contains("battle tactic") ||
                        lowerQuery == "card ${tactic.cardNumber}"

                normalizedName.contains(lowerQuery) ||
                        normalizedDescription.contains(lowerQuery) ||
                        normalizedCategory.contains(lowerQuery) ||
                        matchesTacticQuery
            }
                .sortedWith(AoSBattleTacticComparator(this, lowerQuery))
                .map { tactic ->
                    SearchResult(
                        id = "aos_battle_tactic_${tactic.id}",
                        name = tactic.name,
                        catalogueName = "Battle Tactics",
                        points = null,
                        role = tactic.category,
                        repository = _state.value.selectedRepository?.id,
                        resultType = SearchResultType.BATTLE_TACTIC,
                        description = tactic.description,
                        category = tactic.category,
                        cardNumber = tactic.cardNumber
                    )
                }
                .take(18)

            // At most 18 battle tactics are added, after up to 12 battleplans.
            results.addAll(battleTacticResults)
        }

        // Search 11E Primary Missions
        val w11ePrimaryResults = w40k11ePrimaryMissions
            .filter { m ->
                val objectivesText = m.objectives.joinToString(" ") { it.whenText }
                // A query containing "mission" or "primary" matches every 11e primary, mirroring
                // the 10th edition rule, except that "battleplan" does not block it here.
                val actionsText = m.actions.joinToString(" ") { it.name }
                // Objective when-texts and action names are space-joined so one containment
                // check covers all of them. A query that spans two objectives can therefore match
                // across the join.
                listOf(m.name, m.lore, objectivesText, actionsText)
                    .any { normalizeQuotes(it.lowercase()).contains(lowerQuery) }
                        || lowerQuery.contains("mission") || lowerQuery.contains("primary")
            }
            .sortedWith(W40k11ePrimaryMissionComparator(this, lowerQuery))
            .map { m ->
                SearchResult(
                    id = "w11e_primary_mission_${m.name}",
                    name = m.name,
                    catalogueName = "Primary Mission",
                    role = "Primary Mission",
                    repository = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.PRIMARY_MISSION,
                    description = m.lore.takeIf { it.isNotBlank() },
                    objectives = formatObjectives(m.objectives),
                    specialRules = formatActions(m.actions),
                    packName = w40k11eMissionPackName
                )
            }
            .take(12)

        // Search 11E Secondary Missions
        val w11eSecondaryResults = w40k11eSecondaryMissions
            .filter { m ->
                val objectivesText = m.objectives.joinToString(" ") { it.whenText }
                // Secondaries also match on `description`, and any query containing "secondary" or
                // "mission" lists them all. They share the PRIMARY_MISSION result type with
                // primaries and are told apart by `catalogueName` and `role`.
                listOf(m.name, m.lore, m.description, objectivesText)
                    .any { normalizeQuotes(it.lowercase()).contains(lowerQuery) }
                        || lowerQuery.contains("secondary") || lowerQuery.contains("mission")
            }
            .sortedWith(W40k11eSecondaryMissionComparator(this, lowerQuery))
            .map { m ->
                SearchResult(
                    id = "w11e_secondary_mission_${m.name}",
                    name = m.name,
                    catalogueName = "Secondary Mission",
                    role = "Secondary Mission",
                    repository = _state.value.selectedRepository?.id,
                    resultType = SearchResultType.PRIMARY_MISSION,
                    description = m.description.takeIf { it.isNotBlank() } ?: m.lore.takeIf { it.isNotBlank() },
                    objectives = formatObjectives(m.objectives),
                    specialRules = formatActions(m.actions),
                    packName = w40k11eMissionPackName
                )
            }
            .take(18)

        // The 11e sections are appended last, primaries (up to 12) before secondaries (up to 18).
        results.addAll(w11ePrimaryResults)
        results.addAll(w11eSecondaryResults)

        // When no catalogue matched, the caps allow at most 20+10+10+10+12+18+12+18 = 110 results.
        return results
    }

    /**
     * Formats a list of objectives for rule-card display.
     * Each objective produces a paragraph: name + when + bullet lines for scoring lines.
     * Returns null if the list is empty or the result is blank.
     */
    private fun formatObjectives(objectives: List<W40k11eObjective>): String? {
        // For example, an objective with name "Hold", when-text "End of turn" and scoring ["3VP"]
        // gives "Hold — End of turn\n• 3VP". Objectives are separated by a blank line.
        if (objectives.isEmpty()) return null
        val result = objectives.joinToString("\n\n") { obj ->
            buildString {
                if (obj.name.isNotBlank()) append(obj.name)
                if (obj.whenText.isNotBlank()) {
                    // The dash separator is added only when a name was written first, so a
                    // nameless objective starts directly with its when-text.
                    if (isNotEmpty()) append(" — ")
                    append(obj.whenText)
                }
                obj.scoring.forEach { line ->
                    append("\n• ")
                    append(line)
                }
            }
        }
        // Objectives that all have blank name, when-text and scoring leave only "\n\n" separators.
        // That string is blank, so null is returned instead.
        return result.ifBlank { null }
    }

    /**
     * Formats a list of W40k11eMissionAction entries, separated by blank lines.
     *
     * @param actions List of W40k11eMissionAction objects to format
     * @return Formatted string, or null if the list is empty or the result is blank
     */
    private fun formatActions(actions: List<W40k11eMissionAction>): String? {
        if (actions.isEmpty()) return null
        // Actions with all three parts blank yield empty strings, and the joined text then reduces
        // to null the same way as objectives do.
        return actions.joinToString("\n\n") { action -> formatAction(action) }.ifBlank { null }
    }

    /**
     * Returns immediately; the selection work runs in a coroutine on the library's scope for
     * `viewModelScope`.
     */
    fun selectUnit(result: SearchResult) {
        viewModelScope.coroutineScope.launch {
            selectUnitBlock(result)
        }
    }

    /**
     * Creates a GenericUnit for the given game system via [GenericUnitFactory].
     */
    internal fun buildGenericUnitForGameSystem(
        selection: SelectionVO,
        gameSystem: GameSystemVO,
        resources: RosterEditingResources
    ): GenericUnit? {
        // The factory picks the unit type by the game system's name string and may return null,
        // which callers treat as "no unit".
        return GenericUnitFactory.create(gameSystem.name, selection, resources)
    }

    /**
     * Does nothing when no resources are stored or the unit cannot be built, so the previously
     * selected unit stays shown.
     */
    fun reconfigureSelectedUnit(updatedSelection: SelectionVO) {
        val resources = _state.value.currentResources ?: return
        buildUnit(updatedSelection, resources)?.let { newUnit ->
            _state.value = _state.value.copy(selectedUnit = newUnit)
        }
    }

    fun buildUnit(selection: SelectionVO, resources: RosterEditingResources): GenericUnit? {
        // Without a stored game system model nothing can be built, and null is returned.
        val gameSystemModel = cachedGameSystem ?: return null
        return buildGenericUnitForGameSystem(selection, gameSystemModel, resources)
    }

    fun clearSelectedUnit() {
        _state.value = _state.value.copy(
            selectedUnit = null,
            currentResources = null,
            selectedUnitResult = null
        )
    }

    /**
     * Besides clearing the error, this drops the selected unit and its resources and stops the
     * loading indicator, but keeps `selectedUnitResult`.
     */
    fun clearError() {
        _state.value = _state.value.copy(
            isLoading = false,
            selectedUnit = null,
            currentResources = null,
            error = null
        )
    }

    /**
     * Add or remove a catalogue from the filter (multi-selection toggle).
     *
     * @param catalogueName Catalogue name to toggle
     */
    fun toggleCatalogueFilter(catalogueName: String) {
        val currentSelected = _state.value.selectedCatalogues
        // Set minus and plus return new sets, so the copied state holds a fresh instance rather
        // than a mutated one.
        val newSelected = if (catalogueName in currentSelected) {
            currentSelected - catalogueName
        } else {
            currentSelected + catalogueName
        }
        _state.value = _state.value.copy(selectedCatalogues = newSelected)
        // The prefs are saved before the search runs. With no selected repository, nothing is
        // saved but the search still runs.
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    /**
     * Set catalogue filters to a specific set of catalogues.
     *
     * @param catalogues Set of catalogue names to filter by (empty = show all)
     */
    fun setCatalogueFilters(catalogues: Set<String>) {
        // Unlike the toggle and clear functions, this does not call `searchUnits`, so results
        // change only on the next search.
        _state.value = _state.value.copy(selectedCatalogues = catalogues)
        persistCurrentFilters()
    }

    /**
     * Clear all catalogue filters (reset to unfiltered/show all).
     */
    fun clearCatalogueFilters() {
        _state.value = _state.value.copy(selectedCatalogues = emptySet())
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    fun setHideLegends(enabled: Boolean) {
        _state.value = _state.value.copy(hideLegends = enabled)
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    fun setHideCrucible(enabled: Boolean) {
        _state.value = _state.value.copy(hideCrucible = enabled)
        persistCurrentFilters()
        searchUnits(_state.value.searchQuery)
    }

    /**
     * Removes Legends and Crucible units when the matching filters are enabled.
     *
     * @param units List of all units
     * @return Filtered units (or the originals if no filter is active)
     */
    private fun applyCustomFilters(units: List<CatalogueUnit>): List<CatalogueUnit> {
        // Each filter is a case-insensitive substring test on the unit name. For example, "Hero
        // [legends]" is hidden when `hideLegends` is on. The two filters apply independently.
        var filteredUnits = units

        if (_state.value.hideLegends) {
            filteredUnits = filteredUnits.filter { !it.name.contains("[Legends]", ignoreCase = true) }
        }
        if (_state.value.hideCrucible) {
            filteredUnits = filteredUnits.filter { !it.name.contains("[Crucible]", ignoreCase = true) }
        }

        return filteredUnits
    }

    /**
     * Storage key for a repository's research filter prefs: the game system filename,
     * or the repository name when there is none.
     */
    internal fun researchFilterKey(repository: Repository, gameSystemFilename: String?): String =
        gameSystemFilename ?: repository.name

    /**
     * Decodes the whole stored map of all repositories' prefs. Any decode failure gives an empty
     * map, so every key falls back to default prefs.
     */
    private fun loadAllResearchFilterPrefs(): Map<String, ResearchFilterPrefs> =
        runCatching {
            gameDatacardsJson.decodeFromString(
                MapSerializer(String.serializer(), ResearchFilterPrefs.serializer()),
                settingsRepository.researchFilters.value
            )
        }.getOrElse { emptyMap() }

    /** Returns the saved filter prefs for [key], or defaults if none are saved. */
    internal fun loadResearchFilterPrefs(key: String): ResearchFilterPrefs =
        loadAllResearchFilterPrefs()[key] ?: ResearchFilterPrefs()

    /**
     * Reads the full map, replaces only the current key and writes the map back, so other
     * repositories' prefs are kept. Encoding or saving failures are ignored.
     */
    private fun persistCurrentFilters() {
        val repo = _state.value.selectedRepository ?: return
        // The key is the game system filename when one is selected, otherwise the repository name,
        // so filters for one game system file do not leak into another.
        val key = researchFilterKey(repo, _state.value.selectedGameSystemFilename)
        val updated = loadAllResearchFilterPrefs() + (key to ResearchFilterPrefs(
            selectedCatalogues = _state.value.selectedCatalogues,
            hideLegends = _state.value.hideLegends,
            hideCrucible = _state.value.hideCrucible
        ))
        runCatching {
            settingsRepository.setResearchFilters(
                gameDatacardsJson.encodeToString(
                    MapSerializer(String.serializer(), ResearchFilterPrefs.serializer()),
                    updated
                )
            )
        }
    }

    fun showCatalogueFilterSheet() {
        _state.value = _state.value.copy(showCatalogueFilter = true)
    }

    fun hideCatalogueFilterSheet() {
        _state.value = _state.value.copy(showCatalogueFilter = false)
    }

    fun toggleCatalogueFilterSheet() {
        _state.value = _state.value.copy(showCatalogueFilter = !_state.value.showCatalogueFilter)
    }

    internal fun updateAvailableCatalogues() {
        // Keys are the distinct catalogue names in catalogueUnits. Each count is how many units that
        // catalogue holds, so the "?: 0" fallback below is never reached.
        val unitCountByName = CatalogueUnitGrouping(catalogueUnits).eachCount()
        // Names are ordered by the helper that places library and legends catalogues last; all
        // other comparison rules come from that helper.
        val sorted = unitCountByName.keys.sortedWith(::compareCatalogueNames)
        val options = sorted.map { name ->
            ResearchCatalogueOption(
                name = name,
                displayName = CatalogueNameHelper.displayName(name),
                unitCount = unitCountByName[name] ?: 0
            )
        }
        // Both lists are built from the same sorted names, so index i of `availableCatalogues`
        // matches index i of `availableCatalogueOptions`.
        _state.value = _state.value.copy(
            availableCatalogues = sorted,
            availableCatalogueOptions = options
        )
        ForcesLog.d("ResearchViewModel: Updated available catalogues: ${sorted.size} catalogues")
    }

    /**
     * Units collected from the catalogues for searching. `points` and `role` are display strings
     * copied unchanged into each `SearchResult`.
     */
    data class CatalogueUnit(
        val id: String,
        val name: String,
        val catalogueName: String,
        val points: String? = null,
        val role: String? = null,
        val selectionEntry: Any? = null,
        val entryLink: EntryLinkVO? = null,
        val sourceCatalogue: CatalogueVO? = null
    )

    // Joins the non-blank name, start text and effect of an action, one per line
    private fun formatAction(a: W40k11eMissionAction): String {
        /**
         * For example, name "Secure" with starts text "Start of turn" and a blank effect gives
         * "Secure\nStart of turn". A blank name with other parts present gives text that starts
         * with a newline.
         */
        val builder = StringBuilder()
        if (a.name.isNotBlank()) builder.append(a.name)
        if (a.startsText.isNotBlank()) builder.append("\n").append(a.startsText)
        if (a.effect.isNotBlank()) builder.append("\n").append(a.effect)
        return builder.toString()
    }

    // Orders catalogue names with library and legends catalogues last
    private fun compareCatalogueNames(a: String, b: String): Int =
        CatalogueNameHelper.compareWithLibraryAndLegendsLast(a, b)
}


/**
 * NAME compares lowercased names, so "alpha" and "Beta" sort as a then B regardless of case.
 */
internal fun List<SearchResult>.sortedFor(mode: ResearchSortMode): List<SearchResult> = when (mode) {
	ResearchSortMode.NAME -> sortedWith(compareBy { it.name.lowercase() })
	// Sorts by the leading integer of the points string; entries without one
	// sort after costed entries.
	ResearchSortMode.COST ->
		sortedWith(
			compareBy<SearchResult> {
				// Leading digits are read from the start of the string. For example, "120" gives
				// 120, "3CP" gives 3, "15 VP max" gives 15, and null or "—" gives `Int.MAX_VALUE`.
				// Ties then fall back to lowercased name.
				it.points
					?.takeWhile { c -> c.isDigit() }
					?.toIntOrNull() ?: Int.MAX_VALUE
			}.thenBy { it.name.lowercase() },
		)
}

/**
 * Takes the first non-zero value from the `pts` and `Points` cost entries,
 * falling back to the first parsable value.
 */
internal fun ptsCost(costs: List<CostVO>?): String? {
	// Null input gives null. An empty list gets through here and returns null at the next check.
	if (costs == null) return null
	val values = costs
		.filter { it.name == "pts" || it.name == "Points" }
		.mapNotNull { it.value?.toDoubleOrNull() }
	// Cost names must equal "pts" or "Points" exactly, and values that do not parse are dropped.
	// For example, [0.0, 85.0] picks 85.0, [0.0] picks 0.0, and no usable values returns null.
	val chosen = values.firstOrNull { it != 0.0 } ?: values.firstOrNull() ?: return null
	// `toInt` truncates, so 12.5 becomes "12" and 85.0 becomes "85".
	return chosen.toInt().toString()
}
