package com.selvivia.forcesmodels.viewmodels

/**
 * Represents a feature item for onboarding display
 */
data class OnboardingFeature(
    val icon: String,
    val title: String,
    val description: String,
    val badgeText: String? = null
)
