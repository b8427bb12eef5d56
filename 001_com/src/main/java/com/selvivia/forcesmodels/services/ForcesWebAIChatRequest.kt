/*
 * Carries one chat request's prompt and optional model and generation settings as a value that
 * kotlinx.serialization can encode and decode.
 */
package com.selvivia.forcesmodels.services

import kotlinx.serialization.Serializable

/**
 * Only prompt is required; every other field defaults to null when it is left out.
 */
@Serializable
data class ForcesWebAIChatRequest(
    val prompt: String,
    val systemMessage: String? = null,
    val model: String? = null,
    val fallbackModels: List<String>? = null,
    val temperature: Double? = null,
    val maxTokens: Int? = null,
    val reasoning: Boolean? = null,
    val action: String? = null
)
