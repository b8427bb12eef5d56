/*
 * States a download can report, from idle through extraction to completion or error.
 */
package com.selvivia.forcescore.repository

enum class DownloadStatus {
    IDLE, DOWNLOADING, EXTRACTING, COMPLETE, ERROR, CHECKING_UPDATE, UPDATE_AVAILABLE, UP_TO_DATE
}
