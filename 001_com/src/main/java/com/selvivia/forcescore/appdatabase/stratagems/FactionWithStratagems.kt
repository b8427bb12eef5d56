package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Pairs one faction with every Stratagem whose mappedFactionId equals that faction's id.
 */
data class FactionWithStratagems(
    @Embedded
    val faction: Faction,
    @Relation(
        parentColumn = "id",
        entityColumn = "mappedFactionId"
    )
    val stratagems: List<Stratagem>
)
