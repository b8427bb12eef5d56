package com.selvivia.forcesmodels.viewmodels

/**
 * Data model for an experimental feature
 */
data class ExperimentalFeature(
    val icon: String,       // Icon name
    val title: String,
    val description: String,
    val badgeText: String? = null   // Optional badge
)
