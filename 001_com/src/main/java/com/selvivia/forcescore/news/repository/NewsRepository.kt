package com.selvivia.forcescore.news.repository

import com.selvivia.forcescore.alerts.models.AlertDTO
import com.selvivia.forcescore.alerts.models.AlertSubscriptionDTO
import com.selvivia.forcescore.news.models.AlertNewsItem
import com.selvivia.forcescore.news.models.AppUpdateNewsItem
import com.selvivia.forcescore.news.models.NewsItem
import kotlinx.coroutines.flow.Flow

/**
 * News feed and alerts: the local cache of app-update and alert news, and the alert
 * subscriptions of this device.
 */
interface NewsRepository {
    fun getCachedNewsFlow(): Flow<List<NewsItem>>
    suspend fun getCachedNews(): List<NewsItem>
    suspend fun cacheAppUpdates(updates: List<AppUpdateNewsItem>)
    suspend fun cacheAlertNews(news: List<AlertNewsItem>)
    suspend fun markAsRead(newsItem: NewsItem)
    suspend fun isCacheStale(): Boolean
    suspend fun clearExpiredCache()
    suspend fun clearCache()
    fun hasUnreadNewsFlow(): Flow<Boolean>
    suspend fun getLatestAlerts(deviceId: String, days: Int): Result<List<AlertDTO>>
    suspend fun getAllAlerts(): Result<List<AlertDTO>>
    suspend fun getSubscriptions(deviceId: String): Result<List<AlertSubscriptionDTO>>
    suspend fun subscribe(deviceId: String, alertId: String): Result<AlertSubscriptionDTO>
    suspend fun unsubscribe(subscriptionId: String): Result<Unit>
}
