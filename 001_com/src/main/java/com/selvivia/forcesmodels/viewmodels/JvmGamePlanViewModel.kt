package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.repository.getSharedHttpClient
import com.selvivia.forcescore.settings.SettingsStore
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Desktop game plan view model: the API key is the one the AI settings store under
 * "ai_api_key", and the completion call goes through the app's shared HTTP client.
 */
class JvmGamePlanViewModel(
    private val settings: SettingsStore = SettingsStore()
) : GamePlanViewModel() {
    override suspend fun getApiKey(): String? = settings.getString("ai_api_key", "").ifEmpty { null }

    override suspend fun executeHttpPost(
        url: String,
        apiKey: String,
        requestBody: ChatCompletionRequest
    ): ChatCompletionResponse {
        val response = getSharedHttpClient().post(url) {
            header(HttpHeaders.Authorization, "Bearer $apiKey")
            contentType(ContentType.Application.Json)
            setBody(requestBody)
        }
        if (!response.status.isSuccess()) throw Exception("HTTP ${response.status.value}")
        return response.body()
    }
}
