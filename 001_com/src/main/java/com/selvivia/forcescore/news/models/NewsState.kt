/*
 * Describes the news screen as one immutable snapshot: items, loading and refresh flags, error,
 * subscriptions and a group filter. The derived lists are getters, so each read rescans newsItems.
 */
package com.selvivia.forcescore.news.models

data class NewsState(
    val newsItems: List<NewsItem> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val isPro: Boolean = false,
    val subscribedAlertIds: Set<String> = emptySet(),
    val selectedGroupFilter: String? = null, // null means show all groups
    val availableGroups: List<String> = emptyList()
) {
    val hasNews: Boolean get() = newsItems.isNotEmpty()
    
    val appUpdates: List<AppUpdateNewsItem>
        get() = newsItems.filterIsInstance<AppUpdateNewsItem>()
    
    val alertNews: List<AlertNewsItem>
        get() = newsItems.filterIsInstance<AlertNewsItem>()
    
    val filteredNewsItems: List<NewsItem>
        get() = if (selectedGroupFilter == null) {
            newsItems
        } else {
            // A filter of "App Updates" keeps only AppUpdateNewsItem entries; any other value
            // keeps alerts whose groupName matches it exactly, dropping every app update.
            newsItems.filter { newsItem ->
                when (newsItem) {
                    is AppUpdateNewsItem -> selectedGroupFilter == "App Updates"
                    is AlertNewsItem -> newsItem.groupName == selectedGroupFilter
                }
            }
        }
}
