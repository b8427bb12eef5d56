/*
 * Loading, data, last-update and error state for one mission source.
 */
package com.selvivia.forcesmodels.missions

data class MissionSourceStatus(
    val isLoading: Boolean = false,
    val hasData: Boolean = false,
    val lastUpdated: String = "Never",
    val errorMessage: String? = null
)
