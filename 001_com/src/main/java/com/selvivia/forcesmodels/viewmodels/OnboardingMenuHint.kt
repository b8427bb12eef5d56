package com.selvivia.forcesmodels.viewmodels

/**
 * Onboarding hint for a menu entry: the entry's [title] and a short [description]
 * of what it does.
 */
data class OnboardingMenuHint(
    val title: String,
    val description: String
)
