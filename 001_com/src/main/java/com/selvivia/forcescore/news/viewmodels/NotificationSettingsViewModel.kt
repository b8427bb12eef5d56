/*
 * Holds the state for a notification settings screen: alerts arranged in groups, each marked with
 * whether this device subscribes to it, plus the set of subscribed alert IDs, both exposed as
 * read-only state flows. initialize must run first to supply the device ID and an optional
 * callback. Without a device ID, loading still shows alerts but subscribing does nothing.
 * loadNotificationSettings fetches alerts and subscriptions through the repository and rebuilds
 * the whole state. subscribeToAlert and unsubscribeFromAlert call the repository and then patch
 * both flows in place instead of reloading. Repository failures and exceptions are only logged,
 * and the state keeps its earlier alert data.
 */
package com.selvivia.forcescore.news.viewmodels

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.news.models.AlertGroup
import com.selvivia.forcescore.news.models.AlertInfo
import com.selvivia.forcescore.news.models.NotificationSettings
import com.selvivia.forcescore.news.repository.NewsRepository
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The repository is the only data source, and every state change happens inside coroutines
 * launched in viewModelScope.
 */
class NotificationSettingsViewModel(
    private val newsRepository: NewsRepository
) : ViewModel() {
    
    /**
     * Starts from a default NotificationSettings(); a successful load replaces it entirely, while
     * every other path copies it and changes only isLoading or alertGroups.
     */
    private val _notificationSettings = MutableStateFlow(viewModelScope, NotificationSettings())
    
    @NativeCoroutinesState
    val notificationSettings: StateFlow<NotificationSettings> = _notificationSettings.asStateFlow()
    
    // Track subscribed alert IDs
    private val _subscribedAlertIds = MutableStateFlow<Set<String>>(viewModelScope, emptySet())
    
    /**
     * Each success path updates this set together with the isSubscribed flags in
     * notificationSettings, so the two agree after any completed call.
     */
    @NativeCoroutinesState
    val subscribedAlertIds: StateFlow<Set<String>> = _subscribedAlertIds.asStateFlow()
    
    // Device ID used for alert subscriptions
    private var deviceId: String? = null

    // Callback invoked after the subscriptions change
    private var onSubscriptionsChanged: (() -> Unit)? = null

    /**
     * Calling this again replaces both the device ID and the callback; omitting the callback
     * clears any earlier one.
     */
    fun initialize(deviceId: String, onSubscriptionsChanged: (() -> Unit)? = null) {
        this.deviceId = deviceId
        this.onSubscriptionsChanged = onSubscriptionsChanged
        ForcesLog.d("NotificationSettingsViewModel: initialized with deviceId=$deviceId")
    }

    // Load all alerts and this device's subscriptions
    fun loadNotificationSettings() {
        // The ID is copied into a local value, so the launched coroutine uses the ID current at
        // call time even if initialize runs again before it finishes.
        val currentDeviceId = deviceId
        if (currentDeviceId == null) {
            ForcesLog.d("NotificationSettingsViewModel: deviceId is null, will load alerts without subscriptions")
            // Allow loading alerts even without deviceId - user can see alerts but not subscribe
        }

        ForcesLog.d("NotificationSettingsViewModel: loading settings")
        // Each call launches its own coroutine, so overlapping loads each write the state and the
        // one that finishes last wins.
        viewModelScope.coroutineScope.launch {
            _notificationSettings.value = _notificationSettings.value.copy(
                isLoading = true
            )
            try {
                // Fetch all alerts
                ForcesLog.d("NotificationSettingsViewModel: calling getAllAlerts()")
                // The alerts and subscriptions calls run one after the other in the same
                // coroutine, not in parallel.
                val allAlertsResult = newsRepository.getAllAlerts()
                ForcesLog.d("NotificationSettingsViewModel: getAllAlerts result: ${if (allAlertsResult.isSuccess) "success" else "failure"}")

                // Fetch subscriptions for this device (only if we have a deviceId)
                val subscriptionsResult = if (currentDeviceId != null) {
                    ForcesLog.d("NotificationSettingsViewModel: calling getSubscriptions($currentDeviceId)")
                    newsRepository.getSubscriptions(currentDeviceId)
                } else {
                    // No deviceId means no subscriptions fetch
                    Result.success(emptyList())
                }
                ForcesLog.d("NotificationSettingsViewModel: getSubscriptions result: ${if (subscriptionsResult.isSuccess) "success" else "failure"}")
                
                // These checks only log; the branch below decides what state each outcome
                // produces.
                if (allAlertsResult.isFailure) {
                    ForcesLog.d("Failed to load alerts: ${allAlertsResult.exceptionOrNull()?.message}")
                }
                if (subscriptionsResult.isFailure) {
                    ForcesLog.d("Failed to load subscriptions: ${subscriptionsResult.exceptionOrNull()?.message}")
                }

                // Alerts are shown whenever they load, even if the subscriptions failed
                if (allAlertsResult.isSuccess) {
                    val allAlerts = allAlertsResult.getOrThrow()
                    // A failed subscriptions call becomes an empty list, so alerts still appear.
                    // For example, if alerts succeed and subscriptions fail, every alert shows as
                    // unsubscribed, the ID set becomes empty and the first settings argument is
                    // false.
                    val subscriptions = subscriptionsResult.getOrElse { emptyList() }
                    
                    // Create a map of alertId -> subscription for quick lookup
                    val subscribedAlertMap = subscriptions.associateBy { it.alertid }
                    
                    // associateBy keeps one entry per alertid, the last in the list, so duplicate
                    // subscriptions to one alert collapse into a single ID and subscription.
                    _subscribedAlertIds.value = subscribedAlertMap.keys
                    
                    // Group alerts by their group name (null group -> "ungrouped" key, no display name)
                    val alertGroups = allAlerts
                        .groupBy { it.group }
                        .map { (groupName, alertsInGroup) ->
                            // Map AlertDTO to AlertInfo and sort by name
                            val alertInfoList = alertsInGroup
                                .sortedBy { it.name }
                                .map { alert ->
                                    val subscription = subscribedAlertMap[alert.id]
                                    // The lookup above uses the raw alert.id, so an alert whose id
                                    // is null never matches a subscription and always shows as
                                    // unsubscribed, with an empty id here.
                                    AlertInfo(
                                        id = alert.id ?: "",
                                        name = alert.name,
                                        latestTitle = alert.latestTitle,
                                        latestUrl = alert.latestURL,
                                        thumbnailUrl = alert.thumbnailURL,
                                        isSubscribed = subscription != null,
                                        subscriptionId = subscription?.id
                                    )
                                }
                            
                            // groupBy keeps groups in the order they first appear, and alerts
                            // within a group are sorted by name. For example, alerts in groups A,
                            // null, A give group A, then one "ungrouped" group whose name stays
                            // null.
                            AlertGroup(
                                id = groupName ?: "ungrouped",
                                name = groupName,
                                alerts = alertInfoList
                            )
                        }
                    
                    // The first positional argument is true only if the device has at least one
                    // subscription; settings fields not passed here fall back to their constructor
                    // defaults.
                    _notificationSettings.value = NotificationSettings(
                        subscriptions.isNotEmpty(),
                        alertGroups = alertGroups,
                        isLoading = false
                    )
                } else {
                    // When alerts fail to load, the previous groups stay visible and only the
                    // loading flag is cleared.
                    _notificationSettings.value = _notificationSettings.value.copy(
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                // An exception thrown by either repository call lands here and leaves the previous
                // groups in place.
                ForcesLog.d("Exception loading notification settings: ${e.message}")
                
                _notificationSettings.value = _notificationSettings.value.copy(
                    isLoading = false
                )
            }
        }
    }
    
    // Subscribe this device to an alert
    fun subscribeToAlert(alertId: String) {
        val currentDeviceId = deviceId
        // Subscribing needs a device ID, so without initialize the call only logs and returns.
        if (currentDeviceId == null) {
            ForcesLog.d("NotificationSettingsViewModel: Cannot subscribe because deviceId is null")
            return
        }
        ForcesLog.d("NotificationSettingsViewModel: Subscribing device $currentDeviceId to alert $alertId")
        viewModelScope.coroutineScope.launch {
            try {
                val result = newsRepository.subscribe(currentDeviceId, alertId)
                if (result.isSuccess) {
                    val subscription = result.getOrThrow()
                    ForcesLog.d("NotificationSettingsViewModel: Successfully subscribed to $alertId (subscription: ${subscription.id})")
                    // Adding an ID that is already in the set leaves it unchanged.
                    _subscribedAlertIds.value = _subscribedAlertIds.value + alertId
                    // The new subscription id is stored on the alert so that a later
                    // unsubscribeFromAlert can be passed it.
                    updateAlertSubscriptionStatus(alertId, true, subscription.id)
                    // The callback runs only on success, after both flows have been updated.
                    onSubscriptionsChanged?.invoke()
                } else {
                    ForcesLog.d("NotificationSettingsViewModel: Failed to subscribe to $alertId: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                ForcesLog.d("NotificationSettingsViewModel: Error subscribing to alert: ${e.message}")
            }
        }
    }

    // Remove the given subscription to an alert
    fun unsubscribeFromAlert(alertId: String, subscriptionId: String) {
        // No device ID is needed here: the repository gets only the subscription id, and alertId
        // is used just to patch local state.
        ForcesLog.d("NotificationSettingsViewModel: Unsubscribing from alert $alertId (subscription $subscriptionId)")
        viewModelScope.coroutineScope.launch {
            try {
                val result = newsRepository.unsubscribe(subscriptionId)
                if (result.isSuccess) {
                    ForcesLog.d("NotificationSettingsViewModel: Successfully unsubscribed from $alertId")
                    // Removing an ID that is not in the set leaves it unchanged.
                    _subscribedAlertIds.value = _subscribedAlertIds.value - alertId
                    // subscriptionId is left at its default of null, which clears the id stored on
                    // the alert.
                    updateAlertSubscriptionStatus(alertId, false)
                    onSubscriptionsChanged?.invoke()
                } else {
                    ForcesLog.d("NotificationSettingsViewModel: Failed to unsubscribe from $alertId: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                ForcesLog.d("NotificationSettingsViewModel: Error unsubscribing from alert: ${e.message}")
            }
        }
    }
    
    // Update the subscription status for a specific alert
    private fun updateAlertSubscriptionStatus(
        alertId: String,
        isSubscribed: Boolean,
        subscriptionId: String? = null
    ) {
        // Works on whatever the latest load produced; if no alert has this id, for example before
        // any load finishes, every group comes back unchanged, but the flow is still reassigned.
        val currentSettings = _notificationSettings.value
        val updatedGroups = currentSettings.alertGroups.map { group ->
            val updatedAlerts = group.alerts.map { alert ->
                if (alert.id == alertId) {
                    alert.copy(
                        isSubscribed = isSubscribed,
                        subscriptionId = subscriptionId
                    )
                } else {
                    alert
                }
            }
            // Every group is copied, including groups that contain no matching alert.
            group.copy(alerts = updatedAlerts)
        }

        _notificationSettings.value = currentSettings.copy(
            alertGroups = updatedGroups
        )
    }
}
