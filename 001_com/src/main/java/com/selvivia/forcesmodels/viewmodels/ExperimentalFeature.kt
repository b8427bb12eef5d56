package com.selvivia.forcesmodels.viewmodels

/**
 * Data model for an experimental feature
 */
data class ExperimentalFeature(
    val iconName: String,       // Icon name
    val title: String,
    val description: String,
    val badge: String? = null   // Optional badge
)
