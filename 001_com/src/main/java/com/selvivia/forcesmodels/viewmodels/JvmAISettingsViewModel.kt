package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcesmodels.services.AIServiceInterface
import com.selvivia.forcesmodels.services.JvmForcesWebAIService

private const val AI_API_KEY = "ai_api_key"
private const val AI_USE_CUSTOM_API_KEY = "ai_use_custom_api_key"

// Top-level, so it exists before the base class's init block reads the settings.
private val aiSettingsStore = SettingsStore()

/**
 * Desktop AI settings: the key and the custom-key choice live in the app's settings store, and
 * the AI service is the app's own web AI service.
 */
class JvmAISettingsViewModel : AISettingsViewModel() {
    override suspend fun storeApiKey(apiKey: String) = aiSettingsStore.setString(AI_API_KEY, apiKey)

    override suspend fun retrieveApiKey(): String? = aiSettingsStore.getString(AI_API_KEY, "").ifEmpty { null }

    override suspend fun removeApiKey() = aiSettingsStore.setString(AI_API_KEY, "")

    override suspend fun getUseCustomApiKey(): Boolean = aiSettingsStore.getBool(AI_USE_CUSTOM_API_KEY, false)

    override suspend fun setUseCustomApiKey(useCustom: Boolean) = aiSettingsStore.setBool(AI_USE_CUSTOM_API_KEY, useCustom)

    override fun createDefaultAIService(): AIServiceInterface = JvmForcesWebAIService()

    // The web AI service goes through the app's own AI host, which takes no key of its own.
    override fun createAIService(apiKey: String): AIServiceInterface = JvmForcesWebAIService()
}
