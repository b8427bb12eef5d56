/*
 * Holds the state for building an AI game plan: a roster is reduced to a text summary, faction,
 * detachments, points and game system, the user picks a mission, objectives and an enemy army, and
 * a chat-completion request turns these into a parsed GamePlan. Every piece of state sits in a
 * private MutableStateFlow that is exposed read-only to native observers, and most work runs in
 * coroutines on viewModelScope. Roster loading comes first, because initializeWithRoster sets the
 * game system, and that value decides which missions, deployment maps, battle tactics and
 * stratagems the getters and loaders return. For 11th edition, choosing both dispositions derives
 * the mission from a static matrix, and a nested missions view model supplies downloaded missions
 * that replace the locally built one once they arrive. Subclasses supply the API key and the HTTP
 * post.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanHistoryRepository
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.stratagems.FactionMapping
import com.selvivia.forcescore.appdatabase.stratagems.StratagemRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.selvivia.forcesmodels.missions.AoSBattleTacticData
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.BFGScenarios
import com.selvivia.forcesmodels.missions.DeploymentMapData
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.SecondaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eDeploymentPattern
import com.selvivia.forcesmodels.missions.W40k11eDisposition
import com.selvivia.forcesmodels.missions.W40k11eMapGeometry
import com.selvivia.forcesmodels.missions.W40k11eMatrix
import com.selvivia.forcesmodels.stratagems.GameDatacardsFactionFile
import com.selvivia.forcesmodels.stratagems.GameDatacardsMapper
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eDetachment
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * Abstract because the platform layer must implement getApiKey and executeHttpPost; state
 * handling, roster parsing and request building are shared here.
 */
abstract class GamePlanViewModel : ViewModel() {
    //region == internal properties ==
    private val missionsViewModel = UnifiedMissionsViewModel()
    /**
     * Built from the shared app database and used only for editions other than 11th, whose
     * stratagems come from the datacards cache instead.
     */
    private val strategemRepository = StratagemRepository(
        AppDatabaseHolder.database.stratagemDao(),
        AppDatabaseHolder.database.factionDao()
    )
    /**
     * Used here only to decode stored plans in loadCachedPlan; it is internal, so other code in
     * the module can reach it.
     */
    internal val gamePlanHistoryRepository = GamePlanHistoryRepository(AppDatabaseHolder.database.gamePlanRecordDAO())
    /**
     * Both are set only by setGameContext in this class and stay null until it is called.
     */
    internal var contextGameId: Long? = null
    internal var rosterFilePath: String? = null

    /**
     * Local cache of datacards JSON, keyed by edition; load11eStratagemsForRoster reads the "11th"
     * entry.
     */
    private val gameDatacardsStore = GameDatacardsStore()
    /**
     * Lenient decoding with unknown keys ignored, so extra fields in the cached datacards JSON
     * don't fail the whole decode.
     */
    private val gameDatacardsJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Each backing flow is created on viewModelScope, as the multiplatform MutableStateFlow
     * requires; the public read-only properties below wrap these same flows.
     */
    internal val _rosterSummary = MutableStateFlow(viewModelScope, "")
    /**
     * Defaults to 10th edition until a roster sets it; most getters and the stratagem loader
     * branch on this value.
     */
    internal val _gameSystem = MutableStateFlow(viewModelScope, GameSystem.warhammer40k10thEdition)
    internal val _armyFaction = MutableStateFlow(viewModelScope, "")
    internal val _detachment = MutableStateFlow<String?>(viewModelScope, null)
    /**
     * 2000 is also the value extractPoints returns when the roster has no readable pts cost.
     */
    internal val _pointsLimit = MutableStateFlow(viewModelScope, 2000)

    // Selection state
    private val _showMissionSelector = MutableStateFlow(viewModelScope, false)
    /**
     * showMissionSelection raises the mission flag and lowers the other two; selectMission and
     * selectSecondaryObjectives raise the enemy-input flag.
     */
    private val _showObjectiveSelector = MutableStateFlow(viewModelScope, false)
    private val _showEnemyInput = MutableStateFlow(viewModelScope, false)

    /**
     * Typed Any because it holds either a PrimaryMissionData or an AoSBattleplanData;
     * generateGamePlan reads a name from those two types and uses an empty name for anything else.
     */
    internal val _selectedMission = MutableStateFlow<Any?>(viewModelScope, null)
    internal val _selectedDeploymentMap = MutableStateFlow<DeploymentMapData?>(viewModelScope, null)
    internal val _selectedSecondaries = MutableStateFlow<List<SecondaryMissionData>>(viewModelScope, emptyList())
    internal val _selectedBattleTactics = MutableStateFlow<List<AoSBattleTacticData>>(viewModelScope, emptyList()) // AoS battle tactics
    /**
     * Must be non-empty before generateGamePlan proceeds; setGameContext fills it only while it is
     * blank.
     */
    internal val _enemyArmy = MutableStateFlow(viewModelScope, "")

    // Available options
    internal val _availableStratagems = MutableStateFlow<List<StratagemData>>(viewModelScope, emptyList())

    // Generated plan
    internal val _gamePlan = MutableStateFlow<GamePlan?>(viewModelScope, null)
    /**
     * Written by generateWithAI before parsing, so it holds the model's text even when parsing
     * then throws.
     */
    internal val _rawResponse = MutableStateFlow<String?>(viewModelScope, null)
    private val _fullUserPrompt = MutableStateFlow<String?>(viewModelScope, null)

    /**
     * loadCachedPlan resets this to false.
     */
    internal val _isGenerating = MutableStateFlow(viewModelScope, false)
    /**
     * Holds user-facing failure text from roster loading and request validation; loadCachedPlan
     * clears it.
     */
    internal val _errorMessage = MutableStateFlow<String?>(viewModelScope, null)

    // Settings - Use the smart roster extraction
    private val _useSmartRosterExtraction = MutableStateFlow(viewModelScope, true)
    //endregion
    //region == tactical Force Disposition — distinct from the equipment <force> ==
    private val _ownDisposition = MutableStateFlow<W40k11eDisposition?>(viewModelScope, null)
    /**
     * Both dispositions must be set before deriveMatrixMission or buildDispositionContext produce
     * anything.
     */
    private val _opponentDisposition = MutableStateFlow<W40k11eDisposition?>(viewModelScope, null)
    /**
     * Set only through selectDeploymentPattern, which also writes a matching deployment map.
     */
    private val _selectedDeploymentPattern = MutableStateFlow<W40k11eDeploymentPattern?>(viewModelScope, null)

