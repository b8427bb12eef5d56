/*
 * Hands Room the database instance by returning the generated implementation class.
 */
package com.selvivia.forcescore.thumbnails.database

import androidx.room.RoomDatabaseConstructor

@Suppress("KotlinNoActualForExpect")
object ThumbnailDatabaseConstructor : RoomDatabaseConstructor<ThumbnailDatabase> {
    override fun initialize(): ThumbnailDatabase = ThumbnailDatabase_Impl()
}
