package com.selvivia.forcescore.news.models

/**
 * Sealed class representing any item that can appear in the news view.
 * Each subclass represents a different type of news item.
 */
sealed class NewsItem {
    abstract val id: String
    abstract val title: String
    abstract val date: Long
    /**
     * Both shown subclasses default this to false when omitted.
     */
    abstract val isRead: Boolean
}
