/*
 * Bundles the push toggle, alert group list and loading flag for notification settings.
 */
package com.selvivia.forcescore.news.models

data class NotificationSettings(
    val pushEnabled: Boolean = false,
    val alertGroups: List<AlertGroup> = emptyList(),
    val isLoading: Boolean = false
)
