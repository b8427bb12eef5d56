/*
 * Sends each analytics event to the server from a background coroutine, and if that post fails or
 * throws, stores the event in a local database queue that a later batch post drains. logEvent
 * builds the DTO, trySend posts it on its own, and enqueue inserts a row and trims the table to
 * maxQueueSize. flushPending reads up to that many rows, posts them as one batch, and deletes
 * exactly those rows only on a success status. toDTO turns a stored row back into the wire form
 * for that batch.
 */
package com.selvivia.forcescore.analytics

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.PendingAnalyticsEventVO
import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.shared.AnalyticsEventBatchDTO
import com.selvivia.shared.AnalyticsEventDTO
import io.ktor.client.HttpClient
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Posts analytics events to the server. Failures are caught and logged or ignored
 * so analytics can never crash the app.
 *
 * If the POST fails (no network, server down), the event is written to a small local
 * queue ([PendingAnalyticsEventVO], max [maxQueueSize] rows). Calls to [flushPending]
 * drain the queue.
 */
class AnalyticsService {
    private val httpClient = createHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializes flushPending runs on this instance, so two launches cannot read the same rows and
     * post them twice; logEvent and enqueue do not take it.
     */
    private val flushMutex = Mutex()

    fun logEvent(
        name: String,
        params: Map<String, String>? = null,
        deviceId: String?,
        platform: String,
        appVersion: String? = null,
        occurredAt: Long,
        environment: DeviceEnvironment? = null,
    ) {
        val dto = AnalyticsEventDTO(
            deviceId = deviceId,
            name = name,
            params = params,
            platform = platform,
            appVersion = appVersion,
            occurredAt = occurredAt,
            environment = environment?.apiValue,
        )

        // Each call launches on a new unscoped coroutine, so logEvent returns at once and nothing
        // awaits or cancels the send.
        CoroutineScope(Dispatchers.Default).launch {
            val ok = trySend(dto)

            // trySend turns both a non-success status and any thrown exception into false, so
            // either case leads to queuing.
            if (!ok) {
                enqueue(dto)
            }
        }
    }

    /** Attempts to post any locally-queued events. Safe to call at any time. */
    fun flushPending() {
        CoroutineScope(Dispatchers.Default).launch {
            flushMutex.withLock {
                try {
                    val dao = AppDatabaseHolder.database.pendingAnalyticsEventDAO()
                    // Caps the batch at maxQueueSize rows; any rows beyond that stay in the table
                    // for a later flush.
                    val rows = dao.oldest(maxQueueSize)

                    // Leaving the coroutine from inside withLock still releases the mutex, because
                    // withLock unlocks in a finally block.
                    if (rows.isEmpty()) return@launch

                    val dtos = rows.map { it.toDTO(json) }
                    val response = httpClient.preparePost("https://www.app.example/api/analytics/events/batch") {
                        contentType(ContentType.Application.Json)
                        setBody(AnalyticsEventBatchDTO(events = dtos))
                    }.execute()

                    if (response.status.isSuccess()) {
                        // Deletes by the ids read above, so events enqueued while the post was in
                        // flight are not removed. On a failure status, every row stays for the
                        // next call.
                        dao.deleteByIds(rows.map { it.id })
                    } else {
                        ForcesLog.d("[AnalyticsService] flushPending failed: ${response.status.value}")
                    }
                } catch (e: Exception) {
                    // Database, decode and network errors all land here, and the queued rows are
                    // left untouched.
                    ForcesLog.d("[AnalyticsService] flushPending error: ${e.message}")
                }
            }
        }
    }

    private suspend fun trySend(dto: AnalyticsEventDTO): Boolean {
        return try {
            httpClient.preparePost("https://www.app.example/api/analytics/events") {
                contentType(ContentType.Application.Json)
                setBody(dto)
            }.execute().status.isSuccess()
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun enqueue(dto: AnalyticsEventDTO) {
        try {
            val dao = AppDatabaseHolder.database.pendingAnalyticsEventDAO()
            dao.insert(
                PendingAnalyticsEventVO(
                    name = dto.name,
                    paramsJson = dto.params?.let { json.encodeToString(it) },
                    deviceId = dto.deviceId,
                    platform = dto.platform,
                    appVersion = dto.appVersion,
                    occurredAt = dto.occurredAt,
                    environment = dto.environment,
                    queuedAt = Clock.System.now().toEpochMilliseconds(),
                )
            )
            // Runs after every insert to hold the table at maxQueueSize rows; which rows are
            // dropped is decided by the DAO.
            dao.trimToMax(maxQueueSize)
        } catch (e: Exception) {
            // If the insert fails, the event is lost and only this log line remains.
            ForcesLog.d("[AnalyticsService] enqueue error: ${e.message}")
        }
    }

    companion object {
        /**
         * Serves as both the queue's row cap and the largest batch one flush sends.
         */
        const val maxQueueSize = 500
    }
}

/**
 * Converts a queued [PendingAnalyticsEventVO] into the wire DTO, decoding the
 * stored params JSON back into a string map.
 */
private fun PendingAnalyticsEventVO.toDTO(json: Json): AnalyticsEventDTO = AnalyticsEventDTO(
    deviceId = deviceId,
    name = name,
    params = paramsJson?.let { json.decodeFromString<Map<String, String>>(it) },
    platform = platform,
    appVersion = appVersion,
    occurredAt = occurredAt,
    environment = environment,
)
