package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcescore.appdatabase.games.GameDAO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.scoring.HandStateChange
import com.selvivia.forcesmodels.scoring.PlayerGameState
import com.selvivia.forcesmodels.scoring.ResolvedScoringConfiguration
import com.selvivia.forcesmodels.scoring.ScoreResult
import com.selvivia.forcesmodels.scoring.ScoringEngine
import com.selvivia.forcesmodels.scoring.ScoringPlayer
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.scoring.ScoringSessionStatus
import com.selvivia.forcesmodels.scoring.UndoableAction
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persistent store for a live game's scoring session.
 *
 * Each save RECONCILES the current session against the rows already on disk instead of
 * delete-and-insert: events are upserted by id (so re-saving the unchanged rows of a large game
 * writes nothing), only events no longer present in the session are soft-deleted, and the session
 * header upsert is skipped outright when nothing about it actually changed. Events removed from play
 * (undo) stay redoable only while the redo stack references them; otherwise they are retired.
 */
class GameScoringRepository(
    private val scoringDAO: ScoringSessionDAO,
    private val gameDAO: GameDAO
) {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * default-valued fields so the stored JSON is complete.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val playersSerializer = ListSerializer(ScoringPlayer.serializer())
    private val statesSerializer = MapSerializer(String.serializer(), PlayerGameState.serializer())
    private val handChangesSerializer = ListSerializer(HandStateChange.serializer())
    private val redoOrderSerializer = ListSerializer(RedoEntry.serializer())
    private val writeLock = Mutex()

    /**
     * Re-emits whenever EITHER the header row or the event set of this game changes; emits null
     * while no session is stored for the game.
     */
    fun observeSession(gameId: Long): Flow<ScoringSession?> =
        combine(
            scoringDAO.observeSession(gameId),
            scoringDAO.observeEvents(gameId)
        ) { header, rows -> header?.let { toSession(gameId, it, rows) } }

    @NativeCoroutines
    fun observeSessionList(gameId: Long): Flow<List<ScoringSession>> =
        observeSession(gameId).map { listOfNotNull(it) }

    /** [ScoringEngine] results for all players of the same stream. */
    @NativeCoroutines
    fun observeResults(gameId: Long): Flow<Map<String, ScoreResult>> =
        observeSession(gameId).map { session ->
            session?.let {
                // The full score calculation is repeated on every session emission, including ones
                // where only header fields changed.
                ScoringEngine.calculateAll(
                    configuration = it.configuration,
                    events = it.events,
                    playerIds = it.players.map { player -> player.id }
                )
            } ?: emptyMap()
        }

    suspend fun session(gameId: Long): ScoringSession? =
        stored(gameId)?.session

    private suspend fun stored(gameId: Long): Stored? {
        val header = scoringDAO.session(gameId) ?: return null
        val rows = scoringDAO.events(gameId)
        // The raw header and rows are kept beside the decoded session so write can compare against
        // exactly what was read.
        return Stored(header, rows, toSession(gameId, header, rows))
    }

    /** Reconciles [session] against what's currently stored for [gameId]; see class doc for why. */
    suspend fun saveSession(gameId: Long, session: ScoringSession) {
        writeLock.withLock {
            // The stored state is read inside the lock, so the diff is against what is on disk and
            // not against a copy another writer has since replaced.
            write(gameId, session, stored(gameId))
        }
    }

    private suspend fun write(gameId: Long, session: ScoringSession, previous: Stored?) {
        // One timestamp is shared by the header and every row written in this save.
        val now = Clock.System.now().toEpochMilliseconds()

        // 1. Session header — configuration and players are encoded from the session. Rewritten
        //    only when something actually changed.
        val header = ScoringSessionVO(
            gameId = gameId,
            configJson = json.encodeToString(ResolvedScoringConfiguration.serializer(), session.configuration),
            playersJson = json.encodeToString(playersSerializer, session.players),
            currentRound = session.currentRound,
            currentTurn = session.currentTurn,
            currentPhase = session.currentPhase,
            playerStatesJson = json.encodeToString(statesSerializer, session.playerStates),
            status = session.status.name,
            updatedAt = now,
            handChangesJson = json.encodeToString(handChangesSerializer, session.handChanges),
            redoOrderJson = json.encodeToString(
                redoOrderSerializer,
                session.redoStack.map { it.toRedoEntry() }
            )
        )
        // A missing previous header yields null, and "!= true" treats that as changed, so the
        // first save always writes the header.
        if (previous?.header?.sameContent(header) != true) {
            scoringDAO.upsertSession(header)
        }

        // 2. Events — reconcile by id so live-and-unchanged rows write nothing.
        val stored = (previous?.rows ?: emptyList()).associateBy { it.id }
        val liveRows =
            session.events.map { ScoreEventVO.of(event = it, gameId = gameId, updatedAt = now) }
        val redoRows =
            session.redoStack.filterIsInstance<UndoableAction.Scored>().map {
                // Reusing the stored deletedAt keeps an unchanged redo row equal to its stored
                // copy, so it is not rewritten on every save; only a row with no earlier copy, or
                // one that was live until now, takes this save's time.
                val prior = stored[it.event.id]
                ScoreEventVO.of(
                    event = it.event,
                    gameId = gameId,
                    updatedAt = now,
                    deletedAt = prior?.deletedAt ?: now,
                    redoable = true
                )
            }
        // An id in this set is left alone by both retirement passes below.
        val activeIds = (liveRows + redoRows).map { it.id }.toSet()
        // Live rows missing from both the session and the redo stack are soft-deleted as
        // non-redoable, so they can never return through redo.
        val softDeletes =
            stored.values.filter { it.id !in activeIds && it.isLive }
                .map { it.copy(redoable = false, deletedAt = now, updatedAt = now) }
        // Redo rows the stack no longer references are retired but keep their original deletedAt,
        // and toSession already skips them because they are not live.
        val unreferencedRedo =
            stored.values.filter { !it.isLive && it.redoable && it.id !in activeIds }
                .map { it.copy(redoable = false, updatedAt = now) }
        val toWrite =
            (liveRows + redoRows + softDeletes + unreferencedRedo)
                .filter { row -> stored[row.id]?.sameContent(row) != true }
        if (toWrite.isNotEmpty()) scoringDAO.upsertEvents(toWrite)

        // Runs on every write, even when nothing was upserted; the update inside is skipped when
        // the scores are unchanged.
        refreshScoreCache(gameId, session)
    }

    /**
     * Loads the current session, applies [op], and reconciles the result back to disk; no-op when no
     * session exists or the op changed nothing. Re-reads under the same lock as the write so
     * interleaved mutations compose instead of clobbering each other.
     */
    suspend fun mutateSession(gameId: Long, op: (ScoringSession) -> ScoringSession) {
        writeLock.withLock {
            val previous = stored(gameId)
            if (previous == null) {
                ForcesLog.d("[Scoring] DROPPED: no stored session for game $gameId")
                return@withLock
            }
            val before = previous.session
            val after = op(before)
            // Skips the write, including the score-cache refresh, whenever op returns a session
            // equal to the one it was given.
            if (after == before) {
                ForcesLog.d(
                    "[Scoring] NO-OP for game $gameId: op returned an identical session " +
                            "(round=${before.currentRound}, events=${before.events.size})"
                )
                return@withLock
            }
            ForcesLog.d("[Scoring] applied to game $gameId: events ${before.events.size} -> ${after.events.size}")
            write(gameId, after, previous)
        }
    }

    suspend fun clearSession(gameId: Long) {
        writeLock.withLock {
            scoringDAO.deleteEvents(gameId) // whole set — live rows included
            scoringDAO.deleteSession(gameId)
        }
    }

    /**
     * Mirrors the computed scores into the [GameVO] row; skipped when they are unchanged.
     */
    private suspend fun refreshScoreCache(gameId: Long, session: ScoringSession) {
        // With no game row, nothing is mirrored and the scoring save still stands.
        val game = gameDAO.findById(gameId) ?: return
        val results = ScoringEngine.calculateAll(
            configuration = session.configuration,
            events = session.events,
            playerIds = session.players.map { it.id }
        )
        // Only the "me" and "opponent" results are mirrored; when one is absent the game row keeps
        // its existing score.
        val myScore = results["me"]?.finalScore ?: game.myScore
        val opponentScore = results["opponent"]?.finalScore ?: game.opponentScore
        if (myScore != game.myScore || opponentScore != game.opponentScore) {
            gameDAO.update(game.copy(myScore = myScore, opponentScore = opponentScore))
        }
    }

    private class Stored(
        val header: ScoringSessionVO,
        val rows: List<ScoreEventVO>,
        val session: ScoringSession
    )

    private fun toSession(gameId: Long, header: ScoringSessionVO, rows: List<ScoreEventVO>): ScoringSession {
        return ScoringSession(
            id = gameId.toString(),
            configuration =
                json.decodeFromString(
                    ResolvedScoringConfiguration.serializer(),
                    header.configJson
                ),
            players = json.decodeFromString(playersSerializer, header.playersJson),
            currentRound = header.currentRound,
            currentTurn = header.currentTurn,
            currentPhase = header.currentPhase,
            playerStates = json.decodeFromString(statesSerializer, header.playerStatesJson),
            events = rows.filter { it.isLive }.map { it.toEvent() },
            handChanges =
                json.decodeFromString(
                    handChangesSerializer,
                    header.handChangesJson
                ),
            status = ScoringSessionStatus.entries
                .firstOrNull { it.name == header.status }
                ?: ScoringSessionStatus.IN_PROGRESS,
            redoStack = redoStackFrom(header, rows)
        )
    }

    /**
     * Rebuilds the redo stack from the header's redo order. Scored refs resolve against the stored
     * rows that are no longer live but still redoable; refs without such a row are dropped.
     */
    private fun redoStackFrom(header: ScoringSessionVO, rows: List<ScoreEventVO>): List<UndoableAction> {
        // Only rows that are not live and still redoable can back a ScoredRef; refs to retired or
        // live rows are dropped.
        val redoById = rows.filter { !it.isLive && it.redoable }.associate { it.id to it.toEvent() }
        return json.decodeFromString(redoOrderSerializer, header.redoOrderJson).mapNotNull { entry ->
            when (entry) {
                is RedoEntry.ScoredRef -> redoById[entry.eventId]?.let { UndoableAction.Scored(it) }
                is RedoEntry.HandChanged -> UndoableAction.HandChanged(entry.change)
            }
        }
    }
}

