package com.selvivia.forcescore.news.models

/**
 * Represents a group of alerts by category
 */
data class AlertGroup(
    val id: String,
    val name: String?,
    val alerts: List<AlertInfo>,
) {
    /**
     * Check if any alerts in this group are subscribed
     */
    val hasSubscriptions: Boolean
        get() = alerts.any { it.isSubscribed }

    /**
     * Get count of subscribed alerts in this group
     */
    val subscriptionCount: Int
        get() = alerts.count { it.isSubscribed }
}
