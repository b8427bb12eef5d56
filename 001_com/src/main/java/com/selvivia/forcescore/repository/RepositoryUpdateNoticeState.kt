/*
 * One picker's update notice: text fields default to empty, progress to 0, and blocksNext is true
 * only while the phase is UPDATING.
 */
package com.selvivia.forcescore.repository

data class RepositoryUpdateNoticeState(
    val pickerId: String,
    val phase: RepositoryUpdateNoticePhase,
    val title: String = "",
    val message: String = "",
    val updatingLabel: String = "",
    val progress: Float = 0f,
    val whatChangedUrl: String? = null,
    val error: String? = null,
) {
    val blocksNext: Boolean get() = phase == RepositoryUpdateNoticePhase.UPDATING
}
