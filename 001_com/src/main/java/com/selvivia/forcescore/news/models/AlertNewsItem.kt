package com.selvivia.forcescore.news.models

/**
 * Represents a news item produced by an alert.
 * Contains the content data for a specific alert.
 */
data class AlertNewsItem(
    override val id: String,
    override val title: String,
    override val date: Long,
    override val isRead: Boolean = false,
    val alertId: String, // Reference to the alert configuration
    val alertName: String, // Name of the parent alert
    val sourceUrl: String,
    val previewImageUrl: String? = null,
    val thumbnailUrl: String? = null,
    val snippet: String? = null,
    val groupName: String? = null,
    val steamGameURL: String? = null
) : NewsItem()