    /** VP caps of the matrix-derived mission. */
    internal var matrixVpGameCap = 0
    /**
     * Both stay 0 until deriveMatrixMission finds a matrix mission, and they keep their last
     * values when a later derivation returns early.
     */
    internal var matrixVpRoundCap = 0
    //endregion
    //region == public properties ==
    @NativeCoroutinesState
    val rosterSummary: StateFlow<String> = _rosterSummary.asStateFlow()

    @NativeCoroutinesState
    val armyFaction: StateFlow<String> = _armyFaction.asStateFlow()

    @NativeCoroutinesState
    val detachment: StateFlow<String?> = _detachment.asStateFlow()

    @NativeCoroutinesState
    val pointsLimit: StateFlow<Int> = _pointsLimit.asStateFlow()

    @NativeCoroutinesState
    val selectedMission: StateFlow<Any?> = _selectedMission.asStateFlow()

    @NativeCoroutinesState
    val selectedDeploymentMap: StateFlow<DeploymentMapData?> = _selectedDeploymentMap.asStateFlow()

    @NativeCoroutinesState
    val selectedSecondaries: StateFlow<List<SecondaryMissionData>> =
        _selectedSecondaries.asStateFlow()

    @NativeCoroutinesState
    val selectedBattleTactics: StateFlow<List<AoSBattleTacticData>> =
        _selectedBattleTactics.asStateFlow()

    @NativeCoroutinesState
    val enemyArmy: StateFlow<String> = _enemyArmy.asStateFlow()

    @NativeCoroutinesState
    val availableStratagems: StateFlow<List<StratagemData>> = _availableStratagems.asStateFlow()

    @NativeCoroutinesState
    val gameSystem: StateFlow<GameSystem> = _gameSystem.asStateFlow()

    @NativeCoroutinesState
    val gamePlan: StateFlow<GamePlan?> = _gamePlan.asStateFlow()

    @NativeCoroutinesState
    val rawResponse: StateFlow<String?> = _rawResponse.asStateFlow()

    @NativeCoroutinesState
    val fullUserPrompt: StateFlow<String?> = _fullUserPrompt.asStateFlow()

    @NativeCoroutinesState
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    @NativeCoroutinesState
    val showMissionSelector: StateFlow<Boolean> = _showMissionSelector.asStateFlow()

    @NativeCoroutinesState
    val showObjectiveSelector: StateFlow<Boolean> = _showObjectiveSelector.asStateFlow()

    @NativeCoroutinesState
    val showEnemyInput: StateFlow<Boolean> = _showEnemyInput.asStateFlow()

    @NativeCoroutinesState
    val useSmartRosterExtraction: StateFlow<Boolean> = _useSmartRosterExtraction.asStateFlow()

    /** The 11th-edition Force Dispositions and deployment patterns from the static matrix. */
    val dispositions11e: List<W40k11eDisposition> = W40k11eMatrix.dispositions
    /**
     * Both lists are read once at construction from the static matrix; they are plain lists, not
     * flows.
     */
    val deploymentPatterns11e: List<W40k11eDeploymentPattern> = W40k11eMatrix.deploymentPatterns

    @NativeCoroutinesState
    val ownDisposition: StateFlow<W40k11eDisposition?> = _ownDisposition.asStateFlow()

    @NativeCoroutinesState
    val opponentDisposition: StateFlow<W40k11eDisposition?> = _opponentDisposition.asStateFlow()

    @NativeCoroutinesState
    val selectedDeploymentPattern: StateFlow<W40k11eDeploymentPattern?> = _selectedDeploymentPattern.asStateFlow()

    //endregion
    //region == initializers ==
    init {
        // Checks the mission cache once after a short pause and downloads only when all three
        // cached lists are empty; a single non-empty list counts as cached.
        viewModelScope.coroutineScope.launch {
            delay(100) // Small delay before checking the mission cache

            if (missionsViewModel.w40kDeploymentMaps.value.isEmpty() &&
                missionsViewModel.w40kPrimaryMissions.value.isEmpty() &&
                missionsViewModel.aosBattleplans.value.isEmpty()) {
                // No cached data, download fresh
                ForcesLog.d("[GamePlanViewModel] No cached missions found, attempting download...")
                missionsViewModel.downloadMissions()
            } else {
                ForcesLog.d("[GamePlanViewModel] Missions loaded from cache: ${missionsViewModel.w40kDeploymentMaps.value.size} deployment maps, ${missionsViewModel.w40kPrimaryMissions.value.size} primary missions, ${missionsViewModel.aosBattleplans.value.size} battleplans")
            }
        }

        viewModelScope.coroutineScope.launch {
            // Collecting a StateFlow delivers the current list first and then each change for as
            // long as viewModelScope lives, so the matrix mission is re-derived at start and again
            // when a download replaces the cached missions.
            missionsViewModel.w40kPrimaryMissions.collect {
                // Re-derive the 11th-edition matrix mission when the primary missions change
                if (_gameSystem.value == GameSystem.warhammer40k11thEdition) {
                    // deriveMatrixMission itself returns early until both dispositions are chosen.
                    deriveMatrixMission()
                }
            }
        }
    }
    //endregion
    //region == public methods ==
    fun loadRosterFromBSParse(
        roster: RosterVO,
        xmlContent: String? = null,
        force: ForceInterface? = null
    ) {
        // The force's medium summary wins over the raw XML; buildRosterSummary later passes text
        // starting with "===" through unchanged and condenses anything else.
        val rosterText: String? = force?.getRosterSummary(RosterSummaryDetail.Medium) ?: xmlContent

        val gameSystemId = roster.gameSystemId
        // Nested selections are converted recursively, so extractDetachments and
        // extractForceDisposition can read the children of each top-level selection.
        val forces = roster.forces?.map { forceVO ->
            ForceData(
                name = forceVO.name,
                catalogueName = forceVO.catalogueName,
                selections = forceVO.selections?.let { convertBSParseSelections(it) }
            )
        }
        // Only name and value are kept; extractPoints later looks for the "pts" entry.
        val costs = roster.costs?.map { costVO ->
            CostData(
                name = costVO.name,
                value = costVO.value
            )
        }

        val rosterData = RosterData(
            gameSystemId = gameSystemId,
            forces = forces,
            costs = costs,
            xmlContent = rosterText
        )

        // If a ForceInterface was passed, take the game system from it;
        // otherwise fall back to detecting it from the game system id.
        if (force != null) {
            // Same steps as loadRosterFromData, except that the game system comes from the force
            // instead of from matching the roster's game system id.
            viewModelScope.coroutineScope.launch {
                try {
                    val summary = buildRosterSummary(rosterData)
                    val faction = extractArmyFaction(rosterData)
                    val detachments = extractDetachments(rosterData)
                    val points = extractPoints(rosterData)
                    val disposition = extractForceDisposition(rosterData)
                    val sys = force.gameSystem
                    // initializeWithRoster runs before selectGameSystem, so the game system flow
                    // is already updated when the missions view model switches.
                    initializeWithRoster(summary, faction, detachments, points, sys, disposition)
                    missionsViewModel.selectGameSystem(sys)
                } catch (e: Exception) {
                    // Any exception from these steps is reported through errorMessage instead of
                    // being thrown to the caller.
                    _errorMessage.value = "Failed to load roster: ${e.message}"
                }
            }
        } else {
            loadRosterFromData(rosterData)
        }
    }

