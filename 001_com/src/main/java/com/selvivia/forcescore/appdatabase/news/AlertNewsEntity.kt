/*
 * Describes one cached alert news row in table alert_news, keyed by id. The indexes on date and
 * alert_id serve the DAO's newest-first listing and its per-alert lookup and delete queries.
 */
package com.selvivia.forcescore.appdatabase.news

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/**
 * Entity representing news/announcements for alerts, cached locally.
 *
 * Uses flattened fields rather than embedded objects.
 */
@Entity(
    tableName = "alert_news",
    indices = [
        Index(value = ["date"]),
        Index(value = ["alert_id"])
    ]
)
/**
 * Because id is the primary key and the DAO inserts with REPLACE, re-inserting a fetched item
 * overwrites the stored row, including isRead. cachedAt is read from the clock when the object is
 * built, so re-inserting also restarts the age that deleteOldAlertNews checks.
 */
data class AlertNewsEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "title")
    val title: String,

    @ColumnInfo(name = "date")
    val date: Long,

    @ColumnInfo(name = "alert_id")
    val alertId: String,

    @ColumnInfo(name = "alert_name")
    val alertName: String,

    @ColumnInfo(name = "source_url")
    val sourceUrl: String,

    @ColumnInfo(name = "preview_image_url")
    val previewImageUrl: String? = null,

    @ColumnInfo(name = "thumbnail_url")
    val thumbnailUrl: String? = null,

    @ColumnInfo(name = "snippet")
    val snippet: String? = null,

    @ColumnInfo(name = "group_name")
    val groupName: String? = null,

    @ColumnInfo(name = "steam_game_url")
    val steamGameUrl: String? = null,

    @ColumnInfo(name = "is_read", defaultValue = "0")
    val isRead: Boolean = false,

    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = Clock.System.now().toEpochMilliseconds()
)
