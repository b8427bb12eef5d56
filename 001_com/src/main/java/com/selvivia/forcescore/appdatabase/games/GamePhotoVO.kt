package com.selvivia.forcescore.appdatabase.games

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A gallery photo of a game, stored inline as JPEG bytes. Deleting the game deletes its photos.
 * tags holds the encoded tag ids (GamePhotoTags).
 */
@Entity(
    tableName = "game_photos",
    foreignKeys = [ForeignKey(entity = GameVO::class, parentColumns = ["id"], childColumns = ["gameId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("gameId")],
)
data class GamePhotoVO(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "gameId")
    val gameId: Long,
    @ColumnInfo(name = "imageData", typeAffinity = ColumnInfo.BLOB)
    val imageData: ByteArray,
    @ColumnInfo(name = "caption")
    val caption: String? = null,
    @ColumnInfo(name = "tags")
    val tags: String? = null,
    @ColumnInfo(name = "createdAt")
    val createdAt: Long = kotlin.time.Clock.System.now().toEpochMilliseconds(),
)
