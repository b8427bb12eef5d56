/*
 * Maps cached unit thumbnails between the domain UnitThumbnail and a Room row, field for field.
 * from() builds the row to store, and toUnitThumbnail() rebuilds the domain value on read. The
 * only field that changes form is status, which is kept as text. The unique index on
 * normalizedName and gameSystemId means a second row for the same name and system cannot be
 * stored, even under a new id.
 */
package com.selvivia.forcescore.thumbnails.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail

/**
 * Room row of a cached unit thumbnail; one per normalized unit name and game system.
 * status holds the [ThumbnailStatus] name.
 */
@Entity(
    tableName = "unit_thumbnails",
    indices = [Index(value = ["normalizedName", "gameSystemId"], unique = true)]
)
class UnitThumbnailEntity(
    @PrimaryKey
    val id: String,
    val unitName: String,
    val normalizedName: String,
    val gameSystemId: String,
    val sourceUrl: String?,
    val thumbnailData: ByteArray?,
    val lastUpdated: Long,
    val searchQuery: String?,
    val status: String,
    val isUserProvided: Boolean,
) {
    /** An unknown stored status reads as ERROR. */
    fun toUnitThumbnail(): UnitThumbnail = UnitThumbnail(
        id = id,
        unitName = unitName,
        normalizedName = normalizedName,
        gameSystemId = gameSystemId,
        sourceUrl = sourceUrl,
        thumbnailData = thumbnailData,
        lastUpdated = lastUpdated,
        searchQuery = searchQuery,
        status = ThumbnailStatus.entries.firstOrNull { it.name == status } ?: ThumbnailStatus.ERROR,
        isUserProvided = isUserProvided,
    )

    companion object {
        // Status is stored by its enum name, which toUnitThumbnail matches exactly, so a round
        // trip gives back the same status. Renaming an enum constant would make rows stored under
        // the old name read as ERROR.
        fun from(thumbnail: UnitThumbnail): UnitThumbnailEntity = UnitThumbnailEntity(
            id = thumbnail.id,
            unitName = thumbnail.unitName,
            normalizedName = thumbnail.normalizedName,
            gameSystemId = thumbnail.gameSystemId,
            sourceUrl = thumbnail.sourceUrl,
            thumbnailData = thumbnail.thumbnailData,
            lastUpdated = thumbnail.lastUpdated,
            searchQuery = thumbnail.searchQuery,
            status = thumbnail.status.name,
            isUserProvided = thumbnail.isUserProvided,
        )
    }
}
