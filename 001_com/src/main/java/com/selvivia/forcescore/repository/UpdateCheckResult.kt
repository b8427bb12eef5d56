/*
 * Holds one repository's update check outcome, with optional branch tracking and publish time
 * defaulting to false and null.
 */
package com.selvivia.forcescore.repository

import com.selvivia.forcesmodels.repository.Repository

data class UpdateCheckResult(
    val repository: Repository,
    val currentVersion: String,
    val availableVersion: String,
    val hasUpdate: Boolean,
    val tracksBranch: Boolean = false,
    val availablePublishedAt: Long? = null,
)
