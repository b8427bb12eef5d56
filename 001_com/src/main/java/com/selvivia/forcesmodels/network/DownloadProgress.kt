/*
 * Models download state as a closed set: starting, percentage progress, completed text content, or
 * failure carrying a NetworkException.
 */
package com.selvivia.forcesmodels.network

sealed class DownloadProgress {
    object Starting : DownloadProgress()
    data class InProgress(val percentage: Int) : DownloadProgress()
    data class Completed(val content: String) : DownloadProgress()
    data class Failed(val error: NetworkException) : DownloadProgress()
}
