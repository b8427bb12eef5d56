/*
 * Holds the request data for an asynchronous chat call; only the prompt is required, and every
 * other setting defaults to null.
 */
package com.selvivia.forcesmodels.services

import kotlinx.serialization.Serializable

/**
 * When decoding, missing keys take these null defaults, but a missing prompt makes decoding fail.
 */
@Serializable
data class ForcesWebAsyncChatRequest(
    val prompt: String,
    val systemMessage: String? = null,
    val model: String? = null,
    val fallbackModels: List<String>? = null,
    val temperature: Double? = null,
    val maxTokens: Int? = null,
    val deviceId: String? = null,
    val reasoning: Boolean? = null,
    val action: String? = null,
)
