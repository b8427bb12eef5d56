/*
 * Keeps a local folder of roster JSON files in step with a remote roster service over bearer-token
 * HTTP, and records metadata for each file in a metadata store keyed by absolute path. list
 * fetches the server summaries, deletes local copies whose ids the server no longer returns, then
 * joins each summary with its file and metadata row to flag failed pushes and stale copies.
 * Downloads, elevations and pushes all name files by server id inside the synced directory, and
 * that naming is how later calls find a file again. Each network call opens its own client and
 * closes it in finally.
 */
package com.selvivia.forcescore.rosters

import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcesmodels.RosterMetaDerivation
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.File
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The token and the directory are supplied as functions and read on every call, so signing in or
 * out and directory changes take effect without rebuilding the repository.
 */
class SharedSyncedRosterRepository(
    private val settingsRepository: SettingsRepository,
    private val rosterMetaRepository: RosterMetaRepository,
    private val tokenProvider: () -> String?,
    private val syncedDirectoryProvider: () -> File,
    private val localServerBaseUrl: String,
) {
    /**
     * Throws SyncedRosterException when there is no token or the listing fails. Reconciliation
     * runs before mapping, so orphaned files are already gone when localFile is checked. A summary
     * with no local file gets false for both flags, and its metadata is never looked up.
     */
    suspend fun list(): List<SyncedRoster> {
        val remote = fetchSummaries()
        reconcileLocalCopies(remote.mapTo(HashSet()) { it.id })
        return remote.map { dto ->
            val localFile = localFile(dto.id)
            val localMeta = localFile?.let { rosterMetaRepository.findBySyncedRosterId(dto.id) }
            SyncedRoster(
                summary = dto,
                localFile = localFile,
                isOutOfSync = localMeta?.syncPushFailed ?: false,
                isStale = localFile != null && isNewer(dto.updatedAt, localMeta?.syncedUpdatedAt),
            )
        }
    }

    // Removes downloaded copies whose roster no longer exists on the server.
    internal suspend fun reconcileLocalCopies(serverRosterIds: Set<String>) {
        // Only regular .json files are considered, and other files are left alone. If listFiles
        // returns null, nothing is deleted. For example, with server ids {a, b} and files a.json
        // and c.json, only c.json and its metadata row are removed.
        val files = syncedDirectory().listFiles { file ->
            file.isFile && file.extension == "json"
        }?.toList() ?: return
        files
            .filterNot { file -> file.nameWithoutExtension in serverRosterIds }
            .forEach { orphan ->
                rosterMetaRepository.deleteAt(orphan.absolutePath)
                // The metadata row is removed by absolute path, the same key that download and
                // recordElevatedRoster write under.
                orphan.delete()
            }
    }

    suspend fun syncedRosterForFile(file: File): SyncedRoster? {
        // A file counts as a synced copy only if its parent directory carries this exact name, and
        // its name without extension is taken as the server id.
        if (file.parentFile?.name != SYNCED_DIRECTORY_NAME) return null
        val id = file.nameWithoutExtension
        // Each call does a full list, which means a network request plus reconciliation. Any
        // failure, including being signed out, yields null rather than an exception.
        return runCatching { list().firstOrNull { it.summary.id == id } }.getOrNull()
    }

    /**
     * Both timestamps are parsed as instants rather than compared as strings. A missing or
     * unparsable value counts as not newer, so a copy is never flagged stale on bad data. Equal
     * instants also give false.
     */
    private fun isNewer(remoteUpdatedAt: String?, localSyncedUpdatedAt: String?): Boolean {
        if (remoteUpdatedAt == null || localSyncedUpdatedAt == null) return false
        return runCatching {
            Instant.parse(remoteUpdatedAt) > Instant.parse(localSyncedUpdatedAt)
        }.getOrDefault(false)
    }

    /**
     * Returns null when no copy exists. Through syncedDirectory it also creates the folder as a
     * side effect.
     */
    private fun localFile(rosterId: String): File? =
        File(syncedDirectory(), "$rosterId.json").takeIf { it.exists() }

    /**
     * Overwrites any existing copy with the server content. A new metadata row prefers values
     * derived from the content and falls back to the summary.
     */
    suspend fun download(summary: SyncedRosterSummaryDTO): File {
        val content = fetchContent(summary.id)
        val file = File(syncedDirectory(), "${summary.id}.json")
        file.writeText(content)
        val filePath = file.absolutePath
        val derived = RosterMetaDerivation.derive(content, true)
        val existing = rosterMetaRepository.findByPath(filePath)
        if (existing == null) {
            rosterMetaRepository.upsert(
                RosterMetaVO(
                    filePath = filePath,
                    gameSystemName = summary.gameSystemName,
                    catalogueNames = derived?.catalogueNames.orEmpty(),
                    cost = derived?.cost,
                    notes = derived?.notes ?: summary.notes,
                    syncedRosterId = summary.id,
                    syncedUpdatedAt = summary.updatedAt,
                    name = derived?.rosterName ?: summary.name,
                )
            )
        } else {
            // For an existing row only the server id, the server timestamp and the name are
            // refreshed. Cost, notes and catalogue names keep their earlier values.
            rosterMetaRepository.updateSyncedRosterId(filePath, summary.id)
            rosterMetaRepository.updateSyncedUpdatedAt(filePath, summary.updatedAt)
            rosterMetaRepository.updateName(filePath, derived?.rosterName ?: summary.name)
        }
        return file
    }

    suspend fun pushUpdate(rosterId: String, content: String): SyncedRosterSummaryDTO {
        val token = requireToken()
        val client = createHttpClient()
        try {
            // A derivation failure is swallowed here, so the push still goes out with null
            // catalogue names instead of aborting.
            val catalogNames = runCatching {
                RosterMetaDerivation.derive(content, true)?.catalogueNames
            }.getOrNull()
            val resp = client.put("${baseUrl()}/api/rosters/$rosterId/content") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(
                    UpdateRosterContentRequestDTO(
                        content = content,
                        catalogueNames = catalogNames,
                    )
                )
            }
            // Any non-2xx status throws. On success the body is decoded as the updated summary,
            // whose updatedAt the caller stores.
            if (!resp.status.isSuccess()) throw SyncedRosterException("Roster push failed: ${resp.status.value}")
            return resp.body()
        } finally {
            client.close()
        }
    }

    /**
     * Creates a new roster on the server from local content and returns its summary. The catalogue
     * names are derived the same tolerant way as in pushUpdate.
     */
    suspend fun elevate(name: String, gameSystemName: String, content: String): SyncedRosterSummaryDTO {
        val token = requireToken()
        val client = createHttpClient()
        try {
            val catalogNames = runCatching {
                RosterMetaDerivation.derive(content, true)?.catalogueNames
            }.getOrNull()
            val resp = client.post("${baseUrl()}/api/rosters") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(
                    CreateRosterRequestDTO(
                        name = name,
                        gameSystemName = gameSystemName,
                        content = content,
                        catalogueNames = catalogNames,
                    )
                )
            }
            // Both of these statuses are non-success, so they must be matched before the generic
            // check. Otherwise callers could not tell a full quota or a signed-out state from any
            // other failure.
            when (resp.status) {
                HttpStatusCode.Conflict -> throw SyncedRosterQuotaException("Roster storage limit reached")
                HttpStatusCode.Unauthorized -> throw SyncedRosterException("Not signed in")
                else -> {}
            }
            if (!resp.status.isSuccess()) throw SyncedRosterException("Roster create failed: ${resp.status.value}")
            return resp.body()
        } finally {
            client.close()
        }
    }

    internal suspend fun elevateLocalRoster(
        sourceFile: File,
        name: String,
        gameSystemName: String,
        jsonContent: String,
        localCopyPolicy: ElevationLocalCopyPolicy,
    ): SyncedRoster {
        // The server create runs first. If it throws, nothing is written locally and the source
        // file is untouched.
        val summary = elevate(name, gameSystemName, jsonContent)
        return recordElevatedRoster(sourceFile, summary, jsonContent, localCopyPolicy)
    }

    internal suspend fun recordElevatedRoster(
        sourceFile: File,
        summary: SyncedRosterSummaryDTO,
        jsonContent: String,
        localCopyPolicy: ElevationLocalCopyPolicy,
    ): SyncedRoster {
        // The copy is written under the new server id, so list and localFile find it from then on.
        val syncedFile = File(syncedDirectory(), "${summary.id}.json").also { it.writeText(jsonContent) }

        val sourcePath = sourceFile.absolutePath
        val existing = rosterMetaRepository.findByPath(sourcePath)
        // The source file's row is read before any deletion, and its user-facing fields carry over
        // to the new path. lastOpened falls back to the current time in epoch milliseconds.
        rosterMetaRepository.upsert(
            RosterMetaVO(
                filePath = syncedFile.absolutePath,
                gameSystemName = existing?.gameSystemName ?: summary.gameSystemName,
                catalogueNames = existing?.catalogueNames ?: "",
                lastOpened = existing?.lastOpened
                    ?: Clock.System.now().toEpochMilliseconds(),
                cost = existing?.cost,
                notes = existing?.notes,
                syncedRosterId = summary.id,
                syncedUpdatedAt = summary.updatedAt,
                name = existing?.name ?: summary.name,
            )
        )

        // The policy decides per source file. On DELETE both the file and its metadata row go, and
        // their values have already been copied above.
        when (localCopyPolicy.resolve(sourceFile)) {
            LocalCopyDisposition.KEEP -> Unit
            LocalCopyDisposition.DELETE -> {
                sourceFile.delete()
                rosterMetaRepository.deleteAt(sourcePath)
            }
        }

        return SyncedRoster(summary = summary, localFile = syncedFile)
    }

    /**
     * Never throws. A missing token, a non-2xx status, or a network or decoding error all return
     * null.
     */
    suspend fun fetchBenefits(): SyncedAccountBenefitsDTO? {
        val token = tokenProvider() ?: return null
        val client = createHttpClient()
        return try {
            val response = client.get("${baseUrl()}/api/auth/me") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (!response.status.isSuccess()) return null
            response.body<ProfileEnvelopeDTO>().benefits
        } catch (_: Exception) {
            null
        } finally {
            client.close()
        }
    }

    suspend fun hasStorageCapacity(): Boolean {
        // Unknown benefits are treated as free space. For example, 5 used of a limit of 5 gives
        // false, and 4 of 5 gives true.
        val benefits = fetchBenefits() ?: return true
        return benefits.rosterStorageUsed < benefits.rosterStorageLimit
    }

    suspend fun publish(rosterId: String): String {
        val token = requireToken()
        val client = createHttpClient()
        try {
            val resp = client.post("${baseUrl()}/api/rosters/$rosterId/share") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (!resp.status.isSuccess()) throw SyncedRosterException("Roster publish failed: ${resp.status.value}")
            // Returns only the share token. publicUrl turns it into a link.
            return resp.body<ShareRosterResponseDTO>().shareToken
        } finally {
            client.close()
        }
    }

    suspend fun fetchRosterContent(rosterId: String): String = fetchContent(rosterId)

    suspend fun deleteRoster(rosterId: String) {
        val token = requireToken()
        val client = createHttpClient()
        try {
            // The local copy is removed only after the server confirms the deletion. Any exception
            // leaves the file and its metadata in place.
            val resp = client.delete("${baseUrl()}/api/rosters/$rosterId") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            when (resp.status) {
                HttpStatusCode.Unauthorized -> throw SyncedRosterException("Not signed in")
                else -> if (!resp.status.isSuccess()) {
                    throw SyncedRosterException("Roster delete failed: ${resp.status.value}")
                }
            }
        } finally {
            client.close()
        }
        // With no downloaded copy there is nothing local to clean up.
        val file = localFile(rosterId) ?: return
        rosterMetaRepository.deleteAt(file.absolutePath)
        file.delete()
    }

    suspend fun unpublish(rosterId: String) {
        val token = requireToken()
        val client = createHttpClient()
        try {
            val resp = client.delete("${baseUrl()}/api/rosters/$rosterId/share") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (!resp.status.isSuccess()) throw SyncedRosterException("Roster unpublish failed: ${resp.status.value}")
        } finally {
            client.close()
        }
    }

    /**
     * Built from the current base URL, so the link changes when the local-server setting is
     * toggled.
     */
    fun publicUrl(shareToken: String): String = "${baseUrl()}/r/$shareToken"

    suspend fun pushToSyncedAccountIfNeeded(savedFile: File) {
        val filePath = savedFile.absolutePath
        // Files without metadata or without a server id are skipped silently. Only synced copies
        // are pushed.
        val meta = rosterMetaRepository.findByPath(filePath) ?: return
        val serverId = meta.syncedRosterId ?: return
        try {
            val updated = pushUpdate(serverId, savedFile.readText())
            // Clearing the flag and storing the server timestamp keeps list from reporting this
            // copy as out of sync or stale.
            rosterMetaRepository.updateSyncPushFailed(filePath, false)
            rosterMetaRepository.updateSyncedUpdatedAt(filePath, updated.updatedAt)
        } catch (e: Exception) {
            // The failure flag is what list reports as isOutOfSync. The exception is rethrown so
            // the caller still sees the error.
            rosterMetaRepository.updateSyncPushFailed(filePath, true)
            throw e
        }
    }

    suspend fun clearDownloads() {
        // Deletes every entry in the directory, not just .json files. Metadata for synced rosters
        // is cleared even when listing the directory returns null.
        syncedDirectory().listFiles()?.forEach { it.delete() }
        rosterMetaRepository.deleteAllSynced()
    }

    private suspend fun fetchSummaries(): List<SyncedRosterSummaryDTO> {
        val token = requireToken()
        val client = createHttpClient()
        try {
            val resp = client.get("${baseUrl()}/api/rosters") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // Unauthorized gets its own message, while other non-2xx statuses report their code.
            when (resp.status) {
                HttpStatusCode.Unauthorized -> throw SyncedRosterException("Not signed in")
                else -> if (!resp.status.isSuccess()) {
                    throw SyncedRosterException("Roster list failed: ${resp.status.value}")
                }
            }
            return resp.body()
        } finally {
            client.close()
        }
    }

    private suspend fun fetchContent(id: String): String {
        val token = requireToken()
        val client = createHttpClient()
        try {
            val resp = client.get("${baseUrl()}/api/rosters/$id/content") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            if (!resp.status.isSuccess()) throw SyncedRosterException("Roster download failed: ${resp.status.value}")
            // The raw body text is returned, and download writes it to disk unchanged.
            return resp.bodyAsText()
        } finally {
            client.close()
        }
    }

    private fun requireToken(): String =
        tokenProvider() ?: throw SyncedRosterException("Not signed in")

    /**
     * mkdirs runs on every access, and its result is not checked.
     */
    private fun syncedDirectory(): File =
        syncedDirectoryProvider().also { it.mkdirs() }

    /**
     * Reads the setting on each call. When it is off, a fixed default host is used.
     */
    private fun baseUrl(): String =
        if (settingsRepository.useLocalServer.value) localServerBaseUrl
        else "https://www.rosterhub.example"

    companion object {
        /**
         * This must match the name of the directory that syncedDirectoryProvider returns, or
         * syncedRosterForFile will never recognise a synced copy.
         */
        const val SYNCED_DIRECTORY_NAME = "synced"
    }
}
