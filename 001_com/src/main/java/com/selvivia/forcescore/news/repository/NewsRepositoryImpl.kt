/*
 * Keeps a local news cache of two tables (app updates and alert news) behind NewsDao, and talks to
 * a remote alerts service over Ktor HTTP. Cache reads merge both tables into one list sorted
 * newest first. Cache writes carry over each stored item's read flag, and freshness is judged from
 * the entities' cachedAt times. Network calls catch every exception and return it as
 * Result.failure instead of throwing. One Json instance serves two purposes: decoding response
 * bodies, and converting the string lists that app updates store as JSON text.
 */
package com.selvivia.forcescore.news.repository

import com.selvivia.forcescore.alerts.models.AlertDTO
import com.selvivia.forcescore.alerts.models.AlertSubscriptionDTO
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.news.AlertNewsEntity
import com.selvivia.forcescore.appdatabase.news.AppUpdateNewsEntity
import com.selvivia.forcescore.appdatabase.news.NewsDao
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.news.models.AlertNewsItem
import com.selvivia.forcescore.news.models.AppUpdateNewsItem
import com.selvivia.forcescore.news.models.NewsItem
import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Repository for news data management with local caching.
 * Also handles alerts data.
 */
class NewsRepositoryImpl(
    private val newsDao: NewsDao = AppDatabaseHolder.database.newsDao()
) : NewsRepository {

    /**
     * One HTTP client is created per repository instance and shared by all the alert and
     * subscription calls below.
     */
    private val client = createHttpClient()
    /**
     * ignoreUnknownKeys lets response bodies carry fields the DTOs lack without failing decode;
     * the mappers at the bottom also use this instance.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val baseUrl = "https://www.newsfeed.example"

    /**
     * CACHE_EXPIRATION_MS is 60 * 60 * 1000 = 3,600,000 ms.
     */
    companion object {
        // Cache expiration: 1 hour in milliseconds
        private const val CACHE_EXPIRATION_MS = 60 * 60 * 1000L
    }

    override fun getCachedNewsFlow(): Flow<List<NewsItem>> {
        // combine emits only after both DAO flows have emitted once, then again whenever either
        // table changes, so the merged list always reflects the latest of both.
        return combine(
            newsDao.getAllAppUpdates(),
            newsDao.getAllAlertNews()
        ) { appUpdates, alertNews ->
            val items = mutableListOf<NewsItem>()
            items.addAll(appUpdates.map { it.toNewsItem() })
            items.addAll(alertNews.map { it.toNewsItem() })
            // sortedByDescending is stable, so on equal dates app updates stay ahead of alert news
            // because they were added first.
            items.sortedByDescending { it.date }
        }
    }

    /**
     * One-shot snapshot with the same merge and order as getCachedNewsFlow.
     */
    override suspend fun getCachedNews(): List<NewsItem> {
        val appUpdates = newsDao.getAllAppUpdatesOnce()
        val alertNews = newsDao.getAllAlertNewsOnce()
        val items = mutableListOf<NewsItem>()
        items.addAll(appUpdates.map { it.toNewsItem() })
        items.addAll(alertNews.map { it.toNewsItem() })
        return items.sortedByDescending { it.date }
    }

    /**
     * Each incoming item costs one lookup query before the batch insert, so large lists mean many
     * reads.
     */
    override suspend fun cacheAppUpdates(updates: List<AppUpdateNewsItem>) {
        // Preserve isRead status from existing cache entries
        val entitiesWithReadStatus = updates.map { update ->
            val existing = newsDao.getAppUpdateById(update.id)
            // A stored flag always wins over the incoming one, in both directions. An item read
            // locally stays read when the server sends isRead = false, and a stored false also
            // overrides an incoming true. Only ids not yet cached take the incoming value.
            val preservedIsRead = existing?.isRead ?: update.isRead
            update.copy(isRead = preservedIsRead).toEntity()
        }
        newsDao.insertAppUpdates(entitiesWithReadStatus)
    }

    override suspend fun cacheAlertNews(news: List<AlertNewsItem>) {
        // Preserve isRead status from existing cache entries
        val entitiesWithReadStatus = news.map { item ->
            val existing = newsDao.getAlertNewsById(item.id)
            // Same rule as app updates: an existing row's isRead replaces the incoming value.
            val preservedIsRead = existing?.isRead ?: item.isRead
            item.copy(isRead = preservedIsRead).toEntity()
        }
        newsDao.insertAlertNews(entitiesWithReadStatus)
    }

    override suspend fun markAsRead(newsItem: NewsItem) {
        // Only these two subtypes are handled; any other NewsItem passes through without a
        // database write.
        when (newsItem) {
            is AppUpdateNewsItem -> newsDao.markAppUpdateAsRead(newsItem.id)
            is AlertNewsItem -> newsDao.markAlertNewsAsRead(newsItem.id)
        }
    }

    override suspend fun isCacheStale(): Boolean {
        val appUpdateCount = newsDao.getAppUpdateCount()
        val alertNewsCount = newsDao.getAlertNewsCount()

        // If no cached data, cache is stale
        if (appUpdateCount == 0 && alertNewsCount == 0) {
            // Both tables empty means there is nothing to show, so a refresh is requested.
            return true
        }

        // Stale when even the newest cached item is older than expiration
        val appUpdates = newsDao.getAllAppUpdatesOnce()
        val alertNews = newsDao.getAllAlertNewsOnce()

        // The ?: 0L covers one table being empty. Example: no app updates and newest alert at T
        // gives max(0, T) = T.
        val newestCacheTime = maxOf(
            appUpdates.maxOfOrNull { it.cachedAt } ?: 0L,
            alertNews.maxOfOrNull { it.cachedAt } ?: 0L
        )

        val currentTime = kotlin.time.Clock.System.now().toEpochMilliseconds()
        // The comparison is strict. Data exactly 3,600,000 ms old is still fresh; 3,600,001 ms old
        // is stale.
        return currentTime - newestCacheTime > CACHE_EXPIRATION_MS
    }

    override suspend fun clearExpiredCache() {
        // The cutoff is now minus one hour, and the same value goes to both tables' delete calls.
        val expirationThreshold = kotlin.time.Clock.System.now().toEpochMilliseconds() - CACHE_EXPIRATION_MS
        newsDao.deleteOldAppUpdates(expirationThreshold)
        newsDao.deleteOldAlertNews(expirationThreshold)
    }

    override suspend fun clearCache() {
        newsDao.deleteAllAppUpdates()
        newsDao.deleteAllAlertNews()
    }

    override fun hasUnreadNewsFlow(): Flow<Boolean> {
        // Only count news from the last 21 days
        val threshold = kotlin.time.Clock.System.now().toEpochMilliseconds() - (21 * 24 * 60 * 60 * 1000L)
        return newsDao.getUnreadNewsCount(threshold).map { count -> count > 0 }
    }

    // Alerts operations

    override suspend fun getLatestAlerts(deviceId: String, days: Int): Result<List<AlertDTO>> {
        // Network, status and body-decoding exceptions all end up as Result.failure.
        return try {
            val response: HttpResponse = client.get("$baseUrl/api/alerts/$deviceId/latest?days=$days")
            val alertData: Array<AlertDTO> = response.body()
            Result.success(alertData.toList())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun getAllAlerts(): Result<List<AlertDTO>> {
        return try {
            val url = "$baseUrl/api/alerts/"
            ForcesLog.d("NewsRepositoryImpl: Fetching $url")
            val response: HttpResponse = client.get(url)
            ForcesLog.d("NewsRepositoryImpl: Response status ${response.status} from $url")
            val alertData: Array<AlertDTO> = response.body()
            ForcesLog.d("NewsRepositoryImpl: Parsed ${alertData.size} alerts")
            Result.success(alertData.toList())
        } catch (e: Exception) {
            ForcesLog.d("NewsRepositoryImpl: Error fetching alerts: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Unlike the other calls, the body is read as text first so it can be logged before decoding.
     */
    override suspend fun getSubscriptions(deviceId: String): Result<List<AlertSubscriptionDTO>> {
        return try {
            val url = "$baseUrl/api/devices/$deviceId/subscriptions"
            ForcesLog.d("NewsRepositoryImpl: Fetching $url")
            val response: HttpResponse = client.get(url)
            ForcesLog.d("NewsRepositoryImpl: Response status ${response.status} from $url")
            // 404 means the device is unknown, so there are no subscriptions
            if (response.status == HttpStatusCode.NotFound) {
                ForcesLog.d("NewsRepositoryImpl: Device not found, returning empty subscriptions")
                return Result.success(emptyList())
            }
            val responseBody: String = response.body()
            ForcesLog.d("NewsRepositoryImpl: Subscriptions response body: $responseBody")
            // Decoding uses the lenient json instance rather than the client's own body
            // conversion.
            val subscriptions = json.decodeFromString<List<AlertSubscriptionDTO>>(responseBody)
            ForcesLog.d("NewsRepositoryImpl: Parsed ${subscriptions.size} subscriptions")
            Result.success(subscriptions)
        } catch (e: Exception) {
            ForcesLog.d("NewsRepositoryImpl: Error fetching subscriptions: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun subscribe(deviceId: String, alertId: String): Result<AlertSubscriptionDTO> {
        return try {
            val url = "$baseUrl/api/subscriptions/"
            ForcesLog.d("NewsRepositoryImpl: POSTing to $url with deviceId=$deviceId, alertId=$alertId")
            // The map is sent as a JSON object with the lowercase keys deviceid and alertid.
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                setBody(mapOf("deviceid" to deviceId, "alertid" to alertId))
            }
            ForcesLog.d("NewsRepositoryImpl: Subscribe response status: ${response.status}")
            val responseBody: String = response.body()
            ForcesLog.d("NewsRepositoryImpl: Subscribe response body: $responseBody")
            // The created subscription is decoded from the response text, so an error body that is
            // not a subscription object throws and becomes a failure.
            val subscription = json.decodeFromString<AlertSubscriptionDTO>(responseBody)
            Result.success(subscription)
        } catch (e: Exception) {
            ForcesLog.d("NewsRepositoryImpl: Error subscribing: ${e.message}")
            Result.failure(e)
        }
    }

    override suspend fun unsubscribe(subscriptionId: String): Result<Unit> {
        return try {
            // A status outside the success range is returned as a failure, as is a call that
            // throws.
            val response: HttpResponse = client.delete("$baseUrl/api/subscriptions/$subscriptionId")
            // isSuccess covers the 2xx range, so 204 with no body also counts as success.
            if (!response.status.isSuccess()) {
                return Result.failure(IllegalStateException("Unsubscribe failed with status ${response.status}"))
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // --- Mapper functions ---

    private fun AppUpdateNewsEntity.toNewsItem() = AppUpdateNewsItem(
        id = id,
        title = title,
        date = date,
        isRead = isRead,
        version = version,
        changes = json.decodeFromString<List<String>>(changes),
        platformSpecificChanges = json.decodeFromString<List<String>>(platformChanges)
    )

    /**
     * A direct field copy with no conversion, apart from steamGameUrl becoming steamGameURL.
     */
    private fun AlertNewsEntity.toNewsItem() = AlertNewsItem(
        id = id,
        title = title,
        date = date,
        isRead = isRead,
        alertId = alertId,
        alertName = alertName,
        sourceUrl = sourceUrl,
        previewImageUrl = previewImageUrl,
        thumbnailUrl = thumbnailUrl,
        snippet = snippet,
        groupName = groupName,
        steamGameURL = steamGameUrl
    )

    /**
     * The inverse of the app-update mapper. Encoding then decoding the lists returns the same
     * strings in the same order.
     */
    private fun AppUpdateNewsItem.toEntity() = AppUpdateNewsEntity(
        id = id,
        title = title,
        date = date,
        version = version,
        changes = json.encodeToString(changes),
        platformChanges = json.encodeToString(platformSpecificChanges),
        isRead = isRead
    )

    /**
     * isRead is copied through, so the value chosen in cacheAlertNews is what gets stored.
     */
    private fun AlertNewsItem.toEntity() = AlertNewsEntity(
        id = id,
        title = title,
        date = date,
        alertId = alertId,
        alertName = alertName,
        sourceUrl = sourceUrl,
        previewImageUrl = previewImageUrl,
        thumbnailUrl = thumbnailUrl,
        snippet = snippet,
        groupName = groupName,
        steamGameUrl = steamGameURL,
        isRead = isRead
    )
}
