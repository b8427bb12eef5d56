/*
 * Stores a set of photo tag ids as one comma-joined string and reads it back. decode splits,
 * trims, drops empties and duplicates, then orders ids by the fixed tag list. toggle decodes, adds
 * or removes one id and re-encodes, so what it returns is normalised. labels maps each decoded id
 * to its display text.
 */
package com.selvivia.forcesmodels

object GamePhotoTags {
    private const val SEPARATOR = ","

    val all: List<GamePhotoTag> = listOf(
        GamePhotoTag("deployment", "Deployment"),
        GamePhotoTag("round_1", "Battle Round 1"),
        GamePhotoTag("round_2", "Battle Round 2"),
        GamePhotoTag("round_3", "Battle Round 3"),
        GamePhotoTag("round_4", "Battle Round 4"),
        GamePhotoTag("round_5", "Battle Round 5"),
        GamePhotoTag("final_board", "Final Board"),
        GamePhotoTag("my_army", "My Army"),
        GamePhotoTag("opponent_army", "Opponent's Army"),
        GamePhotoTag("scoresheet", "Scoresheet")
    )

    fun encode(tagIds: List<String>): String? {
        val joined = tagIds
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(SEPARATOR)
        // Returns null rather than an empty string when no usable id is left, so a tag set with no
        // tags is stored as null.
        return joined.ifEmpty { null }
    }

    fun decode(stored: String?): List<String> {
        val ids = stored
            ?.split(SEPARATOR)
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinct()
            ?: emptyList()
        if (ids.isEmpty()) return emptyList()
        val order = all.map { it.id }
        // Known tags follow the order of [all]; unknown ids go last.
        return ids.sortedBy { id -> order.indexOf(id).takeIf { it >= 0 } ?: Int.MAX_VALUE }
    }

    fun toggle(stored: String?, tagId: String): String? {
        val current = decode(stored)
        // Example: toggle("round_1,deployment", "round_1") decodes to [deployment, round_1],
        // removes round_1 and returns "deployment".
        val updated = if (tagId in current) current - tagId else current + tagId
        return encode(updated)
    }

    /**
     * Falls back to the raw id, so unknown ids still display.
     */
    fun labelFor(tagId: String): String = all.firstOrNull { it.id == tagId }?.label ?: tagId

    fun labels(stored: String?): List<String> = decode(stored).map { labelFor(it) }
}