    /**
     * Mirrors the selection tree depth-first; a null list stays null, so leaf selections keep
     * selections = null instead of an empty list.
     */
    private fun convertBSParseSelections(selections: ArrayList<SelectionVO>?): List<SelectionData>? {
        return selections?.map { selVO ->
            SelectionData(
                name = selVO.name,
                selections = convertBSParseSelections(selVO.selections)
            )
        }
    }

    /**
     * Launches on viewModelScope and returns before the roster state changes; observers see the
     * new values when initializeWithRoster runs inside the coroutine.
     */
    fun loadRosterFromData(rosterData: RosterData) {
        viewModelScope.coroutineScope.launch {
            try {
                val summary = buildRosterSummary(rosterData)
                val faction = extractArmyFaction(rosterData)
                val detachments = extractDetachments(rosterData)
                val points = extractPoints(rosterData)
                val disposition = extractForceDisposition(rosterData)
                // The game system comes from fragments of the roster's id; see
                // determineGameSystem.
                val sys = determineGameSystem(rosterData.gameSystemId)
                initializeWithRoster(summary, faction, detachments, points, sys, disposition)

                missionsViewModel.selectGameSystem(sys)
            } catch (e: Exception) {
                _errorMessage.value = "Failed to load roster: ${e.message}"
            }
        }
    }

    /**
     * Joins every non-empty catalogue name in force order without removing duplicates, so two
     * forces from catalogue A give "A, A", and a roster with no names gives "Unknown".
     */
    fun extractArmyFaction(rosterData: RosterData): String {
        // Extract faction from catalogue names in forces
        val factions = rosterData.forces?.mapNotNull { force ->
            force.catalogueName?.takeIf { it.isNotEmpty() }
        } ?: emptyList()

        return if (factions.isNotEmpty()) {
            factions.joinToString(", ")
        } else {
            "Unknown"
        }
    }

    /**
     * Only first-level selections whose name is in DETACHMENT_SELECTION_NAMES are inspected; their
     * non-blank child names are collected and de-duplicated, keeping the order in which they were
     * first seen.
     */
    fun extractDetachments(rosterData: RosterData): List<String> {
        // Extract detachment names from the children of each force's
        // detachment selections.
        val detachments = mutableListOf<String>()
        rosterData.forces?.forEach { force ->
            force.selections?.forEach { selection ->
                if (selection.name in W40k11eDetachment.DETACHMENT_SELECTION_NAMES) {
                    selection.selections?.forEach { child ->
                        child.name?.takeIf { it.isNotBlank() }?.let { detachments.add(it) }
                    }
                }
            }
        }
        // For example, children ["X", "Y"] in one force and ["X"] in another give ["X", "Y"].
        return detachments.distinct()
    }

    /**
     * Extract the army's tactical Force Disposition from the roster: the name of
     * the first child of the first `Force Disposition` selection. Distinct from
     * the equipment `<force>` and from the Detachment. Returns null when there is
     * no such selection or its name is blank.
     */
    fun extractForceDisposition(rosterData: RosterData): String? {
        // The return inside the inline forEach exits the whole function at the first selection
        // named "Force Disposition", so only that first matching selection is ever read.
        rosterData.forces?.forEach { force ->
            force.selections?.forEach { selection ->
                if (selection.name == "Force Disposition") {
                    return selection.selections?.firstOrNull()?.name?.takeIf { it.isNotBlank() }
                }
            }
        }
        // Reached when there are no forces, no selections, or no selection with that name.
        return null
    }

    /**
     * Only the first cost named exactly "pts" counts, and its value must parse as an integer:
     * "1995" gives 1995, while "1995.0" or a missing cost gives 2000.
     */
    fun extractPoints(rosterData: RosterData): Int {
        // Look for the "pts" cost
        return rosterData.costs?.find { it.name == "pts" }
            ?.value?.toIntOrNull() ?: 2000
    }

