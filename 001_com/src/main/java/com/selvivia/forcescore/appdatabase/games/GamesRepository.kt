package com.selvivia.forcescore.appdatabase.games

import com.selvivia.forcescore.appdatabase.RosterMetaDAO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordDAO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanStaleness
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanSummary
import com.selvivia.forcescore.appdatabase.gameplans.RosterFileFingerprint
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionDAO
import com.selvivia.forcescore.reporting.GameReportingService
import com.selvivia.forcescore.reporting.ReportingIdentityProvider
import com.selvivia.forcesmodels.GamePhotoTags
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GamesRepository(
    private val gameDAO: GameDAO,
    private val planDAO: GamePlanRecordDAO,
    private val photoDAO: GamePhotoDAO,
    private val identity: ReportingIdentityProvider? = null,
    private val scoringDAO: ScoringSessionDAO? = null,
    private val rosterMetaDAO: RosterMetaDAO? = null,
) {

    /** Service that game reports are handed to; replaceable within the module. */
    internal var reportingService: GameReportingService = GameReportingService()

    // Cap on the unreported backlog swept per launch.
    private val sweepLimit = 20

    /** Lookups the reporting service uses to re-load, flag, name, and persist. */
    private val reportLookups = GameReportingService.Lookups(
        reload = { id -> gameDAO.findById(id) },
        scoreTracked = { id -> scoringDAO?.session(id) != null },
        armyName = { game ->
            val dao = rosterMetaDAO
            if (dao == null) null
            else {
                // The path lookup comes first. The filename-suffix lookup is used only when there
                // is no path or the path finds no metadata.
                val meta = game.rosterFilePath?.let { dao.findByPath(it) }
                    ?: game.rosterFileName?.let { dao.findByFilenameSuffix(it) }
                // A blank roster name is reported the same as no name.
                meta?.name?.ifBlank { null }
            }
        },
        onResult = { id, status, at -> gameDAO.markReportStatus(id, status.name, at) },
    )

    // --- game log ---
    @NativeCoroutines
    fun observeAll(): Flow<List<GameVO>> = gameDAO.observeAll()

    /** Gallery-photo count per game. */
    @NativeCoroutines
    fun observePhotoCounts(): Flow<List<GameEntityCount>> = photoDAO.observePhotoCounts()

    /** Saved-plan count per game. Mirrors [observePhotoCounts]. */
    @NativeCoroutines
    fun observePlanCounts(): Flow<List<GameEntityCount>> = planDAO.observePlanCounts()

    /** Every saved plan for [gameId]. */
    @NativeCoroutines
    fun observePlansForGame(gameId: Long): Flow<List<GamePlanRecordVO>> =
        planDAO.observeForGame(gameId)

    /** Lightweight summaries of the saved plans for [gameId]. */
    @NativeCoroutines
    fun observePlanSummaries(gameId: Long): Flow<List<GamePlanSummary>> =
        planDAO.observeSummariesForGame(gameId)

    /**
     * Is [summary]'s stored roster stale against the file at [currentFilePath]?
     * The current file's fingerprint is computed on the default dispatcher.
     */
    @NativeCoroutines
    suspend fun planStaleness(summary: GamePlanSummary, currentFilePath: String): GamePlanStaleness =
        withContext(Dispatchers.Default) {
            // The stored fingerprint and modification time are compared with a fingerprint freshly
            // computed from the current file.
            GamePlanStaleness.of(
                storedFingerprint = summary.rosterFingerprint,
                storedLastModified = summary.rosterLastModified,
                current = RosterFileFingerprint.compute(currentFilePath),
            )
        }

    /** The plan with [id] as a 0- or 1-element list; empty when there is none. */
    @NativeCoroutines
    suspend fun planOrEmpty(id: Long): List<GamePlanRecordVO> = listOfNotNull(plan(id))

    @NativeCoroutines
    suspend fun plan(id: Long): GamePlanRecordVO? = planDAO.findById(id)
    suspend fun deletePlan(id: Long) = planDAO.deleteById(id)

    /**
     * Insert or update a game, normalising the derived `played` / `outcome`.
     *
     * A game that isn't played is marked unfinished. If the save leaves it
     * concluded AND an identity provider is configured AND it carries a game
     * system AND it hasn't been reported yet (`reportStatus == NONE`), it is
     * handed to the reporting service; a `reportId` is minted first if the game
     * has none. With no identity configured the game is left unreported.
     */
    suspend fun save(game: GameVO): Long {
        // played always mirrors isPlayed, and an unplayed game is forced to UNFINISHED whatever
        // outcome it carried. For example, a not-played game saved with outcome WIN is stored as
        // UNFINISHED.
        val normalised = game.copy(
            played = game.isPlayed,
            outcome = if (game.isPlayed) game.outcome else GameOutcome.UNFINISHED.name,
        )
        // The local copy is what shouldQueue tests and what is later passed to report, so the null
        // check and the use refer to the same value.
        val identity = identity
        // Mint a reportId only when the game will actually be queued (identity
        // present + concluded + needs reporting) and doesn't already carry one.
        val shouldQueue = identity != null && normalised.isPlayed &&
            GameOutcome.fromDb(normalised.outcome) != GameOutcome.UNFINISHED &&
            GameReportStatus.fromDb(normalised.reportStatus) == GameReportStatus.NONE &&
            normalised.gameSystem != null
        // A reportId is minted only for a game about to be queued that has none, so re-saving an
        // already queued game never replaces its id.
        val toPersist = if (shouldQueue && normalised.reportId == null) {
            normalised.copy(reportId = Uuid.random().toString())
        } else normalised
        // An id of 0 marks a new row and takes the insert's generated id. Any other id updates in
        // place and returns that id unchanged.
        val id = if (toPersist.id == 0L) gameDAO.insert(toPersist) else {
            gameDAO.update(toPersist); toPersist.id
        }
        // Reporting happens only after the row is written, so the reload lookup finds the
        // persisted copy, including any newly minted reportId.
        if (shouldQueue) {
            // Hand off to the reporting service together with its lookups.
            reportingService.report(id, identity, reportLookups)
        }
        return id
    }

    /**
     * Launch-time sweep of the unreported backlog. Runs on the reporting
     * service's own scope and returns immediately: loads up to [sweepLimit]
     * played-but-unreported games and hands them to the service. Does nothing
     * when no identity provider is configured.
     */
    fun sweepUnreportedOnLaunch() {
        // Without an identity, no coroutine is launched and nothing is queried.
        val identity = identity ?: return
        reportingService.sweepScope.launch {
            // The backlog query runs inside the launched coroutine, so the caller never waits on
            // the database.
            reportingService.sweep(gameDAO.unreportedPlayedGames(sweepLimit), identity, reportLookups)
        }
    }

    /**
     * User-driven status transition. Routes through [save] so the report
     * enqueue still applies when the new status lands on PLAYED with a complete
     * result. Sets `playedAt` per status:
     *
     *  - [GameStatus.PLANNED] — keep the existing `playedAt`.
     *  - [GameStatus.PLAYING] — set `playedAt = now`.
     *  - [GameStatus.PLAYED] — preserve the original `playedAt` if set, else
     *    `now`.
     *
     * The stored outcome is kept, except when the new status is
     * [GameStatus.PLAYED] and the outcome is still `UNFINISHED`: then it is
     * derived via [GameOutcome.fromScores] when the scores allow it.
     */
    suspend fun updateStatus(gameId: Long, status: GameStatus, now: Long) {
        // An unknown gameId is a silent no-op.
        val existing = gameDAO.findById(gameId) ?: return
        val newPlayedAt = when (status) {
            GameStatus.PLANNED -> existing.playedAt
            GameStatus.PLAYING -> now
            // A game that already has a playedAt keeps it when it moves to PLAYED. Only a game
            // without one gets now.
            GameStatus.PLAYED -> existing.playedAt ?: now
        }
        val newOutcome = when (status) {
            // A concluded outcome is never overwritten. Derivation from scores runs only while the
            // outcome is still UNFINISHED.
            GameStatus.PLAYED -> if (GameOutcome.fromDb(existing.outcome) != GameOutcome.UNFINISHED) {
                existing.outcome
            } else {
                // When fromScores gives null, the existing outcome is kept, so the game remains
                // UNFINISHED.
                GameOutcome.fromScores(existing.myScore, existing.opponentScore)?.name ?: existing.outcome
            }
            GameStatus.PLANNED, GameStatus.PLAYING -> existing.outcome
        }
        // The update goes through save so normalisation and the queueing rule apply. A PLAYED game
        // whose outcome stays UNFINISHED is therefore not queued.
        save(
            existing.copy(
                status = status.name,
                playedAt = newPlayedAt,
                outcome = newOutcome,
            ),
        )
    }

    // --- one-shot lookups ---
    suspend fun findById(id: Long): GameVO? = gameDAO.findById(id)
    fun observeById(id: Long): Flow<GameVO?> = gameDAO.observeById(id)

    /**
     * Reactive single-game wrapper: the game as a 0- or 1-element list, empty
     * when the game has been deleted. Same query as [observeById].
     */
    @NativeCoroutines
    fun observeGame(id: Long): Flow<List<GameVO>> =
        gameDAO.observeById(id).map { listOfNotNull(it) }

    suspend fun delete(id: Long) {
        gameDAO.deleteById(id)
    }

    // --- gallery photos ---
    @NativeCoroutines
    fun observePhotos(gameId: Long): Flow<List<GamePhotoVO>> = photoDAO.observeForGame(gameId)

    /** Per-photo refs for [gameId], without the image data. */
    @NativeCoroutines
    fun observePhotoRefs(gameId: Long): Flow<List<GamePhotoRef>> = photoDAO.observeRefsForGame(gameId)

    /** One photo's bytes, or null when there are none. */
    @NativeCoroutines
    suspend fun photoBytes(photoId: Long): ByteArray? = photoDAO.photoBytes(photoId)

    /** [photoBytes] as a 0- or 1-element list. */
    @NativeCoroutines
    suspend fun photoBytesOrEmpty(photoId: Long): List<ByteArray> =
        photoBytes(photoId)?.let { listOf(it) } ?: emptyList()

    /**
     * Add a photo to a game. Returns null if the per-game cap is reached;
     * otherwise the new id.
     */
    suspend fun addPhoto(gameId: Long, imageData: ByteArray): Long? {
        // When the game is at or over the cap, null is returned and nothing is inserted.
        if (photoDAO.countForGame(gameId) >= GamePhotos.maxPhotosPerGame) return null
        return photoDAO.insert(GamePhotoVO(gameId = gameId, imageData = imageData))
    }

    suspend fun deletePhoto(photoId: Long) = photoDAO.deleteById(photoId)

    /** Replace a photo's tag set (encoded to the stored column). */
    suspend fun setPhotoTags(photoId: Long, tagIds: List<String>) =
        photoDAO.updateTags(photoId, GamePhotoTags.encode(tagIds))

    suspend fun photoCount(gameId: Long): Int = photoDAO.countForGame(gameId)
}
