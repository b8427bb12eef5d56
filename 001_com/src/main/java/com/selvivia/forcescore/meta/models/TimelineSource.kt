/*
 * Lists the timeline data sources, with COMBINED exposed as DEFAULT.
 */
package com.selvivia.forcescore.meta.models

enum class TimelineSource {
    COMBINED, TOURNAMENTS, FORCES_LISTS;

    companion object {
        val DEFAULT = COMBINED
    }
}