    /**
     * The 11th-edition check runs first, then `when` takes the first branch whose fragment the id
     * contains, so the exact fragments win over the case-insensitive broad words further down; a
     * null id becomes an empty string and reaches the else branch.
     */
    fun determineGameSystem(gameSystemId: String?): GameSystem {
        val id = gameSystemId ?: ""
        // 1. 11th Edition identifiers.
        if (id.contains("sys-w40k11e-earlyaccess") || id.contains("w40k11e")) {
            return GameSystem.warhammer40k11thEdition
        }
        // 2. Known game system id fragments.
        return when {
            // Warhammer 40,000 10th Edition
            id.contains("sys-352e-adc2-7639-d6a9")   -> GameSystem.warhammer40k10thEdition

            // Warhammer 40,000 9th Edition
            id.contains("28ec-711c-d87f-3aeb")       -> GameSystem.warhammer40k9thEdition

            // Warhammer 40,000 4th Edition
            id.contains("sys-b41a-8226-286b-0dea")   -> GameSystem.warhammer40k4thEdition

            // Age of Sigmar
            id.contains("e51d-b1a3-75fc-dc33")       -> GameSystem.warhammerAgeOfSigmar

            // Warcry
            id.contains("e5fe-db52-95ba-6b62")       -> GameSystem.warcry

            // The Old World
            id.contains("e832-3502-8805-6213")       -> GameSystem.warhammerTheOldWorld

            // Warhammer: The Horus Heresy 2nd Edition
            id.contains("sys-6e19-92c8-4035-4609")   -> GameSystem.warhammerTheHorusHeresy2ndEdition

            // Warhammer: The Horus Heresy 3rd Edition
            id.contains("16e0-4cc0-23ef-eaaf")       -> GameSystem.warhammerTheHorusHeresy3rdEdition

            // Kill Team 2nd Edition
            id.contains("kt21")                      -> GameSystem.killTeam2ndEdition

            // Kill Team 3rd Edition
            id.contains("kt24")                      -> GameSystem.killTeam3rdEdition

            // Middle-earth Strategy Battle Game
            id.contains("bf5a-56c2-3bc4-d797")       -> GameSystem.middleEarth

            // Middle-earth: War of the Rohirrim
            id.contains("e47d-b49e-f4a0-2088")       -> GameSystem.middleEarthWarOfTheRohirrim

            // Battlefleet Gothic
            id.contains("de5d6c5f-ae7b-4dd1-841e-5f1193fb5176") -> GameSystem.battlefleetGothic

            // Fallbacks: if the id doesn't contain a known fragment, pick the
            // closest system by checking broader substrings.
            id.contains("40k", ignoreCase = true)     ||
            id.contains("40,000", ignoreCase = true)  ||
            id.contains("40000", ignoreCase = true)   -> GameSystem.warhammer40k10thEdition

            // These words map to the 4th-edition AoS value, while the exact fragment above maps to
            // the plain AoS value; getAvailableMissions and getAvailableBattleTactics accept both.
            id.contains("aos", ignoreCase = true)     ||
            id.contains("sigmar", ignoreCase = true)  -> GameSystem.warhammerAgeOfSigmar4thEdition

            id.contains("heresy", ignoreCase = true)  -> GameSystem.warhammerTheHorusHeresy2ndEdition

            id.contains("old world", ignoreCase = true) -> GameSystem.warhammerTheOldWorld

            id.contains("warcry", ignoreCase = true)  -> GameSystem.warcry

            id.contains("kill team", ignoreCase = true) -> GameSystem.killTeam3rdEdition

            id.contains("middle", ignoreCase = true)  -> GameSystem.middleEarth

            else                                       -> GameSystem.warhammerTheOldWorld  // Ultimate fallback
        }
    }

    /**
     * Uses the supplied text when there is any; otherwise it builds a short outline from force and
     * top-level selection names.
     */
    private fun buildRosterSummary(rosterData: RosterData): String {
        // If we have the full XML content, parse it intelligently
        if (!rosterData.xmlContent.isNullOrEmpty()) {
            // Check if it already looks like a condensed summary
            return if (!rosterData.xmlContent.startsWith("===")) {
                condenseRosterXml(rosterData.xmlContent)
            } else {
                rosterData.xmlContent
            }
        }

        // Fallback to building a basic summary from RosterData
        return buildString {
            // For example, a force "Main" with selections A and B prints the army line and a blank
            // line, then "Main:", "- A", "- B" and another blank line.
            appendLine("=== ROSTER SUMMARY ===")
            appendLine("Army: ${rosterData.forces?.firstOrNull()?.catalogueName ?: "Unknown"}")
            appendLine()

            rosterData.forces?.forEach { force ->
                appendLine("${force.name}:")
                force.selections?.forEach { selection ->
                    appendLine("- ${selection.name}")
                }
                appendLine()
            }
        }
    }

    /**
     * The smart-extraction flag chooses between the full text and the regex summary. The disabled
     * path and a thrown parse both fall back to the same 150,000-character cut: a
     * 200,000-character XML keeps its first 150,000 characters plus a marker comment.
     */
    private fun condenseRosterXml(xmlContent: String): String {
        val useSmartExtraction = _useSmartRosterExtraction.value

        if (!useSmartExtraction) {
            // If smart extraction is disabled, send the full XML (truncated if needed)
            val maxLength = 150000
            return if (xmlContent.length > maxLength) {
                xmlContent.substring(0, maxLength) + "\n<!-- XML truncated for length -->"
            } else {
                xmlContent
            }
        }

        // Parse the XML to extract key information
        return try {
            extractEssentialRosterInfo(xmlContent)
        } catch (e: Exception) {
            // If parsing fails, fall back to full XML (truncated)
            val maxLength = 150000
            if (xmlContent.length > maxLength) {
                xmlContent.substring(0, maxLength) + "\n<!-- XML truncated for length -->"
            } else {
                xmlContent
            }
        }
    }

