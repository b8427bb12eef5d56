/*
 * Describes one cached app update row in table app_update_news, keyed by id, with the version and
 * two change texts stored as plain strings.
 */
package com.selvivia.forcescore.appdatabase.news

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock

/**
 * Entity representing App Update newsfeed items.
 * Tracks app version updates and their changes.
 */
@Entity(
    tableName = "app_update_news",
    indices = [
        Index(value = ["date"])
    ]
)
/**
 * Re-inserting an existing id through the DAO's REPLACE insert overwrites isRead. cachedAt is
 * stamped when the object is built, which resets the age that deleteOldAppUpdates compares.
 */
data class AppUpdateNewsEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "title")
    val title: String,

    @ColumnInfo(name = "date")
    val date: Long,

    @ColumnInfo(name = "version")
    val version: String,

    @ColumnInfo(name = "changes")
    val changes: String,

    @ColumnInfo(name = "platform_changes")
    val platformChanges: String,

    @ColumnInfo(name = "is_read", defaultValue = "0")
    val isRead: Boolean = false,

    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = Clock.System.now().toEpochMilliseconds()
)
