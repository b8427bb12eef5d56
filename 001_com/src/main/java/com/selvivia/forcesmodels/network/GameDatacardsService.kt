package com.selvivia.forcesmodels.network

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.stratagems.GameDatacardsFactionFile
import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Downloads faction + mission-pack datacards from the game-datacards
 * GitHub datasources repository.
 *
 * Each edition lives at its own path: `{edition}/gdc/`
 * e.g. `11th/gdc/`
 */
class GameDatacardsService {

    companion object {
        const val DEFAULT_EDITION = "11th"

        /**
         * fileName and edition are appended as given, without URL encoding. For example,
         * layoutImageUrl("a.png") gives RAW_BASE + "/11th/gdc/layouts/a.png".
         */
        private const val RAW_BASE =
            "https://raw.githubusercontent.com/game-datacards/datasources/main"
        private const val CONTENTS_API =
            "https://api.github.com/repos/game-datacards/datasources/contents"

        private val EXCLUDED_FILES = setOf("faqs.json")

        const val DEFAULT_MISSION_PACK_FILE = "chapter_approved_2026_2027.json"

        /**
         * Resolve a layout image file name to a full raw.githubusercontent.com URL
         * under `{edition}/gdc/layouts/`.
         *
         * @param fileName The layout image file name.
         * @param edition  The 40k edition booklet to source the image from.
         */
        fun layoutImageUrl(fileName: String, edition: String = DEFAULT_EDITION): String =
            "$RAW_BASE/$edition/gdc/layouts/$fileName"
    }

