/*
 * Holds the stored sort-order strings for rosters, units and weapons, and normalizes saved values
 * to them by lowercasing. Several constants share the same text, such as "name" and "list", so a
 * value alone doesn't say which list it sorts.
 */
package com.selvivia.forcescore.settings

import java.util.Locale

object SortOrderValues {
    const val ROSTER_SORT_CREATED = "created"

    const val ROSTER_SORT_NAME = "name"

    const val ROSTER_SORT_MODIFIED = "modified"

    const val UNIT_SORT_LIST = "list"

    const val UNIT_SORT_TYPE = "type"
    const val UNIT_SORT_NAME = "name"

    const val UNIT_SORT_POINTS_DESC = "points_desc"

    const val UNIT_SORT_POINTS_ASC = "points_asc"

    const val WEAPON_SORT_LIST = "list"
    const val WEAPON_SORT_NAME = "name"
    const val WEAPON_SORT_TYPE = "type"
    const val WEAPON_SORT_RANGE = "range"

    const val WEAPON_SORT_DAMAGE = "damage"

    fun normalizeRosterSort(value: String): String = value.lowercase(Locale.ROOT)

    fun normalizeWeaponSort(value: String): String = value.lowercase(Locale.ROOT)

    /**
     * The arrow labels need explicit cases because lowercasing "Points ↑" gives "points ↑", not
     * "points_asc". Any other value is only lowercased, so "Type" becomes "type" and an unknown
     * value passes through.
     */
    fun normalizeUnitSort(value: String): String = when (value) {
        "points ↑", "Points ↑" -> UNIT_SORT_POINTS_ASC
        "points ↓", "Points ↓" -> UNIT_SORT_POINTS_DESC
        else -> value.lowercase(Locale.ROOT)
    }
}
