package com.selvivia.forcescore.helpers

import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.GenericUnit

/**
 * Utility for managing unit tags (emoji-based visual organization markers).
 */
object UnitTagManager {

    // ===== Tag Queries =====

    /**
     * Check if a unit has a tag.
     */
    fun hasTag(unit: GenericUnit): Boolean {
        return EmojiTags.extractTag(unit.selection.customNotes) != null
    }

    /**
     * Get the tag from a unit.
     */
    fun getTag(unit: GenericUnit): String? {
        return EmojiTags.extractTag(unit.selection.customNotes)
    }

    // ===== Tag Manipulation =====

    /**
     * Set a tag on a unit (replaces existing tag), returns updated notes.
     */
    fun setTag(unit: GenericUnit, tag: String): String {
        // Any existing tag is stripped first so the notes never carry two tags. The new tag is
        // prepended with no separator, so "X" becomes the tag followed directly by "X".
        val notesWithoutTag = removeTag(unit)
        return "$tag$notesWithoutTag"
    }

    /**
     * Remove tag from a unit, returns updated notes.
     */
    fun removeTag(unit: GenericUnit): String {
        // Notes with no tag, or a null result, come back as an empty string rather than null.
        return EmojiTags.stripTag(unit.selection.customNotes) ?: ""
    }

    /**
     * Toggle a tag on a unit, returns updated notes.
     */
    fun toggleTag(unit: GenericUnit, tag: String): String {
        val currentTag = getTag(unit)
        // Toggling with the same tag clears it. A different tag replaces the current one rather
        // than clearing it.
        return if (currentTag == tag) removeTag(unit) else setTag(unit, tag)
    }

    // ===== Tag Querying =====

    /**
     * Group units by their tag.
     */
    fun groupUnitsByTag(units: List<GenericUnit>): Map<String?, List<GenericUnit>> {
        // Untagged units are grouped under the null key.
        return units.groupBy { getTag(it) }
    }

    /**
     * Filter units by tag.
     */
    fun filterUnitsByTag(units: List<GenericUnit>, tag: String): List<GenericUnit> {
        return units.filter { getTag(it) == tag }
    }

    /**
     * Get all units that have any tag.
     */
    fun getTaggedUnits(units: List<GenericUnit>): List<GenericUnit> {
        return units.filter { hasTag(it) }
    }

    /**
     * Get all units that don't have a tag.
     */
    fun getUntaggedUnits(units: List<GenericUnit>): List<GenericUnit> {
        return units.filter { !hasTag(it) }
    }

    // ===== Tag Statistics =====

    /**
     * Count units by tag.
     */
    fun countUnitsByTag(units: List<GenericUnit>): Map<String, Int> {
        // Untagged units are dropped, so a tag with no units has no entry at all.
        return units.mapNotNull { getTag(it) }
            .groupBy { it }
            .mapValues { it.value.size }
    }

    /**
     * Get suggested tag based on unit keywords.
     */
    fun suggestTag(unit: GenericUnit): String? {
        // Keywords are lowercased, so every literal below must be lowercase. Matching is by
        // substring, so a keyword like "jump pack" matches "jump".
        val keywords = unit.keywords.map { it.lowercase() }

        // The first matching branch wins. A unit with both "hero" and "tank" keywords gets CROWN,
        // not TANK.
        return when {
            keywords.any { it.contains("leader") || it.contains("hero") || it.contains("warlord") } ->
                Tags.CROWN
            keywords.any { it.contains("elite") || it.contains("veteran") } ->
                Tags.STAR
            keywords.any { it.contains("fast") || it.contains("flyer") || it.contains("jump") } ->
                Tags.ROCKET
            keywords.any { it.contains("tank") || it.contains("vehicle") } ->
                Tags.TANK
            keywords.any { it.contains("psychic") || it.contains("psyker") || it.contains("wizard") } ->
                Tags.LIGHTNING
            keywords.any { it.contains("heavy") || it.contains("support") } ->
                Tags.SHIELD
            keywords.any { it.contains("melee") || it.contains("assault") } ->
                Tags.SWORD
            else -> null
        }
    }

    // ===== Predefined Tags =====

    object Tags {
        const val STAR = "\u2b50"
        const val HEART = "\u2764\ufe0f"
        const val FLAG = "\ud83d\udea9"
        const val FIRE = "\ud83d\udd25"
        const val SKULL = "\ud83d\udc80"
        const val SHIELD = "\ud83d\udee1\ufe0f"
        const val SWORD = "\u2694\ufe0f"
        const val TARGET = "\ud83c\udfaf"
        const val LIGHTNING = "\u26a1"
        const val DIAMOND = "\ud83d\udc8e"
        const val CROWN = "\ud83d\udc51"
        const val CHECK = "\u2705"
        const val WARNING = "\u26a0\ufe0f"
        const val ROCKET = "\ud83d\ude80"
        const val TANK = "\ud83e\ude96"
        
        // Accessed from EmojiTags as single source of truth
        val all: List<String> = EmojiTags.getEmojis()
        
        fun getName(tag: String): String {
            // An emoji unknown to EmojiTags gets the generic label "Tag".
            return EmojiTags.getTags().find { it.emoji == tag }?.label ?: "Tag"
        }
    }
}
