package com.selvivia.forcescore.meta.models

/**
 * Faction meta display grouping modes.
 * NONE = flat list (all factions sorted by share).
 * WARHAMMER_40K = group by faction families with parent slices.
 * AGE_OF_SIGMAR = group by AoS factions with parent slices.
 */
enum class FactionGroupingStyle {
    /**
     * NONE yields no groups, so apply only sorts by share.
     */
    NONE,
    WARHAMMER_40K,
    AGE_OF_SIGMAR
}
