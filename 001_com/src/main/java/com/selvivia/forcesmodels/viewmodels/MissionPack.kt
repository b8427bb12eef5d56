package com.selvivia.forcesmodels.viewmodels

/**
 * Enum representing available mission packs.
 */
enum class MissionPack {
    /**
     * Declaration order sets each pack's ordinal and the iteration order of entries.
     */
    CHAPTER_APPROVED_2025_26,
    LEVIATHAN,
    PARIAH_NEXUS,
    CUSTOM
}
