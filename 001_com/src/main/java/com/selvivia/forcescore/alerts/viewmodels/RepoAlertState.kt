/*
 * Models alert subscription state as three cases: no alert, alert not subscribed, or subscribed
 * with its id; computed properties expose flags and nullable ids.
 */
package com.selvivia.forcescore.alerts.viewmodels

@Suppress("PropertyName", "SpellCheckingInspection")
internal sealed class RepoAlertState {
    data object NoAlert : RepoAlertState()
    data class NotSubscribed(val alertId: String): RepoAlertState()
    data class Subscribed(val alertId: String, val subscriptionId: String): RepoAlertState()

    val isSubscribed: Boolean
        get() = this is Subscribed

    /**
     * True for both NotSubscribed and Subscribed.
     */
    val hasAlert: Boolean
        get() = this !is NoAlert

    val alertIdOrNull: String?
        get() = when(this) {
            is NotSubscribed -> alertId
            is Subscribed -> alertId
            NoAlert -> null
        }

    /**
     * Null for NoAlert and NotSubscribed alike.
     */
    val subscriptionIdOrNull: String?
        get() = (this as? Subscribed)?.subscriptionId
}
