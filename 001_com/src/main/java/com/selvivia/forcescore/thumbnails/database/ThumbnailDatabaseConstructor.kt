package com.selvivia.forcescore.thumbnails.database

import androidx.room.RoomDatabaseConstructor

/**
 * Room's compiler generates the actual object for each platform, so no handwritten actual exists.
 */
@Suppress("KotlinNoActualForExpect")
expect object ThumbnailDatabaseConstructor : RoomDatabaseConstructor<ThumbnailDatabase> {
    override fun initialize(): ThumbnailDatabase
}
