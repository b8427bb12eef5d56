/*
 * Adapts the thumbnail DAO to the UnitThumbnailCache interface, converting between UnitThumbnail
 * and UnitThumbnailEntity in both directions. Every method reaches the DAO through
 * ThumbnailDatabaseHolder, so initialize() must run before any call. The class keeps no state of
 * its own.
 */
package com.selvivia.forcescore.thumbnails.cache

import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.database.UnitThumbnailDao
import com.selvivia.forcescore.thumbnails.database.UnitThumbnailEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of UnitThumbnailCache using Room database.
 */
class UnitThumbnailCacheImpl : UnitThumbnailCache {

    /**
     * Looked up again on each access rather than stored, so building this class before
     * initialization is fine. Only method calls fail, with the holder's IllegalStateException.
     */
    private val dao: UnitThumbnailDao
        get() = ThumbnailDatabaseHolder.database.unitThumbnailDao()

    override suspend fun get(normalizedName: String, gameSystemId: String): UnitThumbnail? {
        // Returns null when the DAO finds no matching row.
        return dao.getThumbnail(normalizedName, gameSystemId)?.toUnitThumbnail()
    }

    override suspend fun getAll(
        normalizedNames: List<String>,
        gameSystemId: String
    ): List<UnitThumbnail> {
        return dao.getThumbnails(normalizedNames, gameSystemId).map { it.toUnitThumbnail() }
    }

    override suspend fun save(thumbnail: UnitThumbnail) {
        dao.insertThumbnail(UnitThumbnailEntity.from(thumbnail))
    }

    override suspend fun saveAll(thumbnails: List<UnitThumbnail>) {
        dao.insertThumbnails(thumbnails.map { UnitThumbnailEntity.from(it) })
    }

    override suspend fun delete(id: String) {
        dao.deleteThumbnail(id)
    }

    override suspend fun clear() {
        dao.deleteAll()
    }

    override suspend fun clearNonUserProvided() {
        dao.deleteNonUserProvided()
    }

    override fun observe(
        normalizedNames: List<String>,
        gameSystemId: String
    ): Flow<List<UnitThumbnail>> {
        // The outer map converts each list the flow emits; the inner map converts each entity in
        // it.
        return dao.observeThumbnails(normalizedNames, gameSystemId).map { entities ->
            entities.map { it.toUnitThumbnail() }
        }
    }

    override suspend fun count(): Int = dao.count()

    override suspend fun estimateCacheSize(): Long = dao.estimateCacheSize()

    override suspend fun countUserProvided(): Int = dao.countUserProvided()
}
