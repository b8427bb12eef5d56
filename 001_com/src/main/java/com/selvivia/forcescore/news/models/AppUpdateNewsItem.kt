package com.selvivia.forcescore.news.models

/**
 * Represents an app update notification.
 * Contains version information and changelog details.
 */
data class AppUpdateNewsItem(
    override val id: String,
    override val title: String,
    override val date: Long,
    override val isRead: Boolean = false,
    val version: String,
    val changes: List<String>,
    val platformSpecificChanges: List<String> = emptyList()
) : NewsItem()
