/*
 * Orders weapons for a sortable list by one of the keys in orders, leaving labels and direction
 * toggling to the shared WeaponSort. comparator builds the ascending order for a key and reverses
 * it when descending is set.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.WeaponSort

object W40k9eWeaponSort {
    val orders = listOf("name", "type", "range", "damage")

    fun label(key: String): String = WeaponSort.label(key)

    fun defaultDescending(key: String): Boolean = WeaponSort.defaultDescending(key)

    fun nextDescending(currentKey: String, currentDescending: Boolean, tappedKey: String): Boolean =
        WeaponSort.nextDescending(currentKey, currentDescending, tappedKey)

    // Types missing from the game system's sort order go last
    private fun typeSortIndex(weapon: W40k9eWeapon): Int {
        val order = GameSystem.warhammer40k9thEdition.weaponTypeSortOrder()
        val idx = order.indexOf(weapon.classification.battleScribeType())
        return if (idx == -1) Int.MAX_VALUE else idx
    }

    fun comparator(key: String, descending: Boolean): Comparator<W40k9eWeapon> {
        // The key is matched ignoring case. Any other key makes every pair equal. Reversing also
        // flips the name tie-break used for type.
        val base: Comparator<W40k9eWeapon> = when (key.lowercase()) {
            "name" -> compareBy { it.name }
            "type" -> compareBy<W40k9eWeapon> { typeSortIndex(it) }.thenBy { it.name }
            "range" -> compareBy { WeaponSort.rangeSortValue(it.range) }
            "damage" -> compareBy { WeaponSort.damageSortValue(it.damage) }
            else -> Comparator { _, _ -> 0 }
        }
        return if (descending) base.reversed() else base
    }

    /**
     * Always compares in ascending order, and equal weapons give false.
     */
    fun sortsBefore(left: W40k9eWeapon, right: W40k9eWeapon, key: String): Boolean =
        comparator(key, descending = false).compare(left, right) < 0
}
