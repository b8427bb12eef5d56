package com.selvivia.forcesmodels.viewmodels

/**
 * Represents a feature item for onboarding display
 */
data class OnboardingFeature(
    val iconName: String,
    val title: String,
    val description: String,
    val badge: String? = null
)
