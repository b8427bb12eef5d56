/*
 * Supplies the sort keys and comparators used to order 10th-edition weapons. Labels and direction
 * toggling are delegated to WeaponSort, while comparator maps each key to a field-based ordering.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.forcesmodels.WeaponSort

import java.util.Comparator

object W40k10eWeaponSort {

    val orders: List<String> = listOf("name", "range", "damage")

    fun label(key: String): String = WeaponSort.label(key)

    fun defaultDescending(key: String): Boolean = WeaponSort.defaultDescending(key)

    fun nextDescending(currentKey: String, currentDescending: Boolean, tappedKey: String): Boolean =
        WeaponSort.nextDescending(currentKey, currentDescending, tappedKey)

    fun comparator(key: String, descending: Boolean): Comparator<W40k10eWeapon> {
        // Keys match case-insensitively; an unknown key returns a comparator that treats every
        // pair as equal, ignoring descending.
        val asc: Comparator<W40k10eWeapon> = when (key.lowercase()) {
            "name" -> compareBy { it.name }
            "range" -> compareBy { WeaponSort.rangeSortValue(it.range) }
            "damage" -> compareBy { WeaponSort.damageSortValue(it.damage) }
            else -> return Comparator { _, _ -> 0 }
        }
        return if (descending) asc.reversed() else asc
    }

    /**
     * Always compares ascending, whatever the key's default direction.
     */
    fun sortsBefore(left: W40k10eWeapon, right: W40k10eWeapon, key: String): Boolean =
        comparator(key, descending = false).compare(left, right) < 0
}
