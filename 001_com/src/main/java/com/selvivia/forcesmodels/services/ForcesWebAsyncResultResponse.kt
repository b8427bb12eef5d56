package com.selvivia.forcesmodels.services

import kotlinx.serialization.Serializable

/**
 * One poll of an async AI request. status is "completed", "failed" or still running; response,
 * model and usage come with a completed request, error with a failed one.
 */
@Serializable
data class ForcesWebAsyncResultResponse(
    val id: String? = null,
    val status: String,
    val response: String? = null,
    val model: String? = null,
    val usage: ForcesWebAIChatResponse.TokenUsage? = null,
    val error: String? = null,
)
