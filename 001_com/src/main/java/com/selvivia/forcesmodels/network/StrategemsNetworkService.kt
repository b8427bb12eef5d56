package com.selvivia.forcesmodels.network

import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Network service for downloading Warhammer 40,000 10th Edition strategem CSV files
 * from the Wahapedia dataset.
 */
class StrategemsNetworkService {
    
    companion object {
        // Wahapedia 10th Edition CSV URLs
        const val WAHAPEDIA_BASE_URL = "https://wahapedia.ru"
        const val FACTIONS_CSV_URL = "$WAHAPEDIA_BASE_URL/wh40k10ed/Factions.csv"
        const val STRATAGEMS_CSV_URL = "$WAHAPEDIA_BASE_URL/wh40k10ed/Stratagems.csv"
        const val DETACHMENTS_CSV_URL = "$WAHAPEDIA_BASE_URL/wh40k10ed/Detachment_abilities.csv"
        
        // Network timeouts
        const val REQUEST_TIMEOUT_MS = 30_000L // 30 seconds
        const val CONNECT_TIMEOUT_MS = 10_000L // 10 seconds to connect
    }
    
    /**
     * One client serves every call on this instance until close() releases it.
     */
    private val httpClient: HttpClient = createHttpClient()
    
    /**
     * Download the Factions CSV file.
     * 
     * @return The CSV content as a string
     * @throws NetworkException if the download fails
     */
    suspend fun downloadFactionsCsv(): String {
        // The name appears only in error messages.
        return downloadCsv(FACTIONS_CSV_URL, "Factions")
    }
    
    /**
     * Download the Stratagems CSV file.
     * 
     * @return The CSV content as a string
     * @throws NetworkException if the download fails
     */
    suspend fun downloadStratagemsCsv(): String {
        return downloadCsv(STRATAGEMS_CSV_URL, "Stratagems")
    }
    
    /**
     * Download the Detachment abilities CSV file.
     * 
     * @return The CSV content as a string
     * @throws NetworkException if the download fails
     */
    suspend fun downloadDetachmentsCsv(): String {
        return downloadCsv(DETACHMENTS_CSV_URL, "Detachments")
    }
    
    /**
     * Download all three CSV files concurrently.
     * 
     * @return Triple of (factions, stratagems, detachments) CSV content
     * @throws NetworkException if any download fails
     */
    suspend fun downloadAllData(): Triple<String, String, String> = coroutineScope {
        try {
            val factionsResult = async { downloadFactionsCsv() }
            val stratagemsResult = async { downloadStratagemsCsv() }
            val detachmentsResult = async { downloadDetachmentsCsv() }
            
            Triple(
                factionsResult.await(),
                stratagemsResult.await(),
                detachmentsResult.await()
            )
        } catch (e: Exception) {
            // Any child failure, even a NetworkException, is wrapped once more here, and
            // coroutineScope cancels the other two downloads when one of them fails.
            throw NetworkException("Failed to download stratagem data: ${e.message}", e)
        }
    }
    
    /**
     * Download a CSV file with progress reporting.
     * 
     * @param csvType The type of CSV to download
     * @return Flow emitting DownloadProgress updates
     */
    fun downloadWithProgress(csvType: CsvType): Flow<DownloadProgress> = channelFlow {
        // This when is exhaustive over CsvType, so adding a CsvType value needs a URL branch here.
        val url = when (csvType) {
            CsvType.FACTIONS -> FACTIONS_CSV_URL
            CsvType.STRATAGEMS -> STRATAGEMS_CSV_URL
            CsvType.DETACHMENTS -> DETACHMENTS_CSV_URL
        }
        
        try {
            // Starting is emitted before the request, so collectors see it even when connecting
            // fails.
            send(DownloadProgress.Starting)
            
            val response: HttpResponse = httpClient.get(url) {
                // Percent example: 512 of 2048 bytes gives 25; a missing or zero length gives -1.
                onDownload { bytesSentTotal, contentLength ->
                    val progress = if (contentLength != null && contentLength > 0) {
                        (bytesSentTotal.toFloat() / contentLength.toFloat() * 100).toInt()
                    } else {
                        -1 // Indeterminate progress
                    }
                    // The listener runs in ktor's body-reading coroutine, hence channelFlow and send.
                    send(DownloadProgress.InProgress(progress))
                }
            }
            
            if (response.status == HttpStatusCode.OK) {
                val content = response.bodyAsText()
                send(DownloadProgress.Completed(content))
            } else {
                send(DownloadProgress.Failed(NetworkException("Server returned ${response.status.value}: ${response.status.description}")))
            }
            
        } catch (e: Exception) {
            // Errors are emitted as Failed values, so collectors of this flow never receive an
            // exception for download errors.
            send(DownloadProgress.Failed(NetworkException("Download failed: ${e.message}", e)))
        }
    }
    
    /**
     * Generic method to download a CSV file from a URL.
     */
    private suspend fun downloadCsv(url: String, name: String): String {
        try {
            val response: HttpResponse = httpClient.get(url)

            // Only 200 counts as success; any other status, including other 2xx codes such as 204,
            // becomes a NetworkException.
            if (response.status == HttpStatusCode.OK) {
                return response.bodyAsText()
            } else {
                throw NetworkException("Failed to download $name CSV: Server returned ${response.status.value} ${response.status.description}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The non-200 NetworkException thrown above lands in this catch too, so it is rethrown
            // unchanged instead of being wrapped a second time.
            when (e) {
                is NetworkException -> throw e
                is HttpRequestTimeoutException -> throw NetworkException("Download timeout for $name CSV: ${e.message}", e)
                else -> {
                    // Include the exception type in the error message
                    val errorDetail = "${e::class.simpleName} - ${e.message}"
                    throw NetworkException("Failed to download $name CSV: $errorDetail", e)
                }
            }
        }
    }
    
    /**
     * Check if the network is available and Wahapedia is accessible.
     * 
     * @return true if network is available, false otherwise
     */
    suspend fun checkConnectivity(): Boolean {
        return try {
            // HEAD request to check connectivity
            val response = httpClient.head(FACTIONS_CSV_URL) {
                timeout {
                    requestTimeoutMillis = 5000 // Short timeout for connectivity check
                }
            }
            // Any 4xx still proves the host answered, so it counts as reachable; a 5xx or an
            // exception does not.
            response.status.value in 200..499 // Accept success and client error responses
        } catch (e: Exception) {
            // If HEAD fails, try a GET request to the base URL
            try {
                // This fallback also gets 5 s, so in the worst case about 10 s pass before false
                // is returned.
                val response = httpClient.get(WAHAPEDIA_BASE_URL) {
                    timeout {
                        requestTimeoutMillis = 5000
                    }
                }
                response.status.value in 200..499
            } catch (e2: Exception) {
                false
            }
        }
    }
    
    /**
     * Close and cleanup the HTTP client.
     */
    fun close() {
        httpClient.close()
    }
}