    /**
     * Builds a plain-text summary with regular expressions instead of an XML parser, so each
     * pattern matches only the attribute order it spells out, such as name before catalogueName on
     * a force.
     */
    private fun extractEssentialRosterInfo(xmlContent: String): String {
        val summary = StringBuilder()

        // Extract roster name and game system
        val rosterNameRegex = """<roster[^>]*name="([^"]+)"[^>]*>""".toRegex()
        val gameSystemRegex = """gameSystemName="([^"]+)"[^>]*>""".toRegex()

        // Group 1 of each pattern is the attribute value; when a pattern doesn't match, its line
        // is left out.
        val rosterName = rosterNameRegex.find(xmlContent)?.groupValues?.get(1)
        val gameSystem = gameSystemRegex.find(xmlContent)?.groupValues?.get(1)

        summary.appendLine("=== ROSTER SUMMARY ===")
        rosterName?.let { summary.appendLine("Roster: $it") }
        gameSystem?.let { summary.appendLine("Game System: $it") }
        summary.appendLine()

        // Extract costs — accumulate every cost type
        summary.appendLine("=== ARMY COSTS ===")
        // This sums only the roster-level `<cost>` elements per cost name. Everything inside
        // `<forces>` is skipped, because the roster totals already include force and selection
        // costs, and `<costLimit>` elements are not costs. Example: two roster `pts` costs of
        // "100" and "85" print "pts: 185". A non-numeric value counts as 0, and `toInt()`
        // truncates, so 12.5 prints 12.
        val rosterLevelXml = xmlContent.replace("""(?s)<forces\b[^>]*>.*</forces>""".toRegex(), "")
        // Group 1 is the cost name and group 2 is its value, so name must precede value in the
        // tag. The map keeps insertion order, so cost types print in the order they are first
        // seen.
        val costMatches = """<cost\s[^>]*name="([^"]+)"[^>]*value="([^"]+)"[^>]*/?>""".toRegex().findAll(rosterLevelXml)
        val costTotals = mutableMapOf<String, Double>()
        costMatches.forEach { match ->
            val name = match.groupValues[1]
            val value = match.groupValues[2].toDoubleOrNull() ?: 0.0
            costTotals[name] = (costTotals[name] ?: 0.0) + value
        }
        costTotals.forEach { (name, total) ->
            summary.appendLine("$name: ${total.toInt()}")
        }
        summary.appendLine()

        // Extract forces and units with better structure
        summary.appendLine("=== ARMY COMPOSITION ===")

        // Find all force sections
        val forcePattern = """<force[^>]*name="([^"]+)"[^>]*catalogueName="([^"]+)"[^>]*>""".toRegex()
        // Each force's text runs from its own tag to the next force tag and is capped at 100,000
        // characters: a force tag at index 1,000 with the next one at 250,000 gives a section
        // ending at 101,000.
        val forceMatches = forcePattern.findAll(xmlContent)

        forceMatches.forEach { forceMatch ->
            val forceName = forceMatch.groupValues[1]
            val catalogueName = forceMatch.groupValues[2]

            summary.appendLine("\nFORCE: $forceName ($catalogueName)")

            // Find the content of this force section
            val forceStartIndex = forceMatch.range.first
            // Searching from start + 1 skips the current match and finds the next force tag.
            val nextForce = forcePattern.find(xmlContent, forceStartIndex + 1)
            val endIndex = nextForce?.range?.first ?: xmlContent.length

            // Limit the force section to 100,000 characters
            val safeEndIndex = minOf(endIndex, forceStartIndex + 100000)
            val forceSection = xmlContent.substring(forceStartIndex, safeEndIndex)

            // Extract units more intelligently
            val unitPattern = """<selection[^>]*type="(unit|model)"[^>]*name="([^"]+)"[^>]*>""".toRegex()
            // Selections of type unit and of type model both match, and each prints as its own
            // bullet.
            val unitMatches = unitPattern.findAll(forceSection)

            unitMatches.forEach { unitMatch ->
                val unitName = unitMatch.groupValues[2]

                // Find unit details within its section
                val unitStartIndex = unitMatch.range.first
                // Limit the unit section to 5,000 characters
                val unitEndIndex = unitStartIndex + 5000
                val safeUnitEndIndex = minOf(unitEndIndex, forceSection.length)
                // A fixed 5,000-character window from the unit's tag, clipped to the end of the
                // force section, supplies the count, stats, weapons and abilities below.
                val unitSection = forceSection.substring(unitStartIndex, safeUnitEndIndex)

                // Extract model count
                val numberPattern = """number="(\d+)"""".toRegex()
                // The first number attribute in the window is taken as the model count; "1" or no
                // match prints no suffix, while "5" prints " (x5)".
                val modelCount = numberPattern.find(unitSection)?.groupValues?.get(1) ?: "1"

                summary.append("• $unitName")
                if (modelCount != "1") {
                    summary.append(" (x$modelCount)")
                }

                // Extract the unit's characteristics
                val statsPattern = """<characteristic[^>]*name="([^"]+)"[^>]*>([^<]+)</characteristic>""".toRegex()
                val statsMatches = statsPattern.findAll(unitSection)
                val stats = mutableMapOf<String, String>()
                statsMatches.forEach { statMatch ->
                    val statName = statMatch.groupValues[1]
                    val statValue = statMatch.groupValues[2].trim()
                    // Only these stat names are kept; a repeated name overwrites the earlier value
                    // but keeps its first position in the map.
                    if (statName in listOf("M", "WS", "BS", "S", "T", "W", "A", "Ld", "Save", "Movement", "Wounds", "Leadership", "Attacks")) {
                        stats[statName] = statValue
                    }
                }
                if (stats.isNotEmpty()) {
                    summary.append(" [")
                    // For example, M of 6 and T of 4 print " [M:6, T:4]".
                    summary.append(stats.entries.joinToString(", ") { "${it.key}:${it.value}" })
                    summary.append("]")
                }

                // Up to 5 weapons, then a count of the rest
                val weaponPattern = """<selection[^>]*type="upgrade"[^>]*name="([^"]+)"[^>]*>""".toRegex()
                val weaponMatches = weaponPattern.findAll(unitSection)
                // Eight upgrade names print the first five and " +3 more"; abilities below follow
                // the same rule with a limit of three.
                val weapons = weaponMatches.map { it.groupValues[1] }.toList()
                if (weapons.isNotEmpty()) {
                    summary.append("\n  Weapons: ${weapons.take(5).joinToString(", ")}")
                    if (weapons.size > 5) {
                        summary.append(" +${weapons.size - 5} more")
                    }
                }

                // Up to 3 abilities, then a count of the rest
                val abilityPattern = """<profile[^>]*typeName="Abilities"[^>]*name="([^"]+)"[^>]*>""".toRegex()
                val abilityMatches = abilityPattern.findAll(unitSection)
                val abilities = abilityMatches.map { it.groupValues[1] }.toList()
                if (abilities.isNotEmpty()) {
                    summary.append("\n  Abilities: ${abilities.take(3).joinToString(", ")}")
                    if (abilities.size > 3) {
                        summary.append(" +${abilities.size - 3} more")
                    }
                }

                summary.appendLine()
            }
        }

        // Extract detachment if present
        val detachmentPattern = """(?s)<selection[^>]*name="Detachments?"[^>]*>.*?<selection[^>]*name="([^"]+)"[^>]*>""".toRegex()
        // The lazy match stops at the first selection tag after the first "Detachment" or
        // "Detachments" selection, and that tag's name is printed.
        val detachmentMatch = detachmentPattern.find(xmlContent)
        if (detachmentMatch != null) {
            summary.appendLine("\n=== DETACHMENT ===")
            summary.appendLine(detachmentMatch.groupValues[1])
        }

        val result = summary.toString()

        // Limit total summary size
        return if (result.length > 50000) {
            // A 60,000-character result keeps its first 50,000 characters and gains the marker
            // line.
            result.substring(0, 50000) + "\n<!-- Summary truncated for length -->"
        } else {
            result
        }
    }

