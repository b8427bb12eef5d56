package com.selvivia.forcescore.appdatabase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Queue of analytics events awaiting upload. Rows are read oldest-first and
 * deleted by id; [trimToMax] drops the oldest rows beyond a size cap.
 */
@Dao
interface PendingAnalyticsEventDAO {
    @Insert suspend fun insert(event: PendingAnalyticsEventVO): Long

    @Query("SELECT * FROM pending_analytics_events ORDER BY queuedAt ASC LIMIT :limit")
    suspend fun oldest(limit: Int): List<PendingAnalyticsEventVO>

    @Query("DELETE FROM pending_analytics_events WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM pending_analytics_events")
    suspend fun count(): Int

    @Query(
        """
        DELETE FROM pending_analytics_events WHERE id IN (
            SELECT id FROM pending_analytics_events ORDER BY queuedAt ASC
            LIMIT MAX(0, (SELECT COUNT(*) FROM pending_analytics_events) - :maxSize)
        )
    """
    )
    /**
     * Deletes the oldest count minus maxSize rows. MAX(0, ...) is needed because a negative LIMIT
     * in SQLite means no limit. For example, 120 rows with maxSize 100 removes 20 rows, and 50
     * rows removes none.
     */
    suspend fun trimToMax(maxSize: Int)
}
