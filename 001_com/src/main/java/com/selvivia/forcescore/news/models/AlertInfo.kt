package com.selvivia.forcescore.news.models

/**
 * Represents an alert with its subscription state
 */
data class AlertInfo(
    val id: String,
    val name: String,
    val latestTitle: String? = null,
    val latestUrl: String? = null,
    val thumbnailUrl: String? = null,
    val isSubscribed: Boolean = false,
    val subscriptionId: String? = null,
)
