/*
 * Builds the news feed state that the UI observes. It merges app release notes from a day window
 * with, for pro users who have a device id, alerts fetched from the repository, and sorts the
 * result newest first. It keeps read flags from both the in-memory list and the repository cache.
 * It also collects the group labels used for filtering. Call initialize first: until it has set
 * isPro and a device id, every load shows only app updates.
 */
package com.selvivia.forcescore.news.viewmodels

import com.selvivia.forcescore.alerts.models.AlertDTO
import com.selvivia.forcescore.news.models.AlertNewsItem
import com.selvivia.forcescore.news.models.AppUpdateNewsItem
import com.selvivia.forcescore.news.models.NewsItem
import com.selvivia.forcescore.news.models.NewsState
import com.selvivia.forcescore.news.repository.NewsRepository
import com.selvivia.forcesmodels.helpers.EngineVersionHelper
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * isAndroid and isDesktop choose which platform change list each release contributes. Desktop is
 * checked first, so it wins when both are true, and iOS is used when neither is.
 */
open class NewsViewModel(
    private val newsRepository: NewsRepository,
    private val isAndroid: Boolean = true,
    private val isDesktop: Boolean = false
) : ViewModel() {

    /**
     * This is the single source of state. Every method writes it by copying the current value, so
     * fields it does not touch are kept.
     */
    private val _newsState = MutableStateFlow(NewsState())
    @NativeCoroutinesState
    val newsState: StateFlow<NewsState> = _newsState.asStateFlow()

    /**
     * Stays null until initialize sets it. While it is null, loads skip alerts entirely.
     */
    private var deviceId: String? = null

    /**
     * isPro and deviceId are stored before loadNews runs, because loadNews reads both to choose
     * between the app-updates-only path and the merged path.
     */
    fun initialize(deviceId: String?, isPro: Boolean) {
        this.deviceId = deviceId

        _newsState.value = _newsState.value.copy(isPro = isPro)

        loadNews()
    }

    /**
     * It clears errorMessage and raises isLoading before fetching. A thrown exception lowers
     * isLoading and stores its message, or a fixed fallback. Alert fetch failures never reach the
     * catch, because loadAlertNews turns them into an empty list.
     */
    fun loadNews(days: Int = 21) {
        viewModelScope.coroutineScope.launch {
            _newsState.value = _newsState.value.copy(isLoading = true, errorMessage = null)

            try {
                val appUpdateItems = loadAppUpdates(days)

                val currentState = _newsState.value
                // On this path read flags come only from the cache, applied inside loadAppUpdates;
                // keepReadMarks is not used.
                if (!currentState.isPro || deviceId == null) {
                    val availableGroups = extractAvailableGroups(appUpdateItems)
                    _newsState.value = currentState.copy(
                        newsItems = appUpdateItems.sortedByDescending { it.date },
                        isLoading = false,
                        availableGroups = availableGroups
                    )
                    return@launch
                }

                val alertNewsItems = loadAlertNews(deviceId!!, days)
                // Both kinds are merged into one list ordered by epoch-millis date, newest first.
                val allNews = (appUpdateItems + alertNewsItems).sortedByDescending { it.date }
                val availableGroups = extractAvailableGroups(allNews)

                // The state is read again here, after the suspending loads, so read marks set by
                // markAsRead during the load are carried over by keepReadMarks.
                _newsState.value.let {
                    _newsState.value = it.copy(
                        newsItems = keepReadMarks(allNews, it.newsItems),
                        isLoading = false,
                        availableGroups = availableGroups
                    )
                }
            } catch (e: Exception) {
                _newsState.value = _newsState.value.copy(
                    isLoading = false,
                    errorMessage = e.message ?: "Failed to load news"
                )
            }
        }
    }

    /**
     * This follows the same steps as loadNews but toggles isRefreshing and uses its own fallback
     * error message.
     */
    fun refreshNews(days: Int = 21) {
        viewModelScope.coroutineScope.launch {
            _newsState.value = _newsState.value.copy(isRefreshing = true, errorMessage = null)

            try {
                val appUpdateItems = loadAppUpdates(days)

                val currentState = _newsState.value
                if (!currentState.isPro || deviceId == null) {
                    val availableGroups = extractAvailableGroups(appUpdateItems)
                    _newsState.value = currentState.copy(
                        newsItems = appUpdateItems.sortedByDescending { it.date },
                        isRefreshing = false,
                        availableGroups = availableGroups
                    )
                    return@launch
                }

                val alertNewsItems = loadAlertNews(deviceId!!, days)
                val allNews = (appUpdateItems + alertNewsItems).sortedByDescending { it.date }
                val availableGroups = extractAvailableGroups(allNews)

                _newsState.value.let {
                    _newsState.value = it.copy(
                        newsItems = keepReadMarks(allNews, it.newsItems),
                        isRefreshing = false,
                        availableGroups = availableGroups
                    )
                }
            } catch (e: Exception) {
                _newsState.value = _newsState.value.copy(
                    isRefreshing = false,
                    errorMessage = e.message ?: "Failed to refresh news"
                )
            }
        }
    }

    /**
     * The in-memory flag is set first so the UI updates at once; persisting runs afterwards in its
     * own coroutine. Only the two known item types are copied, and every item sharing the id is
     * marked.
     */
    fun markAsRead(newsItem: NewsItem) {
        val currentState = _newsState.value
        val updatedItems = currentState.newsItems.map { item ->
            when {
                item.id == newsItem.id && item is AppUpdateNewsItem -> item.copy(isRead = true)
                item.id == newsItem.id && item is AlertNewsItem -> item.copy(isRead = true)
                else -> item
            }
        }
        _newsState.value = currentState.copy(newsItems = updatedItems)
        viewModelScope.coroutineScope.launch { newsRepository.markAsRead(newsItem) }
    }

    /** The ids of the news the cache holds as read: [markAsRead] stores the flag there, so it lasts across a restart. */
    private suspend fun storedReadIds(): Set<String> = newsRepository.getCachedNews().filter { it.isRead }.mapTo(HashSet()) { it.id }

    /**
     * The selected group is only stored here; this class does not filter newsItems by it.
     */
    fun setGroupFilter(group: String?) {
        _newsState.value = _newsState.value.copy(selectedGroupFilter = group)
    }

    /**
     * It gathers the ids already read in the current list and sets isRead on matching items in the
     * new list. It never clears a flag, so an item read before a reload stays read.
     */
    private fun keepReadMarks(items: List<NewsItem>, current: List<NewsItem>): List<NewsItem> {
        val read = current.filter { (it is AppUpdateNewsItem && it.isRead) || (it is AlertNewsItem && it.isRead) }
            .mapTo(HashSet()) { it.id }
        return items.map { item ->
            when {
                item.id in read && item is AppUpdateNewsItem -> item.copy(isRead = true)
                item.id in read && item is AlertNewsItem -> item.copy(isRead = true)
                else -> item
            }
        }
    }

    private suspend fun loadAppUpdates(days: Int = 21): List<AppUpdateNewsItem> {
        // With days = 21, 21·24·60·60 = 1,814,400, times 1000 gives 1,814,400,000 ms subtracted
        // from now.
        val cutoffTimestamp = Clock.System.now().toEpochMilliseconds() - (days * 24 * 60 * 60 * 1000L)

        val releases = EngineVersionHelper.releases()

        // Releases are compared at their UTC midnight. A release dated exactly 21 days ago is
        // dropped unless now is itself UTC midnight, since the cutoff carries the current time of
        // day.
        val items = releases
            .filter { release ->
                val releaseTimestamp = release.releaseDate
                    .atStartOfDayIn(TimeZone.UTC)
                    .toEpochMilliseconds()
                releaseTimestamp >= cutoffTimestamp
            }
            .map { release ->
                val platformChanges = when {
                    isDesktop -> release.desktopChanges
                    isAndroid -> release.androidChanges
                    else -> release.iosChanges
                }

                // The id depends only on the version, so the same release gets the same id on
                // every load and cached read flags match it.
                AppUpdateNewsItem(
                    id = "app_update_${release.version}",
                    title = "Forces ${release.version}",
                    date = release.releaseDate
                        .atStartOfDayIn(TimeZone.UTC)
                        .toEpochMilliseconds(),
                    version = release.version,
                    changes = release.changes,
                    platformSpecificChanges = platformChanges
                )
            }
        // Cached so that a read mark has its row to be stored in; the cache keeps stored flags.
        newsRepository.cacheAppUpdates(items)
        // The stored flags are read back after caching, so marks saved in earlier runs are applied
        // to the fresh items.
        val read = storedReadIds()
        return items.map { if (it.id in read) it.copy(isRead = true) else it }
    }

    private suspend fun loadAlertNews(deviceId: String, days: Int): List<AlertNewsItem> {
        val result = newsRepository.getLatestAlerts(deviceId, days)

        // A failed fetch yields no alerts and no error message, so app updates still show.
        if (result.isFailure) {
            return emptyList()
        }

        val alerts = result.getOrThrow()

        // Alerts without a latestURL are left out.
        val items = alerts.mapNotNull { alert ->
            createAlertNewsItem(alert)
        }
        newsRepository.cacheAlertNews(items)
        val read = storedReadIds()
        return items.map { if (it.id in read) it.copy(isRead = true) else it }
    }

    private fun createAlertNewsItem(alert: AlertDTO): AlertNewsItem? {
        val latestURL = alert.latestURL ?: return null

        // A missing or unparsable date falls back to now, which puts that alert at the top of the
        // newest-first list.
        val dateMillis = alert.dateLastUpdated?.let { dateString ->
            try {
                Instant.parse(dateString).toEpochMilliseconds()
            } catch (e: Exception) {
                null
            }
        } ?: Clock.System.now().toEpochMilliseconds()

        // The id includes the update date, so a newly updated alert gets a new id and shows
        // unread. With id 42 and no date it becomes alert_42_unknown.
        val newsId = "alert_${alert.id}_${alert.dateLastUpdated ?: "unknown"}"

        return AlertNewsItem(
            id = newsId,
            title = alert.latestTitle ?: alert.name,
            date = dateMillis,
            alertId = alert.id ?: "",
            alertName = alert.name,
            sourceUrl = latestURL,
            previewImageUrl = alert.headerImageURL,
            thumbnailUrl = alert.thumbnailURL,
            groupName = alert.group,
            steamGameURL = alert.steamGameURL
        )
    }

    /**
     * The set drops duplicate group names. The App Updates label is added only when at least one
     * app update is present.
     */
    private fun extractAvailableGroups(newsItems: List<NewsItem>): List<String> {
        val groups = mutableSetOf<String>()

        val hasAppUpdates = newsItems.any { it is AppUpdateNewsItem }
        if (hasAppUpdates) {
            groups.add("App Updates")
        }

        newsItems
            .filterIsInstance<AlertNewsItem>()
            .mapNotNull { it.groupName }
            .forEach { groups.add(it) }

        // The App Updates label is keyed as an empty string, which sorts before any non-empty
        // name, so it comes first and the alert groups follow in alphabetical order.
        return groups.toList().sortedBy { if (it == "App Updates") "" else it }
    }
}
