/*
 * Fetches an image URL and returns it as a PNG whose longest side is no more than maxDimensionPx,
 * with every failure captured in the Result.
 */
package com.selvivia.forcescore.thumbnails.download

import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Downloads with Ktor and scales with ImageIO so the longest side is at most [maxDimensionPx];
 * the result is PNG.
 */
class ThumbnailDownloadServiceImpl(
    private val httpClient: HttpClient = createHttpClient(),
    private val maxDimensionPx: Int = 512,
) : ThumbnailDownloadService {
    /**
     * This runs on the IO dispatcher because the body read and the ImageIO decode and encode
     * block. runCatching turns a non-success status, an undecodable body or any thrown error into
     * a failed Result.
     */
    override suspend fun downloadAndResize(imageUrl: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val response = httpClient.get(imageUrl)
            if (!response.status.isSuccess()) error("Image download failed: ${response.status.value}")
            val source = ImageIO.read(ByteArrayInputStream(response.body<ByteArray>()))
                ?: error("Not a readable image: $imageUrl")
            // Scale is capped at 1, so images are never enlarged. With the default of 512, a
            // 2048×1024 image gets 0.25 and becomes 512×256, while a 300×200 image stays 300×200.
            val scale = minOf(1.0, maxDimensionPx.toDouble() / maxOf(source.width, source.height))
            // Truncation can reach 0 for very thin images: 5000×4 gives a height of 0.4096, so
            // each side is kept at least 1 pixel.
            val width = maxOf(1, (source.width * scale).toInt())
            val height = maxOf(1, (source.height * scale).toInt())
            // The ARGB target keeps the source's transparency in the PNG.
            val target = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            val g = target.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(source, 0, 0, width, height, null)
            g.dispose()
            ByteArrayOutputStream().also { ImageIO.write(target, "png", it) }.toByteArray()
        }
    }
}
