package com.selvivia.forcescore.alerts.viewmodels

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.forcescore.alerts.models.AlertDTO
import com.selvivia.forcescore.alerts.repository.AlertsRepository
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.utils.BuildConfiguration
import com.selvivia.forcescore.utils.GameSystemUtils
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the repository-update alert definitions and the subscriptions for a device, and
 * resolves which subscribe state applies to a given repository.
 *
 * Matching is two-step:
 *  1. URL match: some alert declares this repo's URL on `repositoryURL`.
 *  2. Game-system match (fallback): the game system the repo name maps to is listed in the
 *     alert's `relatedGameSystems`.
 *
 * `loadedGeneration` is incremented after each successful load step so observers can
 * re-resolve state against the new data.
 */
open class RepositoryAlertsViewModel(
    private val alertsRepository: AlertsRepository,
    private val enabled: Boolean
) : ViewModel() {

    private var repositoryAlerts: List<AlertDTO> = emptyList()

    private val _subscriptions = MutableStateFlow<Map<String, String>>(viewModelScope, emptyMap())

    /** alertId -> subscription id for the current device. */
    @NativeCoroutinesState val subscriptions: StateFlow<Map<String, String>> = _subscriptions.asStateFlow()

    private val _loadedGeneration = MutableStateFlow(viewModelScope, 0)
    @NativeCoroutinesState val loadedGeneration: StateFlow<Int> = _loadedGeneration.asStateFlow()

    private var deviceId: String? = null

    constructor(alertsRepository: AlertsRepository) : this(
        alertsRepository,
        BuildConfiguration.repositoryUpdateAlerts
    )

    fun initialize(deviceId: String?) {
        this.deviceId = deviceId
    }

    /** Fetches alert definitions + this device's subscriptions. */
    fun load() {
        // When disabled, nothing is ever loaded, so resolveState always returns NoAlert.
        if (!enabled) return

        viewModelScope.coroutineScope.launch {
            try {
                val alerts = alertsRepository.getAlerts()
                // Keep only alerts that can be matched: by repository URL or by a related
                // game system.
                repositoryAlerts = alerts.filter { alert ->
                    !alert.repositoryURL.isNullOrBlank() ||
                        !alert.relatedGameSystems.isNullOrEmpty()
                }
                // Bumped as soon as alerts arrive, so a full load raises the generation by 2, and
                // by 1 if the subscriptions step fails or is skipped.
                _loadedGeneration.value += 1
            } catch (e: Exception) {
                ForcesLog.d("[RepositoryAlerts] alerts load failed: ${e.message}")
                // A failed alerts fetch also skips the subscriptions fetch, and the previously
                // loaded alerts stay in place.
                return@launch
            }

            // Read after the alerts fetch, so an initialize call made during that fetch is picked
            // up. With no device id, subscriptions keep their previous value.
            val currentDeviceId = deviceId ?: return@launch

            try {
                val subs = alertsRepository.getAlertSubscriptions(currentDeviceId)
                // Replaces the whole map. Entries with a blank alertid or null id are dropped,
                // which makes the `!!` below hold. With duplicate alertids, the last one wins.
                _subscriptions.value = subs
                    .filter { it.alertid.isNotBlank() && it.id != null }
                    .associate { it.alertid to it.id!! }
                _loadedGeneration.value += 1
            } catch (e: Exception) {
                ForcesLog.d("[RepositoryAlerts] subscriptions load failed: ${e.message}")
            }
        }
    }

    /** Resolves the alert state for one repository by GitHub URL (primary) and/or repo name (fallback). */
    internal fun resolveState(githubUrl: String?, repoName: String?): RepoAlertState {
        val dto = findAlert(githubUrl, repoName)
            ?: return RepoAlertState.NoAlert

        // An alert without an id is treated as no alert.
        val alertId = dto.id ?: return RepoAlertState.NoAlert
        val subscriptionId = _subscriptions.value[alertId]

        return if (subscriptionId != null) {
            RepoAlertState.Subscribed(alertId, subscriptionId)
        } else {
            RepoAlertState.NotSubscribed(alertId)
        }
    }

    /** Subscribes to [alertId]; updates subscriptions on success. */
    fun subscribe(alertId: String, onComplete: (Boolean) -> Unit = {}) {
        // The id is copied before launching, so the coroutine uses the id present at call time.
        val currentDeviceId = deviceId
        if (currentDeviceId == null) {
            ForcesLog.d("[RepositoryAlerts] Cannot subscribe: deviceId is null")
            onComplete(false)
            return
        }

        viewModelScope.coroutineScope.launch {
            try {
                val result = alertsRepository.subscribe(currentDeviceId, alertId)
                // A response without an id leaves the map unchanged but still reports success.
                result.id?.let { newId ->
                    _subscriptions.value = _subscriptions.value + (alertId to newId)
                }
                onComplete(true)
            } catch (e: Exception) {
                ForcesLog.d("[RepositoryAlerts] subscribe failed: ${e.message}")
                onComplete(false)
            }
        }
    }

    fun unsubscribe(alertId: String, subscriptionId: String, onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.coroutineScope.launch {
            try {
                alertsRepository.unsubscribe(subscriptionId)
                // Removes the entry by alertId, whatever subscription id it held.
                _subscriptions.value = _subscriptions.value - alertId
                onComplete(true)
            } catch (e: Exception) {
                ForcesLog.d("[RepositoryAlerts] unsubscribe failed: ${e.message}")
                onComplete(false)
            }
        }
    }

    /**
     * See class KDoc for the two-step strategy. A URL match wins if found; the game-system match
     * is only consulted when no URL match exists (or `githubUrl` is null).
     */
    private fun findAlert(githubUrl: String?, repoName: String?): AlertDTO? {
        val normalizedRepoUrl = githubUrl?.let { normalizeRepoUrl(it) }
        if (normalizedRepoUrl != null) {
            // The first alert in fetched order whose normalized URL matches wins.
            val contentMatch = repositoryAlerts.firstOrNull { alert ->
                alert.repositoryURL?.let { normalizeRepoUrl(it) } == normalizedRepoUrl
            }
            if (contentMatch != null) return contentMatch
        }

        if (repoName != null) {
            val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(repoName)
            if (gameSystem != null) {
                val gameSystemName = gameSystem.name
                // The first alert listing this game system wins. Once a game system is found, a
                // miss returns null here.
                return repositoryAlerts.firstOrNull { alert ->
                    alert.relatedGameSystems?.contains(gameSystemName) == true
                }
            }
        }

        return null
    }

    companion object {
        /** Normalizes a repository URL for comparison: case, scheme, "www.", trailing "/" and ".git". */
        fun normalizeRepoUrl(url: String): String {
            return url
                .trim()
                .lowercase()
                .removeSuffix("/")
                .removeSuffix(".git")
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
        }
    }
}
