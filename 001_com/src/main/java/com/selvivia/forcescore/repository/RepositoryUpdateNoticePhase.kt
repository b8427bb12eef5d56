/*
 * Stages of the update notice; only UPDATING sets blocksNext.
 */
package com.selvivia.forcescore.repository

enum class RepositoryUpdateNoticePhase { UPDATE_AVAILABLE, UPDATING, UPDATED }
