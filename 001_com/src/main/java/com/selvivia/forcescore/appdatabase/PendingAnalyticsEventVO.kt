/*
 * Describes one queued analytics event row. id defaults to 0, so that the insert assigns a new id,
 * and queuedAt sets the queue order.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on queuedAt serves the ORDER BY queuedAt used when reading the oldest events and when
 * trimming the queue.
 */
@Entity(tableName = "pending_analytics_events", indices = [Index("queuedAt")])
data class PendingAnalyticsEventVO(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "name")
    val name: String,
    @ColumnInfo(name = "paramsJson")
    val paramsJson: String? = null,
    @ColumnInfo(name = "deviceId")
    val deviceId: String? = null,
    @ColumnInfo(name = "platform")
    val platform: String,
    @ColumnInfo(name = "appVersion")
    val appVersion: String? = null,
    @ColumnInfo(name = "occurredAt")
    val occurredAt: Long,
    @ColumnInfo(name = "environment")
    val environment: String? = null,
    @ColumnInfo(name = "queuedAt")
    val queuedAt: Long,
)