    /**
     * Writes the roster fields synchronously, then may select a disposition and launch stratagem
     * loading; the game system is written before either, since stratagem loading reads it.
     */
    fun initializeWithRoster(
        rosterSummary: String,
        faction: String,
        detachments: List<String> = emptyList(),
        points: Int,
        gameSystem: GameSystem,
        forceDisposition: String? = null
    ) {
        _rosterSummary.value = rosterSummary
        _armyFaction.value = faction
        // ["A", "B"] becomes "A, B", and an empty list becomes null instead of "".
        _detachment.value = detachments.joinToString(", ").takeIf { it.isNotEmpty() }
        _pointsLimit.value = points
        _gameSystem.value = gameSystem

        // Prefill the tactical Force Disposition for 11th edition when it can be
        // read from the roster.
        if (gameSystem == GameSystem.warhammer40k11thEdition && forceDisposition != null) {
            // Matches the roster's disposition name to a matrix entry, ignoring case; when nothing
            // matches, the current disposition is left untouched.
            dispositions11e
                .firstOrNull { it.name.equals(forceDisposition, ignoreCase = true) }
                ?.let { selectOwnDisposition(it.id) }
        }

        // Load strategems for 10th/11th/9th editions
        if (gameSystem == GameSystem.warhammer40k10thEdition ||
            gameSystem == GameSystem.warhammer40k11thEdition ||
            gameSystem == GameSystem.warhammer40k9thEdition) {
            // Other systems skip this call, so availableStratagems keeps whatever it held before.
            loadStrategemsForRoster(faction, detachments)
        }
    }

    /**
     * Runs in a coroutine and reads the edition from _gameSystem when it starts;
     * initializeWithRoster has already set that value.
     */
    private fun loadStrategemsForRoster(armyFaction: String, detachments: List<String>) {
        viewModelScope.coroutineScope.launch {
            try {
                // With several detachments, stratagems that share a name keep only their first
                // occurrence, and that de-duplication happens before the cap of 20.
                val stratagems = if (_gameSystem.value == GameSystem.warhammer40k11thEdition) {
                    // 11th Edition: read from the cached Game Datacards.
                    load11eStratagemsForRoster(armyFaction, detachments).take(20)
                } else if (detachments.isNotEmpty()) {
                    // Collect Strategems for all detachments, capped at 20.
                    detachments.flatMap { detachment ->
                        strategemRepository.getStratagemDataForRoster(armyFaction, detachment)
                    }.distinctBy { it.name }.take(20)
                } else {
                    strategemRepository.getStratagemDataForRoster(armyFaction, null).take(20)
                }
                _availableStratagems.value = stratagems
                ForcesLog.d("[GamePlanViewModel] Loaded ${stratagems.size} stratagems for $armyFaction${if (detachments.isNotEmpty()) " - ${detachments.joinToString(", ")}" else ""}")
            } catch (e: Exception) {
                ForcesLog.d("[GamePlanViewModel] Error loading stratagems: ${e.message}")
                // A failure empties the list instead of keeping stratagems from an earlier roster.
                _availableStratagems.value = emptyList()
            }
        }
    }

    /**
     * Load the cached 11th-edition Game Datacards and filter them to the roster's
     * faction — and to its detachments, while always keeping Core Stratagems.
     * Returns an empty list when nothing is cached or the cache can't be decoded.
     *
     * Filter rules:
     *   - Faction match is required for non-Core stratagems.
     *   - Detachment is narrowed only when the detachment list is non-empty —
     *     an empty list keeps every faction stratagem.
     *   - Core Stratagems are kept regardless of faction or detachment.
     */
    private suspend fun load11eStratagemsForRoster(
        armyFaction: String,
        detachments: List<String>
    ): List<StratagemData> = withContext(Dispatchers.Default) {
        // Runs on Dispatchers.Default. A missing cache entry and a decode failure both end in an
        // empty list, and neither reports an error.
        val cached = gameDatacardsStore.load("11th") ?: return@withContext emptyList()
        val files = runCatching {
            gameDatacardsJson.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(GameDatacardsFactionFile.serializer()),
                cached
            )
        }.getOrNull() ?: return@withContext emptyList()
        // Only the stratagem half of the mapper's pair is used.
        val (_, allStratagems) = GameDatacardsMapper.toDisplayData(files)