    private val httpClient: HttpClient = createHttpClient()
    private val json = Json {
        // The contents API sends many more fields per entry than GitHubContentEntry declares.
        // Without ignoreUnknownKeys, decoding would fail on them.
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Defaults let an entry without a name or type still decode. Its empty type then fails the
     * "file" filter.
     */
    @Serializable
    private data class GitHubContentEntry(
        val name: String = "",
        val type: String = "",
        @SerialName("download_url") val downloadUrl: String? = null
    )

    /**
     * Lists all faction data files available for the given edition.
     *
     * @param edition 40k booklet edition folder, e.g. "11th".
     */
    suspend fun listFactionFiles(edition: String = DEFAULT_EDITION): List<String> {
        val url = "$CONTENTS_API/$edition/gdc"
        val response = httpClient.get(url)
        /**
         * Only 200 is accepted. Any other status, even another 2xx, throws.
         */
        if (response.status != HttpStatusCode.OK) {
            throw NetworkException(
                "Failed to list game-datacards faction files: ${response.status.value} ${response.status.description}"
            )
        }

        val body = response.bodyAsText()
        val entries = json.decodeFromString(ListSerializer(GitHubContentEntry.serializer()), body)
        /**
         * Subfolders such as missions and layouts come back with type "dir" and are dropped here.
         * Only top-level .json files other than faqs.json are treated as factions.
         */
        return entries
            .filter { it.type == "file" && it.name.endsWith(".json") && it.name !in EXCLUDED_FILES }
            .map { it.name }
    }

    /**
     * Downloads and parses a single faction file from the complete booklet.
     *
     * @param edition  40k booklet edition folder.
     * @param fileName The faction file name (e.g. "adeptus_custodes.json").
     */
    internal suspend fun fetchFaction(edition: String, fileName: String): GameDatacardsFactionFile {
        val url = "$RAW_BASE/$edition/gdc/$fileName"
        val response = httpClient.get(url)
        if (response.status != HttpStatusCode.OK) {
            throw NetworkException(
                "Failed to download $fileName: ${response.status.value} ${response.status.description}"
            )
        }
        // Parse errors surface as serialization exceptions, not NetworkException.
        return json.decodeFromString<GameDatacardsFactionFile>(response.bodyAsText())
    }

    /**
     * Downloads the raw mission pack JSON from the game-datacards repository.
     *
     * @param edition  40k booklet edition folder. Defaults to "11th".
     * @param fileName The mission pack file name (e.g. "chapter_approved_2026_2027.json").
     * @return The raw JSON text of the mission pack file.
     */
    suspend fun fetchMissionPackJson(
        edition: String = DEFAULT_EDITION,
        fileName: String = DEFAULT_MISSION_PACK_FILE
    ): String {
        val url = "$RAW_BASE/$edition/gdc/missions/$fileName"
        val response = httpClient.get(url)
        if (response.status != HttpStatusCode.OK) {
            throw NetworkException(
                "Failed to download mission pack $fileName: ${response.status.value} ${response.status.description}"
            )
        }
        // The body is returned unparsed, so validating it is left to the caller.
        return response.bodyAsText()
    }

    /**
     * Fetches the AoS battlepacks index.
     *
     * @return The raw JSON text of `aos/gdc/battlepacks/index.json`.
     */
    suspend fun fetchAosBattlepackIndex(): String {
        val url = "$RAW_BASE/aos/gdc/battlepacks/index.json"
        val response = httpClient.get(url)
        if (response.status != HttpStatusCode.OK) {
            throw NetworkException(
                "Failed to download AoS battlepack index: ${response.status.value} ${response.status.description}"
            )
        }
        return response.bodyAsText()
    }

    /**
     * Fetches a single AoS battlepack file by its file name.
     *
     * @param fileName The battlepack file name.
     * @return The raw JSON text of the battlepack file.
     */
    suspend fun fetchAosBattlepack(fileName: String): String {
        val url = "$RAW_BASE/aos/gdc/battlepacks/$fileName"
        val response = httpClient.get(url)
        if (response.status != HttpStatusCode.OK) {
            throw NetworkException(
                "Failed to download AoS battlepack $fileName: ${response.status.value} ${response.status.description}"
            )
        }
        return response.bodyAsText()
    }

    /**
     * Fetches the shared layouts.json from the complete booklet.
     *
     * @param edition 40k booklet edition folder.
     * @return The raw JSON text of layouts.json.
     */
    suspend fun fetchLayoutsJson(edition: String = DEFAULT_EDITION): String {
        val url = "$RAW_BASE/$edition/gdc/layouts/layouts.json"
        val response = httpClient.get(url)
        if (response.status != HttpStatusCode.OK) {
            throw NetworkException(
                "Failed to download layouts.json: ${response.status.value} ${response.status.description}"
            )
        }
        return response.bodyAsText()
    }

    /**
     * Downloads all 11th edition faction files in parallel.
     * Files that fail to download or parse are skipped.
     */
    internal suspend fun fetchAll11e(): List<GameDatacardsFactionFile> = coroutineScope {
        // Fixed to "11th" and does not follow DEFAULT_EDITION, so changing the default leaves this
        // method unchanged.
        val edition = "11th"
        val fileNames = try {
            listFactionFiles(edition)
        } catch (e: Exception) {
            // Any listing failure, including a non-200 status or bad JSON, is rethrown as
            // NetworkException with the cause attached.
            throw NetworkException("Failed to list 11e faction files: ${e.message}", e)
        }
        // An empty listing is treated as an error, unlike individual file failures, which are only
        // skipped.
        if (fileNames.isEmpty()) {
            throw NetworkException("No 11e faction files found in game-datacards datasource")
        }

        // Each fetch catches its own exception and yields null, so one bad file never cancels the
        // other downloads. The result can be empty if every file fails.
        fileNames.map { fileName ->
            async {
                try {
                    fetchFaction(edition, fileName)
                } catch (e: Exception) {
                    // Log the failure and skip this file
                    ForcesLog.d("[GameDatacardsService] Skipping $fileName: ${e.message}")
                    null
                }
            }
        }.awaitAll().filterNotNull()
    }

    /**
     * This closes the shared client, so no fetch method on this instance should be called
     * afterwards.
     */
    fun close() {
        httpClient.close()
    }
}
