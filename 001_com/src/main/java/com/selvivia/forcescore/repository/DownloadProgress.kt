/*
 * Snapshot of a download: fraction done, stage, files left and current file.
 */
package com.selvivia.forcescore.repository

data class DownloadProgress(
    val progress: Float,
    val status: DownloadStatus,
    val filesRemaining: Int = 0,
    val currentFile: String? = null
)
