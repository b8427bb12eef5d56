/*
 * Room row for the factions table, keyed by a string id; the companion helpers hand prefix lookups
 * and bulk entity creation to FactionMapping.
 */
package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.Entity
import androidx.room.PrimaryKey

import kotlin.time.Clock

/**
 * lastUpdated defaults to the current epoch milliseconds each time an instance is built without
 * one.
 */
@Entity(tableName = "factions")
data class Faction(
    @PrimaryKey
    val id: String,
    val name: String,
    val link: String,
    val stratagemPrefixes: List<String>,
    val lastUpdated: Long = Clock.System.now().toEpochMilliseconds(),
    val version: String? = null
) {
    companion object {
        fun extractPrefix(factionId: String): String {
            return FactionMapping.extractPrefix(factionId)
        }

        fun factionIdForPrefix(prefix: String): String? {
            return FactionMapping.getFactionIdForPrefix(prefix)
        }

        fun createFromMapping(): List<Faction> {
            return FactionMapping.createFactionEntities()
        }
    }
}
