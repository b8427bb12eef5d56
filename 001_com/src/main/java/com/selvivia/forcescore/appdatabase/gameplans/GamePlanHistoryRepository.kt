package com.selvivia.forcescore.appdatabase.gameplans

import com.selvivia.forcescore.utils.RosterPaths
import com.selvivia.forcesmodels.viewmodels.GamePlan
import com.selvivia.forcesmodels.viewmodels.GamePlanRequest
import com.selvivia.forcesmodels.viewmodels.GamePlanResponseParser
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Persists generated game plans: every plan generated against a roster is saved as a
 * [GamePlanRecordVO].
 *
 * The [GamePlan] is stored as the [GamePlanRecordVO.planJson] blob, with the prompt inputs and
 * the raw response kept alongside it. The request's inputs are snapshotted onto the row.
 *
 * Each record is also fingerprinted against the roster file ([RosterFileFingerprint]) so
 * [staleness] can tell whether the plan still matches the roster file as it is now.
 */
class GamePlanHistoryRepository(private val dao: GamePlanRecordDAO) {
    /**
     * ignoreUnknownKeys lets stored planJson blobs that carry fields GamePlan does not declare
     * still decode instead of falling to the raw-response parser; encodeDefaults writes
     * default-valued fields into the blob too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** All saved plans for [fileName], newest first. See [GamePlanRecordDAO.observeForRoster]. */
    @NativeCoroutines
    fun observeForRoster(fileName: String): Flow<List<GamePlanRecordVO>> =
        dao.observeForRoster(fileName)

    /** Leaf names of rosters that have at least one saved plan. */
    @NativeCoroutines
    fun observeFileNamesWithPlans(): Flow<List<String>> = dao.observeFileNamesWithPlans()

    /** How many game plans are saved for [fileName]. */
    suspend fun countForRoster(fileName: String): Int = dao.countForRoster(fileName)

    /** A single plan by id. */
    suspend fun findById(id: Long): GamePlanRecordVO? = dao.findById(id)

    /**
     * Persist a newly generated plan. Builds the prompt-input snapshot from [request]
     * (deployment map from the chosen mission), serializes [plan] to JSON, keeps [rawResponse]
     * as a fallback, and fingerprints the roster file at [rosterFilePath] so staleness can be
     * checked later. Returns the new record's id.
     */
    suspend fun save(
        request: GamePlanRequest,
        plan: GamePlan,
        rawResponse: String,
        rosterFilePath: String,
        gameId: Long,
        model: String?,
    ): Long = withContext(Dispatchers.Default) {
        // The fingerprint may be null; the row is then saved with both rosterFingerprint and
        // rosterLastModified null.
        val fingerprint = RosterFileFingerprint.compute(rosterFilePath)
        val record = GamePlanRecordVO(
            rosterFilePath = rosterFilePath,
            rosterFileName = RosterPaths.leafName(rosterFilePath),
            gameId = gameId,
            gameSystem = request.gameSystem.name,
            armyFaction = request.armyFaction,
            detachment = request.detachment,
            missionName = request.mission.name,
            deploymentMapName = request.mission.deploymentMap,
            enemyArmy = request.enemyArmy,
            pointsLimit = request.pointsLimit,
            model = model,
            planJson = json.encodeToString(GamePlan.serializer(), plan),
            rawResponse = rawResponse,
            rosterFingerprint = fingerprint?.sha256Hex,
            rosterLastModified = fingerprint?.lastModifiedMillis,
        )
        // Room returns the new row id from the insert.
        dao.insert(record)
    }

    /**
     * Decode a stored record back into a [GamePlan]. Prefers the persisted
     * [GamePlanRecordVO.planJson]; if that fails to parse, falls back to running
     * [GamePlanResponseParser] over the raw response text.
     */
    fun decodePlan(record: GamePlanRecordVO): GamePlan = try {
        // Any failure here, not only a JSON syntax error, falls through to the raw-response
        // parser. A failure inside that parser is not caught and reaches the caller.
        json.decodeFromString<GamePlan>(record.planJson)
    } catch (_: Throwable) {
        GamePlanResponseParser.parse(record.rawResponse)
    }

    /**
     * Compare [record]'s roster snapshot with the current file at [currentFilePath].
     * Runs the fingerprint read off the main thread.
     */
    suspend fun staleness(record: GamePlanRecordVO, currentFilePath: String): GamePlanStaleness =
        withContext(Dispatchers.Default) {
            // The current file is fingerprinted at call time and compared with the snapshot taken
            // in save, so each call rereads the roster file.
            GamePlanStaleness.of(
                storedFingerprint = record.rosterFingerprint,
                storedLastModified = record.rosterLastModified,
                current = RosterFileFingerprint.compute(currentFilePath),
            )
        }

    suspend fun delete(id: Long) = dao.deleteById(id)

    /**
     * Matches on the leaf name only, so rows saved from different paths with the same leaf name
     * are all removed.
     */
    suspend fun deleteForRoster(fileName: String) = dao.deleteForRoster(fileName)
}
