/*
 * Holds the state of an API-key settings screen in read-only state flows and runs each user action
 * in a coroutine that calls abstract storage and service hooks supplied by a subclass. Each action
 * sets a busy flag, clears or sets an error message, and resets the flag in a finally block, so
 * the flag falls back even when a hook throws. Construction launches a status check that calls
 * retrieveApiKey and getUseCustomApiKey. Errors and test results live in separate flows that the
 * UI resets through clearError and clearTestResult.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.services.AIServiceInterface
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

abstract class AISettingsViewModel : ViewModel() {

    private val _apiKeyIsSet = MutableStateFlow(false)
    private val _useCustomApiKey = MutableStateFlow(false)
    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _testResult = MutableStateFlow<String?>(null)
    private val _isTestingAPI = MutableStateFlow(false)

    @NativeCoroutinesState
    val apiKeyIsSet: StateFlow<Boolean> = _apiKeyIsSet.asStateFlow()

    @NativeCoroutinesState
    val useCustomApiKey: StateFlow<Boolean> = _useCustomApiKey.asStateFlow()

    @NativeCoroutinesState
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    @NativeCoroutinesState
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    @NativeCoroutinesState
    val testResult: StateFlow<String?> = _testResult.asStateFlow()

    @NativeCoroutinesState
    val isTestingAPI: StateFlow<Boolean> = _isTestingAPI.asStateFlow()

    init {
        checkApiKeyStatus()
    }

    /**
     * These storage hooks are only called inside launched coroutines, and any exception they throw
     * is caught and turned into an errorMessage.
     */
    protected abstract suspend fun storeApiKey(apiKey: String)
    protected abstract suspend fun retrieveApiKey(): String?
    protected abstract suspend fun removeApiKey()
    protected abstract suspend fun getUseCustomApiKey(): Boolean
    protected abstract suspend fun setUseCustomApiKey(useCustom: Boolean)
    /**
     * testAPIKey uses createDefaultAIService when the custom-key setting is off, and
     * createAIService with the stored key when it is on.
     */
    protected abstract fun createDefaultAIService(): AIServiceInterface
    protected abstract fun createAIService(apiKey: String): AIServiceInterface

    fun saveApiKey(apiKey: String) {
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Trimming first means a key pasted as " sk-abc " is stored as "sk-abc", and input
                // made only of whitespace counts as empty.
                val trimmedKey = apiKey.trim()
                if (trimmedKey.isNotEmpty()) {
                    // Only the prefix is checked: "sk-x" is stored, while "pk-x" sets the format
                    // error and leaves storage and apiKeyIsSet unchanged.
                    if (trimmedKey.startsWith("sk-") || trimmedKey.startsWith("sk-proj-")) {
                        storeApiKey(trimmedKey)
                        _apiKeyIsSet.value = true
                        _errorMessage.value = null
                    } else {
                        _errorMessage.value = "Invalid API key format"
                    }
                } else {
                    _errorMessage.value = "API key cannot be empty"
                }
            } catch (e: Exception) {
                _errorMessage.value = "Failed to save API key: ${e.message}"
                // A storage failure reports the key as not set.
                _apiKeyIsSet.value = false
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearApiKey() {
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                removeApiKey()
                _apiKeyIsSet.value = false
                _errorMessage.value = null
            } catch (e: Exception) {
                _errorMessage.value = "Failed to clear API key: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun checkApiKeyStatus() {
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            try {
                val key = retrieveApiKey()
                // Null and empty strings both count as no key.
                _apiKeyIsSet.value = !key.isNullOrEmpty()

                // Check if user wants to use custom API key
                val useCustom = getUseCustomApiKey()
                // The flag is read from storage on each check, so the UI reflects the persisted
                // choice rather than any earlier toggle that failed.
                _useCustomApiKey.value = useCustom

            } catch (e: Exception) {
                _apiKeyIsSet.value = false
                _errorMessage.value = "Failed to check API key status: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun toggleUseCustomApiKey(useCustom: Boolean) {
        viewModelScope.coroutineScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // The flow is updated only after the setting is persisted, so a failed write
                // leaves the switch at its old value.
                setUseCustomApiKey(useCustom)
                _useCustomApiKey.value = useCustom
            } catch (e: Exception) {
                _errorMessage.value = "Failed to update setting: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun testAPIKey() {
        viewModelScope.coroutineScope.launch {
            // isTestingAPI is separate from isLoading, so a connection test can show its own
            // progress while another action runs.
            _isTestingAPI.value = true
            _testResult.value = null
            _errorMessage.value = null

            try {
                val useCustom = getUseCustomApiKey()
                val aiService = if (!useCustom) {
                    createDefaultAIService()
                } else {
                    val apiKey = retrieveApiKey()
                    if (apiKey.isNullOrEmpty()) {
                        _errorMessage.value = "No API key found. Please add an API key first."
                        // This leaves the coroutine early; the finally block still clears
                        // isTestingAPI, and testResult stays null.
                        return@launch
                    }
                    createAIService(apiKey)
                }
                // Whatever string testConnection returns is shown as the result, and a thrown
                // exception goes to errorMessage instead.
                val result = aiService.testConnection()
                _testResult.value = result
            } catch (e: Exception) {
                _errorMessage.value = "Test failed: ${e.message}"
                _testResult.value = null
            } finally {
                _isTestingAPI.value = false
            }
        }
    }

    fun clearTestResult() {
        _testResult.value = null
    }
}
