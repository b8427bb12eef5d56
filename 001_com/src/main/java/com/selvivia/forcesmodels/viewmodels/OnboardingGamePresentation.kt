/*
 * Display-only data for one game system card, matched to the catalog by repositoryId.
 */
package com.selvivia.forcesmodels.viewmodels

internal data class OnboardingGamePresentation(
    val repositoryId: String,
    val name: String,
    val edition: String?,
    val year: String,
    val style: String,
    val iconName: String,
    val tintColor: Long
)