/**
 * Maps an undoable action to the entry kept for redo.
 */
private fun UndoableAction.toRedoEntry(): RedoEntry = when (this) {
    is UndoableAction.Scored -> RedoEntry.ScoredRef(event.id)
    is UndoableAction.HandChanged -> RedoEntry.HandChanged(change)
}

/**
 * Content equality between two score events, leaving out the updatedAt stamp of each save.
 */
private fun ScoreEventVO.sameContent(other: ScoreEventVO): Boolean =
    id == other.id &&
    gameId == other.gameId &&
    playerId == other.playerId &&
    categoryId == other.categoryId &&
    points == other.points &&
    timestamp == other.timestamp &&
    sourceId == other.sourceId &&
    conditionId == other.conditionId &&
    round == other.round &&
    turn == other.turn &&
    phase == other.phase &&
    description == other.description &&
    deletedAt == other.deletedAt &&
    redoable == other.redoable

/**
 * Content equality between two scoring sessions, leaving out the updatedAt stamp of each save.
 */
private fun ScoringSessionVO.sameContent(other: ScoringSessionVO): Boolean =
    gameId == other.gameId &&
    configJson == other.configJson &&
    playersJson == other.playersJson &&
    playerStatesJson == other.playerStatesJson &&
    currentRound == other.currentRound &&
    currentTurn == other.currentTurn &&
    currentPhase == other.currentPhase &&
    status == other.status &&
    schemaVersion == other.schemaVersion &&
    handChangesJson == other.handChangesJson &&
    redoOrderJson == other.redoOrderJson
