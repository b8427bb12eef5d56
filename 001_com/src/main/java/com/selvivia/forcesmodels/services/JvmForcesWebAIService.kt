package com.selvivia.forcesmodels.services

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcesmodels.ai.PromptGenerator
import com.selvivia.forcesmodels.ai.PromptGenerator.ModelConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.time.TimeSource

/**
 * JVM implementation of AIService.
 * Sends AI chat requests over HTTP to the AI proxy server.
 */
class JvmForcesWebAIService(
    baseUrl: String = DEFAULT_BASE_URL,
    useLocalServer: Boolean = false,
) : AIService() {

    companion object {
        const val DEFAULT_BASE_URL = "https://www.api-host.example"
        const val LOCAL_BASE_URL = "http://localhost:8080"
    }

    /**
     * useLocalServer takes precedence and discards any baseUrl passed in.
     */
    private val baseUrl: String = if (useLocalServer) LOCAL_BASE_URL else baseUrl

    /**
     * Holds the metadata from the most recent AI response.
     * Updated after successful requests.
     */
    var lastResponseMetadata: ForcesWebAIChatResponse? = null
        /**
         * Written only by this class, after a successful sync call or a completed async poll.
         */
        private set

    private val client: HttpClient = createHttpClient()

    override suspend fun testConnection(): String {
        // A low temperature and 50 tokens keep this check cheap and close to deterministic.
        return executeRequest(
            systemPrompt = PromptGenerator.getTestConnectionSystemPrompt(),
            userMessage = PromptGenerator.getTestConnectionUserPrompt(),
            temperature = ModelConfig.TEST_TEMPERATURE,
            maxTokens = ModelConfig.TEST_MAX_TOKENS,
            action = "test_connection"
        )
    }

    override suspend fun performRosterSummarization(systemPrompt: String, userMessage: String): String {
        return executeRequest(
            systemPrompt = systemPrompt,
            userMessage = userMessage,
            temperature = ModelConfig.ROSTER_TEMPERATURE,
            maxTokens = ModelConfig.ROSTER_MAX_TOKENS,
            action = "roster_summary"
        )
    }

    override suspend fun performNameGeneration(systemPrompt: String, userMessage: String, reasoning: Boolean?): String {
        // The 16-token limit keeps the output to a short name.
        return executeRequest(
            systemPrompt = systemPrompt,
            userMessage = userMessage,
            temperature = ModelConfig.NAME_TEMPERATURE,
            maxTokens = ModelConfig.NAME_MAX_TOKENS,
            reasoning = reasoning,
            action = "name_generation"
        )
    }

    override suspend fun performUnitAnalysis(systemPrompt: String, userMessage: String): String {
        return executeRequest(
            systemPrompt = systemPrompt,
            userMessage = userMessage,
            temperature = ModelConfig.UNIT_TEMPERATURE,
            maxTokens = ModelConfig.UNIT_MAX_TOKENS,
            action = "unit_analysis"
        )
    }

    @Deprecated(
        message = "Holds one long HTTP connection open through api-host.example's proxy/CDN, " +
                "which can be killed mid-response for slow game-plan generations " +
                "(\"the server prematurely closed the connection\", APPLE-IOS/Android/Desktop " +
                "crashes). Use performAsyncGamePlanGeneration instead, which submits the job " +
                "and polls for it.",
        replaceWith = ReplaceWith("performAsyncGamePlanGeneration(systemPrompt, userMessage)")
    )
    override suspend fun performGamePlanGeneration(systemPrompt: String, userMessage: String): String {
        return executeRequest(
            systemPrompt = systemPrompt,
            userMessage = userMessage,
            temperature = ModelConfig.GAME_PLAN_TEMPERATURE,
            maxTokens = ModelConfig.GAME_PLAN_MAX_TOKENS,
            action = "game_plan"
        )
    }

    override suspend fun performForceNotesGeneration(systemPrompt: String, userMessage: String, reasoning: Boolean?): String {
        return executeRequest(
            systemPrompt = systemPrompt,
            userMessage = userMessage,
            temperature = ModelConfig.FORCE_NOTES_TEMPERATURE,
            maxTokens = ModelConfig.FORCE_NOTES_MAX_TOKENS,
            reasoning = reasoning,
            action = "force_notes"
        ).trim()
    }

    override suspend fun performUnitNotesGeneration(systemPrompt: String, userMessage: String, reasoning: Boolean?): String {
        return executeRequest(
            systemPrompt = systemPrompt,
            userMessage = userMessage,
            temperature = ModelConfig.UNIT_NOTES_TEMPERATURE,
            maxTokens = ModelConfig.UNIT_NOTES_MAX_TOKENS,
            reasoning = reasoning,
            action = "force_notes"
        ).trim()
    }

    /**
     * Executes an AI chat request to the proxy.
     * Parameters are consolidated into a single ForcesWebAIChatRequest body.
     */
    private suspend fun executeRequest(
        systemPrompt: String,
        userMessage: String,
        model: String? = null,
        fallbackModels: List<String>? = null,
        temperature: Double? = null,
        maxTokens: Int? = null,
        reasoning: Boolean? = null,
        action: String? = null
    ): String {
        val requestBody = ForcesWebAIChatRequest(
            prompt = userMessage,
            systemMessage = systemPrompt,
            model = model,
            fallbackModels = fallbackModels,
            temperature = temperature,
            maxTokens = maxTokens,
            reasoning = reasoning,
            action = action
        )

        val httpResponse = client.post("$baseUrl/api/ai/chat") {
            contentType(ContentType.Application.Json)
            setBody(requestBody)
        }

        // The body is read as text before the status check, so the error path and the success path
        // decode the same string.
        val bodyText: String = httpResponse.body()

        if (httpResponse.status.value >= 400) {
            // Keeps error messages bounded. A 350-character body becomes its first 200 characters
            // plus "…", while a body of 200 characters or fewer is kept whole with no ellipsis.
            val preview = bodyText.take(200).let { if (bodyText.length > 200) "$it…" else it }
            try {
                // The default Json is strict, so an error body with keys that
                // ForcesWebAIErrorResponse lacks fails to decode and falls back to the status-code
                // message.
                val errorBody = Json.decodeFromString<ForcesWebAIErrorResponse>(bodyText)
                throw Exception("Forces AI error: ${errorBody.reason}")
            } catch (e: Exception) {
                // The throw inside the try is caught by this same catch, so a decoded server
                // reason is rethrown unchanged. Any other failure, such as a body that is not
                // valid JSON or does not match ForcesWebAIErrorResponse, becomes a message with
                // the HTTP status and a preview.
                if (e.message?.startsWith("Forces AI error:") == true) throw e
                throw Exception("Forces AI HTTP ${httpResponse.status.value}: $preview")
            }
        }

        // ignoreUnknownKeys lets extra fields in the response pass without failing, and isLenient
        // accepts loosely formatted JSON. A new instance is built on every call.
        val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
        val parsed = lenientJson.decodeFromString<ForcesWebAIChatResponse>(bodyText)
        // Set only after a successful decode. An HTTP error or a parse failure leaves the previous
        // value in place.
        lastResponseMetadata = parsed
        return parsed.response
    }

    // =====================================================
    // Async API support for long-running requests
    // =====================================================

    /**
     * Initiates an async AI chat request.
     *
     * @param prompt The user's message/prompt
     * @param systemMessage Optional system message/context
     * @param model Optional model name
     * @param fallbackModels Optional fallback model names
     * @param temperature Optional temperature for response generation
     * @param maxTokens Optional max tokens for response length
     * @param deviceId Optional device ID
     * @param reasoning Optional reasoning flag
     * @param action Optional action identifier
     * @return ForcesWebAsyncInitResponse with the request ID
     */
    private suspend fun initiateAsyncChat(
        prompt: String,
        systemMessage: String? = null,
        model: String? = null,
        fallbackModels: List<String>? = null,
        temperature: Double? = null,
        maxTokens: Int? = null,
        deviceId: String? = null,
        reasoning: Boolean? = null,
        action: String? = null
    ): ForcesWebAsyncInitResponse {
        val requestBody = ForcesWebAsyncChatRequest(
            prompt = prompt,
            systemMessage = systemMessage,
            model = model,
            fallbackModels = fallbackModels,
            temperature = temperature,
            maxTokens = maxTokens,
            deviceId = deviceId,
            reasoning = reasoning,
            action = action
        )

        val httpResponse = client.post("$baseUrl/api/ai/chat/async") {
            contentType(ContentType.Application.Json)
            setBody(requestBody)
        }

        val bodyText: String = httpResponse.body()

        if (httpResponse.status.value >= 400) {
            val preview = bodyText.take(200).let { if (bodyText.length > 200) "$it…" else it }
            try {
                val errorBody = Json.decodeFromString<ForcesWebAIErrorResponse>(bodyText)
                throw Exception("Forces AI error: ${errorBody.reason}")
            } catch (e: Exception) {
                if (e.message?.startsWith("Forces AI error:") == true) throw e
                throw Exception("Forces AI HTTP ${httpResponse.status.value}: $preview")
            }
        }

        // This uses the strict default Json, so unknown keys in the init response make decoding
        // throw.
        return Json.decodeFromString<ForcesWebAsyncInitResponse>(bodyText)
    }

    /**
     * Polls the async endpoint for the result of a request.
     *
     * @param id The request ID from initiateAsyncChat
     * @return ForcesWebAsyncResultResponse with status and response content
     */
    private suspend fun pollAsyncResult(id: String): ForcesWebAsyncResultResponse {
        val httpResponse = client.get("$baseUrl/api/ai/chat/async/$id")

        val bodyText: String = httpResponse.body()

        if (httpResponse.status.value >= 400) {
            val preview = bodyText.take(200).let { if (bodyText.length > 200) "$it…" else it }
            try {
                val errorBody = Json.decodeFromString<ForcesWebAIErrorResponse>(bodyText)
                throw Exception("Forces AI error: ${errorBody.reason}")
            } catch (e: Exception) {
                if (e.message?.startsWith("Forces AI error:") == true) throw e
                throw Exception("Forces AI HTTP ${httpResponse.status.value}: $preview")
            }
        }

        val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
        return lenientJson.decodeFromString<ForcesWebAsyncResultResponse>(bodyText)
    }

    /**
     * Polls the async endpoint until the request completes or times out.
     *
     * @param asyncId The request ID from initiateAsyncChat
     * @param config Polling configuration including timeouts and intervals
     * @return The AI response text
     * @throws Exception if the request times out or fails
     */
    private suspend fun pollUntilComplete(
        asyncId: String,
        config: AsyncPollingConfig
    ): String {
        // The first poll happens only after initialDelayMs, giving the job time to start.
        delay(config.initialDelayMs)

        var currentInterval = config.pollIntervalMs
        // The clock starts after the initial delay, so maxWaitTimeMs does not include
        // initialDelayMs. Time spent in the final poll request can also push the total past the
        // limit.
        val startTime = TimeSource.Monotonic.markNow()

        while (true) {
            val elapsedTime = startTime.elapsedNow().inWholeMilliseconds

            // Check for timeout
            if (elapsedTime > config.maxWaitTimeMs) {
                throw Exception("Async request timed out after ${config.maxWaitTimeMs / 1000} seconds")
            }

            val result = pollAsyncResult(asyncId)

            // Any status other than "completed" or "failed" is treated as still running and polled
            // again.
            when (result.status) {
                "completed" -> {
                    // Update last response metadata
                    if (result.usage != null) {
                        lastResponseMetadata = ForcesWebAIChatResponse(
                            response = result.response ?: "",
                            model = result.model ?: "unknown",
                            provider = null,
                            usage = result.usage
                        )
                    }
                    // A completed result with no response text still throws, even after the
                    // metadata above was set with an empty response.
                    return result.response
                        ?: throw Exception("Completed but no response content")
                }
                "failed" -> {
                    throw Exception("AI request failed: ${result.error ?: "Unknown error"}")
                }
                else -> {
                    // Still running: apply exponential backoff if enabled, then poll again
                    if (config.useExponentialBackoff) {
                        // The interval grows before the first delay as well. With pollIntervalMs
                        // 2000 the waits are 3000, 4500, 6750 ms and so on, each truncated by
                        // toLong and capped at maxPollIntervalMs.
                        currentInterval = minOf(
                            (currentInterval * 1.5).toLong(),
                            config.maxPollIntervalMs
                        )
                    }
                    delay(currentInterval)
                }
            }
        }
    }

    /**
     * Performs a game plan generation using the async endpoint.
     * This method initiates the request and polls for completion,
     * avoiding connection timeout issues for long-running requests.
     *
     * System and user messages are passed to the backend separately.
     *
     * @param systemPrompt System instructions for the AI
     * @param userMessage User content (available resources, etc.)
     * @param config Polling configuration
     * @param deviceId Optional device ID
     * @return The AI response text
     */
    suspend fun performAsyncGamePlanGeneration(
        systemPrompt: String,
        userMessage: String,
        config: AsyncPollingConfig = AsyncPollingConfig.DEFAULT,
        deviceId: String? = null
    ): String {
        // Temperature, token limit and action match the sync performGamePlanGeneration. Reasoning
        // and model are not sent, so the backend defaults apply.
        val initResponse = initiateAsyncChat(
            prompt = userMessage,
            systemMessage = systemPrompt,
            temperature = ModelConfig.GAME_PLAN_TEMPERATURE,
            maxTokens = ModelConfig.GAME_PLAN_MAX_TOKENS,
            deviceId = deviceId,
            action = "game_plan"
        )

        // Logs the request id so a stuck or failed poll can be matched to the server-side job.
        ForcesLog.d("[JvmForcesWebAIService] Async game plan request initiated: ${initResponse.id}")

        return pollUntilComplete(initResponse.id, config)
    }

    /**
     * Performs a roster summarization using the async endpoint.
     * This method initiates the request and polls for completion,
     * avoiding connection timeout issues for long-running requests.
     *
     * System and user messages are passed to the backend separately.
     *
     * @param systemPrompt System instructions for the AI
     * @param userMessage User content (roster data, etc.)
     * @param config Polling configuration
     * @param deviceId Optional device ID
     * @return The AI response text
     */
    suspend fun performAsyncRosterSummarization(
        systemPrompt: String,
        userMessage: String,
        config: AsyncPollingConfig = AsyncPollingConfig.DEFAULT,
        deviceId: String? = null
    ): String {
        // Same settings as the sync performRosterSummarization (0.7, 10000, "roster_summary").
        val initResponse = initiateAsyncChat(
            prompt = userMessage,
            systemMessage = systemPrompt,
            temperature = ModelConfig.ROSTER_TEMPERATURE,
            maxTokens = ModelConfig.ROSTER_MAX_TOKENS,
            deviceId = deviceId,
            action = "roster_summary"
        )

        ForcesLog.d("[JvmForcesWebAIService] Async roster summary request initiated: ${initResponse.id}")

        return pollUntilComplete(initResponse.id, config)
    }
}
