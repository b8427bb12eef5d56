/*
 * Builds comparators that sort W40k11eWeapon lists by name, range or damage, with labels, default
 * direction and the parsing of range and damage text handed to WeaponSort.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.forcesmodels.WeaponSort

object W40k11eWeaponSort {
    val orders: List<String> = listOf("name", "range", "damage")

    fun label(key: String): String = WeaponSort.label(key)

    fun defaultDescending(key: String): Boolean = WeaponSort.defaultDescending(key)

    fun nextDescending(currentKey: String, currentDescending: Boolean, tappedKey: String): Boolean {
        return WeaponSort.nextDescending(currentKey, currentDescending, tappedKey)
    }

    fun comparator(key: String, descending: Boolean): Comparator<W40k11eWeapon> {
        // Keys match case-insensitively; an unknown key gives a comparator that reports every pair
        // equal, so a stable sort keeps input order.
        val compareBy = when (key.lowercase()) {
            "name" -> compareBy<W40k11eWeapon> { it.name }
            "range" -> compareBy<W40k11eWeapon> { WeaponSort.rangeSortValue(it.range) }
            "damage" -> compareBy<W40k11eWeapon> { WeaponSort.damageSortValue(it.damage) }
            else -> return Comparator { _, _ -> 0 }
        }
        return if (descending) compareBy.reversed() else compareBy
    }

    fun sortsBefore(left: W40k11eWeapon, right: W40k11eWeapon, key: String): Boolean {
        // Always ascending, whatever direction the list is currently shown in.
        return comparator(key, descending = false).compare(left, right) < 0
    }
}
