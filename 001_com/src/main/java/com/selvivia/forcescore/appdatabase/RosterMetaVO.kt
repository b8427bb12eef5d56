package com.selvivia.forcescore.appdatabase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlin.time.Clock

/**
 * Stores lightweight metadata for a roster file.
 *
 * A row is written via [RosterMetaRepository.record] or [RosterMetaRepository.upsert].
 *
 * @property filePath       The file path — also the primary key.
 * @property gameSystemName The game-system short name, copied from [com.selvivia.forcesmodels.ForceInterface.gameSystem].
 * @property catalogueNames A comma-separated list of each subdivision's force catalogue name.
 * @property lastOpened     Epoch-millisecond timestamp; defaults to the time the record is created.
 * @property cost           The primary cost of the roster as a string.
 * @property syncedRosterId ID of the remote roster this record is synced with, if any.
 */
@Entity(tableName = "roster_metas")
data class RosterMetaVO(

    @PrimaryKey
    @ColumnInfo(name = "filePath")
    val filePath: String,

    @ColumnInfo(name = "gameSystemName")
    val gameSystemName: String,

    @ColumnInfo(name = "catalogueNames")
    val catalogueNames: String,

    @ColumnInfo(name = "lastOpened")
    val lastOpened: Long = Clock.System.now().toEpochMilliseconds(),

    @ColumnInfo(name = "cost")
    val cost: String? = null,

    @ColumnInfo(name = "notes")
    val notes: String? = null,

    @ColumnInfo(name = "syncedRosterId")
    val syncedRosterId: String? = null,

    @ColumnInfo(name = "syncPushFailed", defaultValue = "0")
    val syncPushFailed: Boolean = false,

    @ColumnInfo(name = "syncedUpdatedAt")
    val syncedUpdatedAt: String? = null,

    @ColumnInfo(name = "name")
    val name: String? = null
)
