/*
 * Reads and writes the two news caches, app_update_news and alert_news, through parallel query
 * sets: Flow lists that re-emit on change, one-shot snapshots, REPLACE inserts, read flags and
 * deletes. Age-based deletes compare cached_at, the local store time, not the item's date. The
 * statistics queries span both tables, and the unread count is a Flow that Room re-runs when
 * either table changes.
 */
package com.selvivia.forcescore.appdatabase.news

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO for both app update newsfeed items and alert newsfeed items.
 */
@Dao
interface NewsDao {
    // ==================== App Update Newsfeed ====================

    @Query("SELECT * FROM app_update_news ORDER BY date DESC")
    fun getAllAppUpdates(): Flow<List<AppUpdateNewsEntity>>

    /**
     * Gives a single snapshot in the same newest-first order as the Flow above, and returns an
     * empty list when the table is empty.
     */
    @Query("SELECT * FROM app_update_news ORDER BY date DESC")
    suspend fun getAllAppUpdatesOnce(): List<AppUpdateNewsEntity>

    @Query("SELECT * FROM app_update_news WHERE id = :id")
    suspend fun getAppUpdateById(id: String): AppUpdateNewsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppUpdates(updates: List<AppUpdateNewsEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppUpdate(update: AppUpdateNewsEntity)

    /**
     * isRead defaults to true, so pass false to mark an item unread; an unknown id changes no row.
     */
    @Query("UPDATE app_update_news SET is_read = :isRead WHERE id = :id")
    suspend fun markAppUpdateAsRead(id: String, isRead: Boolean = true)

    @Query("DELETE FROM app_update_news")
    suspend fun deleteAllAppUpdates()

    /**
     * Rows whose cached_at equals the timestamp are kept, and the item's own date plays no part.
     */
    @Query("DELETE FROM app_update_news WHERE cached_at < :timestamp")
    suspend fun deleteOldAppUpdates(timestamp: Long)

    // ==================== Alert Newsfeed ====================

    @Query("SELECT * FROM alert_news ORDER BY date DESC")
    fun getAllAlertNews(): Flow<List<AlertNewsEntity>>

    @Query("SELECT * FROM alert_news ORDER BY date DESC")
    suspend fun getAllAlertNewsOnce(): List<AlertNewsEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM alert_news WHERE id = :id")
    suspend fun getAlertNewsById(id: String): AlertNewsEntity?

    @Query("SELECT * FROM alert_news WHERE alert_id = :alertId ORDER BY date DESC")
    suspend fun getAlertNewsByAlertId(alertId: String): List<AlertNewsEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlertNews(news: List<AlertNewsEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlertNewsItem(news: AlertNewsEntity)

    @Query("UPDATE alert_news SET is_read = :isRead WHERE id = :id")
    suspend fun markAlertNewsAsRead(id: String, isRead: Boolean = true)

    @Query("DELETE FROM alert_news")
    suspend fun deleteAllAlertNews()

    @Query("DELETE FROM alert_news WHERE cached_at < :timestamp")
    suspend fun deleteOldAlertNews(timestamp: Long)

    /**
     * Removes every news row for one alert, matching on the indexed alert_id column.
     */
    @Query("DELETE FROM alert_news WHERE alert_id = :alertId")
    suspend fun deleteAlertNewsByAlertId(alertId: String)

    // ==================== Statistics ====================

    @Query("SELECT COUNT(*) FROM app_update_news")
    suspend fun getAppUpdateCount(): Int

    @Query("SELECT COUNT(*) FROM alert_news")
    suspend fun getAlertNewsCount(): Int

    /**
     * UNION drops equal rows and LIMIT 1 applies to the combined result, so null comes back when
     * the id matches no row in either table.
     */
    @Query("""
        SELECT is_read FROM app_update_news WHERE id = :id
        UNION
        SELECT is_read FROM alert_news WHERE id = :id
        LIMIT 1
    """)
    suspend fun isNewsItemRead(id: String): Boolean?

    @Query("""
        SELECT (SELECT COUNT(*) FROM app_update_news WHERE is_read = 0 AND date >= :cutoffTime) +
               (SELECT COUNT(*) FROM alert_news WHERE is_read = 0 AND date >= :cutoffTime)
    """)
    /**
     * Counts unread rows dated at or after cutoffTime in each table and adds the two counts, for
     * example 2 updates plus 3 alerts gives 5.
     */
    fun getUnreadNewsCount(cutoffTime: Long): Flow<Int>
}
