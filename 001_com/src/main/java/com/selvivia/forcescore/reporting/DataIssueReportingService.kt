package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.helpers.EngineVersionHelper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Submits data-issue reports to the server. Two-step: POST the issue, then (if a file
 * was supplied) PUT it to the upload URL the server returns. [submit] reports failures
 * as a [DataIssueSubmitError] inside the returned [Result].
 *
 * [httpClient]/[baseUrl] are injectable.
 */
class DataIssueReportingService(
    private val httpClient: HttpClient = defaultHttpClient,
    private val baseUrl: String = "https://www.app-server.example",
) {

    /**
     * The whole transaction: POST the issue, then PUT the roster file if one was supplied.
     * A 429 short-circuits before any upload.
     */
    suspend fun submit(
        report: DataIssueReport,
        identity: ReportingIdentityProvider,
        platform: String,
    ): Result<DataIssueSubmitted> = withContext(Dispatchers.Default) {
        // A throwing identity provider counts as a missing value rather than failing the submit.
        val reporterId = runCatching { identity.reporterId() }.getOrNull()
        val deviceId = runCatching { identity.deviceId() }.getOrNull()
        // A blank token is treated as no token, so no empty Bearer header is sent.
        val authToken = runCatching { identity.authToken() }.getOrNull()?.takeIf { it.isNotBlank() }

        // No usable identity: fail without calling the server.
        if (reporterId.isNullOrBlank() || (deviceId.isNullOrBlank() && authToken == null)) {
            return@withContext Result.failure(DataIssueSubmitError.NoIdentity())
        }

        val payload = SubmitDataIssueDTO(
            reporterId = reporterId,
            deviceId = deviceId,
            category = report.category.raw,
            details = report.details.trim().take(DETAILS_MAX_LENGTH),
            context = report.context,
            app = DataIssueAppInfoDTO(
                version = AppCopy.appVersion,
                platform = platform,
                engineVersion = EngineVersionHelper.latestRelease().version,
            ),
            attachRoster = report.rosterBytes?.isNotEmpty() == true,
        )

        val created: DataIssueCreatedDTO = try {
            val response = httpClient.post("$baseUrl/api/data-issues") {
                contentType(ContentType.Application.Json)
                setBody(payload)
                authToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
            // Checked before the generic success test so a 429 maps to RateLimited rather than
            // Rejected.
            if (response.status == HttpStatusCode.TooManyRequests) {
                return@withContext Result.failure(DataIssueSubmitError.RateLimited())
            }
            if (!response.status.isSuccess()) {
                val status = response.status.value
                // The error body is capped at 200 characters, and failing to read it gives null
                // without hiding the status.
                val body = runCatching { response.bodyAsText().take(200) }.getOrNull()
                return@withContext Result.failure(DataIssueSubmitError.Rejected(status, body))
            }
            response.body<DataIssueCreatedDTO>()
        } catch (t: DataIssueSubmitError) {
            throw t
        } catch (t: Exception) {
            ForcesLog.d("[DataIssue] submit failed: ${t.message}")
            return@withContext Result.failure(DataIssueSubmitError.Network(t))
        }

        // The issue exists — now try the best-effort attachment upload.
        var uploaded = false
        val bytes = report.rosterBytes
        val uploadUrl = created.uploadUrl
        // Without an upload URL from the server the file is skipped, and the call still succeeds
        // with attachmentUploaded false.
        if (bytes != null && bytes.isNotEmpty() && uploadUrl != null) {
            uploaded = uploadAttachment(uploadUrl, bytes, report.rosterFilename)
        }
        // Success only means the issue was created; a failed upload shows up only in
        // attachmentUploaded.
        Result.success(DataIssueSubmitted(id = created.id, attachmentUploaded = uploaded))
    }

    /**
     * getOrThrow rethrows the DataIssueSubmitError held in the failed Result.
     */
    @Throws(DataIssueSubmitError::class, CancellationException::class)
    suspend fun submitOrThrow(
        report: DataIssueReport,
        identity: ReportingIdentityProvider,
        platform: String,
    ): DataIssueSubmitted = submit(report, identity, platform).getOrThrow()

    /**
     * Step 2: PUT the file to the upload URL, without auth headers. Best-effort:
     * returns false on any failure.
     */
    suspend fun uploadAttachment(uploadUrl: String, bytes: ByteArray, filename: String?): Boolean {
        return try {
            val response = httpClient.put(uploadUrl) {
                contentType(ContentType.Application.OctetStream)
                if (!filename.isNullOrBlank()) {
                    header(
                        HttpHeaders.ContentDisposition,
                        "attachment; filename=\"${filename.replace("\"", "")}\""
                    )
                }
                setBody(bytes)
            }
            if (!response.status.isSuccess()) {
                ForcesLog.d("[DataIssue] attachment upload failed: ${response.status.value}")
            }
            response.status.isSuccess()
        } catch (t: Exception) {
            ForcesLog.d("[DataIssue] attachment upload failed: ${t.message}")
            false
        }
    }

    /**
     * The device's own filed reports.
     *
     * Sends the bearer token when one is available and the `deviceId` when it is known;
     * with neither, returns an empty list without calling the server.
     */
    suspend fun listOwn(identity: ReportingIdentityProvider): List<DataIssueSummaryDTO> =
        withContext(Dispatchers.Default) {
            val deviceId = runCatching { identity.deviceId() }.getOrNull()
            val authToken = runCatching { identity.authToken() }.getOrNull()?.takeIf { it.isNotBlank() }
            if (deviceId.isNullOrBlank() && authToken == null) return@withContext emptyList()
            try {
                val response = httpClient.get("$baseUrl/api/data-issues") {
                    // The deviceId parameter is sent only when known; a token alone identifies the
                    // caller otherwise.
                    if (!deviceId.isNullOrBlank()) parameter("deviceId", deviceId)
                    authToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
                if (!response.status.isSuccess()) return@withContext emptyList()
                response.body<List<DataIssueSummaryDTO>>()
            } catch (t: Exception) {
                // History is best-effort; an offline/failed fetch just yields nothing.
                emptyList()
            }
        }

    companion object {
        const val DETAILS_MAX_LENGTH = 4000

        /**
         * Built on first use and shared by every instance that does not inject a client.
         */
        private val defaultHttpClient: HttpClient by lazy {
            createHttpClient()
        }
    }
}
