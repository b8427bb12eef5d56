/*
 * Schedules and sends game reports over HTTP, one game at a time, and records the outcome through
 * caller-supplied callbacks. report starts a job that waits settleMillis and then calls
 * sendWithRetry, and keeps that job in a mutex-guarded map keyed by gameId. sweep walks a list in
 * order and makes one attempt per game. Every attempt goes through attemptSend, which rechecks the
 * gates and reloads the game before building the payload with GameReportFactory. It then posts the
 * payload and maps the HTTP status to DONE or RETRY.
 */
package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GameReportStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.games.isPlayed
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.ReportingConsent
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fire-and-forget reporting engine that POSTs a [ReportGameDTO] to the reporting
 * backend, gated on consent and a remote flag.
 *
 * Lifecycle:
 *  - call [report] to schedule a settle-then-send for one game.
 *  - call [sweep] with games that haven't been reported.
 *
 * Concurrency:
 *  - One in-flight settle-then-send per gameId; re-calling [report] cancels the prior task.
 *  - Sweep runs strictly sequentially with a configurable spacing (default 3.5s).
 */
open class GameReportingService(
    private val httpClient: HttpClient = defaultHttpClient,
    private val scope: CoroutineScope = defaultScope,
    /** Wait this long after [report] is called before sending. */
    internal val settleMillis: Long = 60_000L,
    private val retryDelaysMillis: List<Long> = listOf(30_000L, 120_000L, 600_000L),
    internal val sweepSpacingMillis: Long = 3_500L,
    /** Late-bound check of [ReportingConsent]; overridable. */
    internal val consentGranted: () -> Boolean = { ReportingConsent.isGranted() },
    /** Late-bound check of the remote flag; overridable. */
    internal val flagEnabled: () -> Boolean = { RemoteFeatureFlags.isEnabled("games.reporting") },
) {
    // Holds the active settle-then-send job per gameId, read and written only while holding
    // pendingLock; a job removes its own entry once sending finishes.
    private val pending = mutableMapOf<Long, Job>()
    private val pendingLock = Mutex()

    // These single-method interfaces let callers pass lambdas for data access, so the service
    // never touches storage itself.
    fun interface Reload { suspend fun reload(gameId: Long): GameVO? }
    fun interface ScoreTracked { suspend fun isTracked(gameId: Long): Boolean }
    fun interface ArmyName { suspend fun armyName(game: GameVO): String? }
    fun interface OnResult { suspend fun record(gameId: Long, status: GameReportStatus, reportedAt: Long?) }

    data class Lookups(
        val reload: Reload,
        val scoreTracked: ScoreTracked,
        val armyName: ArmyName,
        val onResult: OnResult,
    )

    /**
     * Schedule a report for one game. Cancels any prior pending dispatch for the
     * same gameId.
     */
    open fun report(
        gameId: Long,
        identity: ReportingIdentityProvider,
        lookups: Lookups,
    ) {
        scope.launch {
            // Starting lazily means the job is stored in pending before it can run; with
            // settleMillis of 0, an eager job could reach its own removal first, and the insertion
            // would then leave a stale entry.
            val newJob = launch(start = CoroutineStart.LAZY) {
                delay(settleMillis)
                sendWithRetry(gameId, identity, lookups)
                pendingLock.withLock { pending.remove(gameId) }
            }
            pendingLock.withLock {
                // Cancelling an older job that is still in its settle delay stops it before
                // anything is sent.
                pending.remove(gameId)?.cancel()
                pending[gameId] = newJob
            }
            newJob.start()
        }
    }

    /**
     * Launch a sequential drain of [games]. Spaces consecutive sends by
     * [sweepSpacingMillis]. Swallows per-game errors so the sweep keeps moving.
     * Stops as soon as consent or the remote flag is off.
     */
    open fun sweep(
        games: List<GameVO>,
        identity: ReportingIdentityProvider,
        lookups: Lookups,
    ) {
        // An empty list launches no coroutine at all.
        if (games.isEmpty()) return
        scope.launch {
            for ((idx, g) in games.withIndex()) {
                // Waits only between games, so three games with 3500 ms spacing wait twice, 7000
                // ms in total.
                if (idx > 0) delay(sweepSpacingMillis)
                // One closed gate ends the whole sweep rather than skipping a single game.
                if (!consentGranted() || !flagEnabled()) return@launch
                // A sweep makes one attempt per game; a RETRY result just moves on to the next
                // game.
                sendWithRetry(g.id, identity, lookups, allowRetry = false)
            }
        }
    }

    /** Scope used to launch the sweep. */
    val sweepScope: CoroutineScope get() = scope

    private suspend fun sendWithRetry(
        gameId: Long,
        identity: ReportingIdentityProvider,
        lookups: Lookups,
        allowRetry: Boolean = true,
    ) {
        val delays = if (allowRetry) retryDelaysMillis else emptyList()
        // Runs delays.size + 1 attempts; with the default list that is four, waiting 30 s, 120 s
        // and 600 s before attempts two to four.
        for (attempt in 0..delays.size) {
            if (attempt > 0) delay(delays[attempt - 1])
            when (attemptSend(gameId, identity, lookups)) {
                Attempt.DONE -> return
                Attempt.RETRY -> continue
            }
        }
        // Reached only when every attempt returned RETRY; onResult is never called, so the stored
        // status is left unchanged.
        ForcesLog.d("[GameReporting] giving up on game $gameId after ${delays.size} retries; left NONE")
    }

    private enum class Attempt { DONE, RETRY }

    private suspend fun attemptSend(
        gameId: Long,
        identity: ReportingIdentityProvider,
        lookups: Lookups,
    ): Attempt {
        // Re-check gates; consent or the flag can change before sending.
        if (!consentGranted()) return Attempt.DONE
        if (!flagEnabled()) return Attempt.DONE

        // A game that no longer exists ends the attempt without recording anything.
        val game = lookups.reload.reload(gameId) ?: return Attempt.DONE
        // Only played, finished games with a reportId whose status is still NONE go on, so games
        // already marked SENT or FAILED are never posted again.
        if (!game.isPlayed ||
            GameOutcome.fromDb(game.outcome) == GameOutcome.UNFINISHED ||
            GameReportStatus.fromDb(game.reportStatus) != GameReportStatus.NONE ||
            game.reportId == null
        ) {
            return Attempt.DONE
        }

        // A reporterId is required, and a throw is treated like null; the device id and token
        // below are optional.
        val reporterId = try { identity.reporterId() } catch (e: Exception) { null } ?: return Attempt.DONE
        val deviceId = try { identity.deviceId() } catch (e: Exception) { null }
        val token = try { identity.authToken() } catch (e: Exception) { null }

        // Lookup failures fall back to untracked and no army name instead of stopping the report.
        val tracked = try { lookups.scoreTracked.isTracked(gameId) } catch (e: Exception) { false }
        val army = try { lookups.armyName.armyName(game) } catch (e: Exception) { null }

        // A null payload from the factory ends the attempt without recording a status.
        val payload = GameReportFactory.makeReport(
            game = game,
            reporterId = reporterId,
            deviceId = deviceId,
            scoreTracked = tracked,
            armyName = army,
        ) ?: return Attempt.DONE

        return try {
            val response = httpClient.post(ENDPOINT) {
                contentType(ContentType.Application.Json)
                setBody(payload)
                // The Authorization header is added only for a non-blank token.
                if (!token.isNullOrBlank()) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            when {
                response.status.isSuccess() -> {
                    // Success stores SENT together with the current time in epoch milliseconds.
                    lookups.onResult.record(gameId, GameReportStatus.SENT, Clock.System.now().toEpochMilliseconds())
                    Attempt.DONE
                }
                // This is checked before the general 4xx range, so a 429 is not marked FAILED; no
                // retry happens here, and since the status stays NONE, a later report or sweep can
                // still send it.
                response.status == HttpStatusCode.TooManyRequests -> {
                    // Leave the status as NONE.
                    ForcesLog.d("[GameReporting] rate limited for game $gameId")
                    Attempt.DONE
                }
                // Any other client error, such as 400, is recorded as FAILED, which excludes the
                // game from later attempts.
                response.status.value in 400..499 -> {
                    ForcesLog.d("[GameReporting] rejected ${response.status.value} for game $gameId")
                    // Mark failed.
                    lookups.onResult.record(gameId, GameReportStatus.FAILED, null)
                    Attempt.DONE
                }
                else -> {
                    // 5xx and any other non-success code not handled above lead to a retry.
                    ForcesLog.d("[GameReporting] server error ${response.status.value} for game $gameId")
                    Attempt.RETRY
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while posting, such as network errors, are retried like server
            // errors.
            ForcesLog.d("[GameReporting] send failed for game $gameId: ${e.message}")
            Attempt.RETRY
        }
    }

    companion object {
        private const val ENDPOINT = "https://reporting-api.example/api/reporting/game"

        /**
         * Lazy, so the shared client is created only when a caller relies on the default.
         */
        private val defaultHttpClient: HttpClient by lazy { createHttpClient() }
        /**
         * A SupervisorJob keeps one failing report coroutine from cancelling the scope and every
         * other pending report.
         */
        private val defaultScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    }
}
