/*
 * Defines a serializable sealed type whose entries hold either a hand state change or an event id.
 */
package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcesmodels.scoring.HandStateChange
import kotlinx.serialization.Serializable

@Serializable
sealed class RedoEntry {
    @Serializable
    data class HandChanged(val change: HandStateChange) : RedoEntry()

    /**
     * Stores only the event's id string, not the event itself.
     */
    @Serializable
    data class ScoredRef(val eventId: String) : RedoEntry()
}
