package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.cache.GameDatacardsStore
import com.selvivia.forcesmodels.cache.StratagemsCacheManager
import com.selvivia.forcesmodels.missions.GameDatacardsLayoutFile
import com.selvivia.forcesmodels.missions.GameDatacardsMissionFile
import com.selvivia.forcesmodels.missions.GameDatacardsMissionMapper
import com.selvivia.forcesmodels.missions.W40k11ePrimaryMission
import com.selvivia.forcesmodels.missions.W40k11eSecondaryMission
import com.selvivia.forcesmodels.network.GameDatacardsService
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.stratagems.GameDatacardsFactionFile
import com.selvivia.forcesmodels.stratagems.GameDatacardsMapper
import com.selvivia.forcesmodels.stratagems.StratagemData
import com.selvivia.forcesmodels.stratagems.StratagemsCsvParser
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ResearchViewModel : ViewModel() {

    companion object {
    }

    /**
     * These must be assigned before any load call, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stratagemsCacheManager: StratagemsCacheManager
    private lateinit var stratagemsCsvParser: StratagemsCsvParser

    private lateinit var gameDatacardsStore: GameDatacardsStore
    private lateinit var gameDatacardsService: GameDatacardsService
    private lateinit var gameDatacardsJson: Json
    /**
     * Every path of both loaders assigns this, including failures, so it is initialized once a
     * load call returns.
     */
    internal lateinit var strategems: List<StratagemData>

    /**
     * This is an exact match on the repository name, so any variation in spelling returns false.
     */
    internal fun is40k10thEdition(repository: Repository): Boolean =
        repository.name == "Warhammer 40,000 10th Edition"

    internal fun is40k11thEdition(repository: Repository): Boolean =
        repository.name == "Warhammer 40,000 11th Edition"

    internal fun isAoS4thEdition(repository: Repository): Boolean =
        repository.name == "Age of Sigmar 4.0"

    /**
     * A missing cache gives an empty list. This edition never fetches.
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

    internal suspend fun loadStrategemsFor40k11e() = withContext(Dispatchers.IO) {
        try {
            val edition = "11th"
            // A stored copy that fails to decode counts as missing and is fetched again
            val cached = gameDatacardsStore.load(edition)?.let {
                runCatching {
                    gameDatacardsJson.decodeFromString(ListSerializer(GameDatacardsFactionFile.serializer()), it)
                }.getOrNull()
            }
            // A fetch failure throws into the catch below and leaves an empty list.
            val files = cached ?: run {
                ForcesLog.d("ResearchViewModel: No persisted 11e data, fetching from game-datacards…")
                val fetched = gameDatacardsService.fetchAll11e()
                // A failed save is ignored, so the fetched data is still shown. The next load
                // simply fetches again.
                runCatching {
                    gameDatacardsStore.save(
                        edition,
                        gameDatacardsJson.encodeToString(ListSerializer(GameDatacardsFactionFile.serializer()), fetched),
                        Clock.System.now().toEpochMilliseconds()
                    )
                }
                fetched
            }
            strategems = GameDatacardsMapper.toDisplayData(files).second
            ForcesLog.d("ResearchViewModel: Loaded ${strategems.size} 11e strategems")
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load 11e strategems: ${e.message}")
            strategems = emptyList()
        }
    }

    internal lateinit var w40k11ePrimaryMissions: List<W40k11ePrimaryMission>
    internal lateinit var w40k11eSecondaryMissions: List<W40k11eSecondaryMission>
    private var w40k11eMissionPackName: String? = null

    internal suspend fun loadMissionsFor40k11e() = withContext(Dispatchers.IO) {
        try {
            val key = "11th-missions"
            val json = gameDatacardsStore.load(key)
                ?: run {
                    ForcesLog.d("ResearchViewModel: No persisted 11e missions, fetching from game-datacards…")
                    val fetched = gameDatacardsService.fetchMissionPackJson()
                    // The fetched text is stored before it is decoded, so a payload that fails to
                    // decode is still persisted. A failed save is ignored, and the fetched text is
                    // still used.
                    runCatching { gameDatacardsStore.save(key, fetched, Clock.System.now().toEpochMilliseconds()) }
                    fetched
                }
            // Raw JSON is decoded only here, so a stored copy that fails to decode is not
            // refetched. It throws, the catch empties the lists, and nothing here replaces the bad
            // copy.
            val file = gameDatacardsJson.decodeFromString(GameDatacardsMissionFile.serializer(), json)
            // An empty layout file is passed, so no layouts can be attached to the missions.
            val missions = GameDatacardsMissionMapper.toMissions(file, GameDatacardsLayoutFile(layouts = emptyList()))
            w40k11ePrimaryMissions = missions.primaryMissions
            w40k11eSecondaryMissions = missions.secondaryMissions
            // A blank pack name is stored as null, not as an empty string.
            w40k11eMissionPackName = missions.name.ifBlank { null }
            ForcesLog.d("ResearchViewModel: Loaded ${w40k11ePrimaryMissions.size} primary + " +
                "${w40k11eSecondaryMissions.size} secondary 11e missions")
        } catch (e: Exception) {
            ForcesLog.d("ResearchViewModel: Failed to load 11e missions: ${e.message}")
            // All three are reset together, so a failed reload never leaves missions from an
            // earlier load.
            w40k11ePrimaryMissions = emptyList()
            w40k11eSecondaryMissions = emptyList()
            w40k11eMissionPackName = null
        }
    }

}
