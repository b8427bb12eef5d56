package com.selvivia.forcescore.compose.components

import androidx.compose.ui.graphics.ImageBitmap
import com.selvivia.forcescore.compose.thumbnails.toImageBitmap
import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Single-entry-per-URL, process-wide bitmap cache. Deduplicating by URL means one fetch and
 * one entry per unique image no matter how many callers reference it.
 *
 * Fetch and decode failures are returned as null so the caller can fall back to its default.
 * Once more than [MAX_ENTRIES] images are held, the oldest inserted entry is evicted.
 */
internal object RemoteImageCache {
    private const val MAX_ENTRIES = 64
    private val client: HttpClient by lazy { createHttpClient() }
    private val images = LinkedHashMap<String, ImageBitmap>()

    fun cached(url: String?): ImageBitmap? = url?.let { images[it] }

    suspend fun load(url: String): ImageBitmap? {
        images[url]?.let { return it }
        val bitmap = runCatching {
            val bytes: ByteArray = HttpStatement(
                HttpRequestBuilder().apply {
                    url(url)
                    method = HttpMethod.Get
                },
                client,
            ).execute().body()
            // Decoding runs on Dispatchers.Default so it stays off the caller's thread.
            withContext(Dispatchers.Default) { bytes.toImageBitmap() }
        }.getOrNull() ?: return null
        images[url] = bitmap
        if (images.size > MAX_ENTRIES) {
            // LinkedHashMap iterates in insertion order, so the first key is the oldest insert;
            // reads never reorder it, making eviction FIFO rather than LRU.
            images.remove(images.keys.first())
        }
        return bitmap
    }
}
