/*
 * Supports sorting a weapon table: labels for sort keys, direction toggling, and integer keys
 * parsed from range and damage text.
 */
package com.selvivia.forcesmodels

object WeaponSort {
    fun label(key: String): String = when (key.lowercase()) {
        "name" -> "Name"
        "type" -> "Type"
        "damage" -> "Damage"
        "range" -> "Range"
        else -> "List"
    }

    fun defaultDescending(key: String): Boolean = key.lowercase() == "damage"

    /**
     * Tapping the active key flips its direction; a new key starts at its default, which is
     * descending only for damage.
     */
    fun nextDescending(currentKey: String, currentDescending: Boolean, tappedKey: String): Boolean =
        if (currentKey.equals(tappedKey, ignoreCase = true)) !currentDescending else defaultDescending(tappedKey)

    /**
     * Strips quotes, so 24" gives 24; other non-numeric text maps to Int.MAX_VALUE.
     */
    fun rangeSortValue(range: String): Int =
        range.replace("\"", "").toIntOrNull() ?: Int.MAX_VALUE

    /**
     * Sums every digit run, so D6+3 scores 9.
     */
    fun damageSortValue(damage: String): Int =
        Regex("""\d+""").findAll(damage).sumOf { it.value.toIntOrNull() ?: 0 }
}