        // A faction name with no known prefix gives null, so no stratagem counts as a faction
        // match and only Core ones survive.
        val targetPrefix = FactionMapping.prefixForName(armyFaction)
        // Normalize curly apostrophes to straight ASCII before comparison
        // so the filter matches regardless of source-text typography.
        val normalizedDetachments = detachments.map { normalizeApostrophes(it) }
        // Trace with detachments ["D"]: a faction stratagem of detachment "D" is kept, one of
        // detachment "E" is dropped, a Core one is kept whatever its faction, and a non-Core one
        // from another faction is dropped by the first case.
        allStratagems.filter { strat ->
            val facMatch = targetPrefix != null && strat.factionPrefix == targetPrefix
            val core = strat.isCoreStratagem()
            when {
                !facMatch && !core -> false
                normalizedDetachments.isEmpty() -> true
                !core -> normalizedDetachments.any { it.equals(normalizeApostrophes(strat.detachment), ignoreCase = true) }
                else -> true
            }
        }
    }

    /** Replaces typographic apostrophes with a straight ASCII one; null becomes "". */
    private fun normalizeApostrophes(value: String?): String {
        // For example, a detachment name written with a curly apostrophe and the same name typed
        // with a straight one compare equal after this.
        return value?.replace('\u2019', '\'')?.replace('\u2018', '\'')?.replace('\u02BC', '\'') ?: ""
    }

    /**
     * Opens the mission picker and closes the other two dialogs.
     */
    fun showMissionSelection() {
        _showMissionSelector.value = true
        _showObjectiveSelector.value = false
        _showEnemyInput.value = false
    }

    fun selectDeploymentMap(map: DeploymentMapData) {
        _selectedDeploymentMap.value = map
    }

    /**
     * An explicit map wins; otherwise only a scenario id replaces the map, and any other mission
     * leaves the current map as it was. The flow then moves on to enemy input.
     */
    fun selectMission(mission: Any, deploymentMap: DeploymentMapData? = null) {
        _selectedMission.value = mission
        if (deploymentMap != null) {
            _selectedDeploymentMap.value = deploymentMap
        } else if (mission is PrimaryMissionData && BFGScenarios.isScenarioId(mission.id)) {
            // Battlefleet Gothic: take the deployment map from the scenario.
            _selectedDeploymentMap.value = BFGScenarios.deploymentMapFor(mission.id)
        }
        _showMissionSelector.value = false
        _showEnemyInput.value = true
    }

    /** Record the user's own tactical Force Disposition and re-pick the mission. */
    fun selectOwnDisposition(dispositionId: String) {
        // Re-deriving here means whichever disposition is picked second completes the mission; the
        // first pick returns early inside deriveMatrixMission.
        _ownDisposition.value = W40k11eMatrix.disposition(dispositionId)
        deriveMatrixMission()
    }

    /** Record the opponent's disposition and re-pick the mission. */
    fun selectOpponentDisposition(dispositionId: String) {
        _opponentDisposition.value = W40k11eMatrix.disposition(dispositionId)
        deriveMatrixMission()
    }

    /** Deployment-pattern picker for the setup screen: stores both the pattern and a
     *  DeploymentMapData describing it. */
    fun selectDeploymentPattern(patternId: String) {
        // An unknown pattern id changes nothing.
        val pattern = W40k11eMatrix.deploymentPattern(patternId) ?: return
        _selectedDeploymentPattern.value = pattern
        // The map id is "11e-pattern-" followed by the pattern id, and the prompt-ready geometry
        // text becomes its description.
        _selectedDeploymentMap.value = DeploymentMapData(
            id = "11e-pattern-${pattern.id}",
            name = pattern.name,
            description = W40k11eMapGeometry.describeForPrompt(pattern)
        )
    }

    /** Both tactical roles, formatted for the prompt — null until both are chosen. */
    internal fun buildDispositionContext(): String? {
        val own = _ownDisposition.value ?: return null
        val opp = _opponentDisposition.value ?: return null
        // Two lines, with the user's own army first.
        return "Your army — ${own.name}: ${own.text}\n" +
            "Opponent — ${opp.name}: ${opp.text}"
    }

    /** Picks the matrix mission for both dispositions, preferring the downloaded
     *  primary mission of the same name over a locally built fallback. */
    internal fun deriveMatrixMission() {
        // Needs both dispositions and a matrix entry for the pair; if any is missing, the method
        // returns and the current mission stays as it is.
        val own = _ownDisposition.value ?: return
        val opp = _opponentDisposition.value ?: return
        val matrixMission = W40k11eMatrix.missionFor(own.id, opp.id) ?: return
        // The caps are stored before the mission is chosen, so they apply even when a downloaded
        // mission is used.
        matrixVpGameCap = matrixMission.vpPerGameCap
        matrixVpRoundCap = matrixMission.vpPerRoundCap
        // A downloaded primary mission whose name matches, ignoring case, wins over the locally
        // built one.
        val enriched = missionsViewModel.w40kPrimaryMissions.value
            .firstOrNull { it.name.equals(matrixMission.name, ignoreCase = true) }
        // For the locally built mission, a game cap of 45 gives maxVP 45, and a cap of 0 gives 50.
        // Either result replaces any mission the user picked by hand.
        _selectedMission.value = enriched ?: PrimaryMissionData(
            id = W40k11eMatrix.fallbackMissionId(matrixMission.id),
            name = matrixMission.name,
            description = AppCopy.w40k11eMatrixMissionSummary(own.name, own.text, opp.name, opp.text),
            scoringMethod = AppCopy.w40k11eMatrixVpCaps(matrixMission.vpPerRoundCap, matrixMission.vpPerGameCap),
            maxVP = matrixMission.vpPerGameCap.takeIf { it > 0 } ?: 50
        )
    }

    /**
     * Both lists are stored together, so a call with secondaries only clears the battle tactics;
     * the flow then moves on to enemy input.
     */
    fun selectSecondaryObjectives(
        secondaries: List<SecondaryMissionData> = emptyList(),
        battleTactics: List<AoSBattleTacticData> = emptyList()
    ) {
        _selectedSecondaries.value = secondaries
        _selectedBattleTactics.value = battleTactics
        _showObjectiveSelector.value = false
        _showEnemyInput.value = true
    }

    /**
     * Closes the enemy-input dialog after storing the name.
     */
    fun setEnemyArmy(enemy: String) {
        _enemyArmy.value = enemy
        _showEnemyInput.value = false
    }

    /**
     * Stores the game id and roster path; an opponent name is trimmed and used only while the
     * enemy field is blank, so " X " fills "X" but never overwrites a typed name.
     */
    fun setGameContext(gameId: Long?, rosterFilePath: String?, opponentArmy: String? = null) {
        contextGameId = gameId
        this.rosterFilePath = rosterFilePath
        // Prefill the opponent only when no enemy army has been entered yet
        val prefill = opponentArmy?.trim() ?: ""
        if (prefill.isNotEmpty() && _enemyArmy.value.isBlank()) {
            _enemyArmy.value = prefill
        }
    }

    /**
     * Restores a stored plan without regenerating it. The mission becomes a stub
     * PrimaryMissionData named from the record, with id "cached-" followed by the record id. The
     * deployment map, objectives and dispositions are left as they were.
     */
    fun loadCachedPlan(record: GamePlanRecordVO) {
        _gamePlan.value = gamePlanHistoryRepository.decodePlan(record)
        _rawResponse.value = record.rawResponse
        // The record carries no prompt, so any prompt from an earlier generation is cleared.
        _fullUserPrompt.value = null
        _armyFaction.value = record.armyFaction
        _detachment.value = record.detachment
        _pointsLimit.value = record.pointsLimit
        _enemyArmy.value = record.enemyArmy
        // A stored system name that doesn't match any GameSystem value keeps the current game
        // system instead of throwing.
        _gameSystem.value = runCatching { GameSystem.valueOf(record.gameSystem) }
            .getOrDefault(_gameSystem.value)
        _selectedMission.value = PrimaryMissionData(
            id = "cached-${record.id}",
            name = record.missionName,
            description = ""
        )
        _errorMessage.value = null
        _isGenerating.value = false
    }

    /**
     * Validation runs in order, mission first and then enemy army, and sets only the first failing
     * message; nothing is launched when it fails.
     */
    fun generateGamePlan() {
        if (_selectedMission.value == null) {
            _errorMessage.value = "Please select a mission first"
            return
        }
        if (_enemyArmy.value.isEmpty()) {
            _errorMessage.value = "Please specify the enemy army"
            return
        }

        // The objective name is read now, before the coroutine starts, so later selection changes
        // don't alter this request.
        val primaryObjectiveName = when (val mission = _selectedMission.value) {
            is PrimaryMissionData -> mission.name
            is AoSBattleplanData -> mission.name
            else -> ""
        }

        viewModelScope.coroutineScope.launch {
            // Builds the request, generates, persists and clears the generating flag.
            runGamePlanGeneration(primaryObjectiveName)
        }
    }

    /**
     * Supplied by the platform subclass; null means no key is configured.
     */
    protected abstract suspend fun getApiKey(): String?

    protected abstract suspend fun executeHttpPost(
        url: String,
        apiKey: String,
        requestBody: ChatCompletionRequest
    ): ChatCompletionResponse

    /**
     * Open, so subclasses can replace the call. The key check here rejects only null, while
     * generateWithAI also rejects an empty key.
     */
    open suspend fun callOpenAI(
        systemPrompt: String,
        userPrompt: String,
        model: String,
        maxTokens: Int
    ): String {
        val apiKey = getApiKey()
            ?: throw Exception("OpenAI API key not configured. Please set your API key in Settings.")
        val request = buildChatCompletionRequest(model, systemPrompt, userPrompt, maxTokens)
        // Every failure inside this `try` but cancellation is rethrown with a "Failed to generate
        // game plan: " prefix and the original as its cause. For example, a missing message
        // content surfaces as "Failed to generate game plan: No response from OpenAI". The
        // missing-key exception above is thrown outside the `try` and keeps its own text.
        return try {
            val completion = executeHttpPost("https://api.openai.com/v1/chat/completions", apiKey, request)
            completion.choices?.firstOrNull()?.message?.content
                ?: throw Exception("No response from OpenAI")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw Exception("Failed to generate game plan: ${e.message}", e)
        }
    }

    private fun buildChatCompletionRequest(
        model: String,
        systemPrompt: String,
        userPrompt: String,
        maxTokens: Int
    ): ChatCompletionRequest {
        // Model names starting with "gpt-5" get temperature 1.0 and set maxCompletionTokens; every
        // other name, such as "gpt-4o", gets 0.75 and sets maxTokens instead. The remaining
        // sampling values are the same in both branches.
        val request = if (model.startsWith("gpt-5")) {
            // gpt-5 models: temperature 1.0 and the completion-token limit
            ChatCompletionRequest(
                model = model,
                messages = listOf(
                    ChatMessage("system", systemPrompt),
                    ChatMessage("user", userPrompt)
                ),
                temperature = 1.0,
                maxCompletionTokens = maxTokens,
                topP = 1.0,
                frequencyPenalty = 0.0,
                presencePenalty = 0.0
            )
        } else {
            ChatCompletionRequest(
                model = model,
                messages = listOf(
                    ChatMessage("system", systemPrompt),
                    ChatMessage("user", userPrompt)
                ),
                temperature = 0.75,
                maxTokens = maxTokens,
                topP = 1.0,
                frequencyPenalty = 0.0,
                presencePenalty = 0.0
            )
        }
        return request
    }

    /**
     * Checks the key, then runs requestGamePlan on Dispatchers.Default, which yields the user
     * prompt and the response text, publishes both, and parses the response on
     * Dispatchers.Default.
     */
    internal suspend fun generateWithAI(request: GamePlanRequest): GamePlan {
        val apiKey = getApiKey()
        if (apiKey.isNullOrEmpty()) {
            throw Exception("OpenAI API key not configured. Please set your API key in Settings.")
        }

        val (userPrompt, response) = withContext(Dispatchers.Default) {
            requestGamePlan(request)
        }
        // Published before parsing, so a malformed response can still be inspected after parsing
        // throws.
        _fullUserPrompt.value = userPrompt
        _rawResponse.value = response

        return withContext(Dispatchers.Default) {
            parseGamePlanResponse(response)
        }
    }

    private fun parseGamePlanResponse(response: String): GamePlan {
        return GamePlanResponseParser.parse(response)
    }

    /**
     * Resets the plan and every mission choice, but keeps the roster, stratagems, dispositions,
     * deployment pattern and error message.
     */
    fun clearGamePlan() {
        _gamePlan.value = null
        _rawResponse.value = null
        _fullUserPrompt.value = null
        _selectedMission.value = null
        _selectedDeploymentMap.value = null
        _selectedSecondaries.value = emptyList()
        _selectedBattleTactics.value = emptyList()
        _enemyArmy.value = ""
    }

    fun setSmartRosterExtraction(enabled: Boolean) {
        _useSmartRosterExtraction.value = enabled
    }

    /**
     * Both AoS values share the battleplan list, the scenario-based system uses the static
     * BFGScenarios list, and every other system gets an empty list.
     */
    fun getAvailableMissions(): List<Any> {
        return when (_gameSystem.value) {
            GameSystem.warhammer40k10thEdition,
            GameSystem.warhammer40k11thEdition,
            GameSystem.warhammer40k9thEdition -> missionsViewModel.w40kPrimaryMissions.value

            GameSystem.warhammerAgeOfSigmar,
            GameSystem.warhammerAgeOfSigmar4thEdition -> missionsViewModel.aosBattleplans.value

            GameSystem.battlefleetGothic -> BFGScenarios.primaryMissions

            else -> emptyList()
        }
    }

    fun getAvailableScenarios(): List<PrimaryMissionData> {
        return if (_gameSystem.value == GameSystem.battlefleetGothic) {
            BFGScenarios.primaryMissions
        } else {
            emptyList()
        }
    }

    /**
     * Only the three editions that share the primary mission list get deployment maps.
     */
    fun getAvailableDeploymentMaps(): List<DeploymentMapData> {
        return if (_gameSystem.value == GameSystem.warhammer40k10thEdition ||
            _gameSystem.value == GameSystem.warhammer40k11thEdition ||
            _gameSystem.value == GameSystem.warhammer40k9thEdition) {
            missionsViewModel.w40kDeploymentMaps.value
        } else {
            emptyList()
        }
    }

    /**
     * Always empty here; secondaries arrive only through selectSecondaryObjectives.
     */
    fun getAvailableSecondaries(): List<SecondaryMissionData> {
        return emptyList()
    }

    /**
     * Lowers all three dialog flags, the same as dismissAllDialogs; the deployment map picker has
     * no flag of its own in this class.
     */
    fun showDeploymentMapSelector() {
        _showMissionSelector.value = false
        _showObjectiveSelector.value = false
        _showEnemyInput.value = false
    }

    fun dismissAllDialogs() {
        _showMissionSelector.value = false
        _showObjectiveSelector.value = false
        _showEnemyInput.value = false
    }

    /**
     * Only the two AoS game system values return battle tactics.
     */
    fun getAvailableBattleTactics(): List<AoSBattleTacticData> {
        return if (_gameSystem.value == GameSystem.warhammerAgeOfSigmar ||
            _gameSystem.value == GameSystem.warhammerAgeOfSigmar4thEdition) {
            missionsViewModel.aosBattleTactics.value
        } else {
            emptyList()
        }
    }
    //endregion
}
