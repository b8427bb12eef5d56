package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of a chat completion call. Only one of the two token limits is set; null fields are left
 * out of the JSON by the encoder's defaults.
 */
@Serializable
data class ChatCompletionRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val temperature: Double? = null,
    @SerialName("max_tokens") val maxTokens: Int? = null,
    @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
    @SerialName("top_p") val topP: Double? = null,
    @SerialName("frequency_penalty") val frequencyPenalty: Double? = null,
    @SerialName("presence_penalty") val presencePenalty: Double? = null
)

@Serializable
data class ChatMessage(
    val role: String,
    val content: String? = null
)

/** The reply of a chat completion call; the plan text is the first choice's message. */
@Serializable
data class ChatCompletionResponse(
    val choices: List<ChatCompletionChoice>? = null
)

@Serializable
data class ChatCompletionChoice(
    val message: ChatMessage? = null
)
