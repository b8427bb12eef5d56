package com.selvivia.forcesmodels.scoring

import kotlin.random.Random

/**
 * Produces ids for new [ScoreEvent]s in the form
 * `<base36-time>-<base36-random>`.
 */
object ScoreEventIds {
    fun next(timestamp: Long, random: Random = Random.Default): String {
        // toULong keeps the random part unsigned, so it never has a minus sign.
        return timestamp.toString(36) + "-" + random.nextLong().toULong().toString(36)
    }
}
