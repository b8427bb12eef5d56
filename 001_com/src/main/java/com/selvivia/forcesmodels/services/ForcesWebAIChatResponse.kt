package com.selvivia.forcesmodels.services

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Chat response: the generated text, the model and optional provider that produced it, and token usage.
 */
@Serializable
data class ForcesWebAIChatResponse(
    val response: String,
    val model: String,
    val provider: String? = null,
    val usage: TokenUsage
) {
    @Serializable
    data class TokenUsage(
        @SerialName("promptTokens")
        val promptTokens: Int,
        @SerialName("completionTokens")
        val completionTokens: Int,
        @SerialName("totalTokens")
        val totalTokens: Int
    )
}
