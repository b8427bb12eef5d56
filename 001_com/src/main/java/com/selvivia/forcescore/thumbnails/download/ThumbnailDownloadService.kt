package com.selvivia.forcescore.thumbnails.download

/** Fetches an image and shrinks it to thumbnail size. */
interface ThumbnailDownloadService {
    /** The thumbnail's encoded bytes, or a failure when the image can't be fetched or read. */
    suspend fun downloadAndResize(imageUrl: String): Result<ByteArray>
}
