/*
 * Holds catalogues in memory by string key and empties itself when the repository generation
 * changes. Every member but clear first calls sync, which compares the remembered generation with
 * RepositoryChangeTracker.current and, on a mismatch, clears the map and adopts the new value, so
 * entries stored under an older generation are never returned.
 */
package com.selvivia.forcescore.cache

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.repository.RepositoryChangeTracker

/**
 * Instance-scoped catalogue cache that auto-clears on repository generation changes.
 */
class CatalogueCache {

    private val cache: MutableMap<String, CatalogueVO> = mutableMapOf()
    private var generation = RepositoryChangeTracker.current

    private fun sync() {
        val current = RepositoryChangeTracker.current
        if (current != generation) {
            cache.clear()
            generation = current
        }
    }

    operator fun get(key: String): CatalogueVO? {
        sync()
        return cache[key]
    }

    operator fun set(key: String, value: CatalogueVO) {
        sync()
        cache[key] = value
    }

    val size: Int
        get() { sync(); return cache.size }

    /**
     * Returns the map's live key view, so a later sync that clears the map also empties a set a
     * caller still holds.
     */
    fun getKeys(): Set<String> {
        sync()
        return cache.keys
    }

    fun getValues(): Collection<CatalogueVO> {
        sync()
        return cache.values
    }

    fun getEntries(): Set<Map.Entry<String, CatalogueVO>> {
        sync()
        return cache.entries
    }

    fun clear() {
        cache.clear()
    }
}
