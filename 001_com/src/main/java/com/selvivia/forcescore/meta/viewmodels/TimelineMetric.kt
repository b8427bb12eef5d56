package com.selvivia.forcescore.meta.viewmodels

/**
 * Which series the timeline shows. [PODIUMS] is only selectable when the active
 * game system has a podium corpus.
 */
enum class TimelineMetric {
    /**
     * The default metric, selectable for every game system.
     */
    POPULARITY,
    PODIUMS,
}
