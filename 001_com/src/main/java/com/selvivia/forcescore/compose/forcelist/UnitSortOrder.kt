/*
 * Turns a user-selected sort key into a comparator and sorts unit lists with it. The key is
 * normalized first. Any value other than the four named ones falls back to ListComparator. Every
 * comparator is a stateless val, shared across calls.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.settings.SortOrderValues
import com.selvivia.forcesmodels.GenericUnit

object UnitSortOrder {

    fun comparatorForKey(key: String): Comparator<GenericUnit> {
        return when (SortOrderValues.normalizeUnitSort(key)) {
            "name" -> NameComparator
            "type" -> TypeComparator
            "points_desc" -> PointsDescComparator
            "points_asc" -> PointsAscComparator
            else -> ListComparator
        }
    }

    fun sorted(units: List<GenericUnit>, key: String): List<GenericUnit> {
        return units.sortedWith(comparatorForKey(key))
    }

    /**
     * Treats every pair as equal. Because sortedWith is stable, the list keeps its original order.
     */
    private val ListComparator = Comparator<GenericUnit> { _, _ -> 0 }

    private val NameComparator = Comparator<GenericUnit> { lhs, rhs ->
        val lhsName = lhs.customName ?: lhs.name
        val rhsName = rhs.customName ?: rhs.name
        // The custom name wins when set. String compareTo is case-sensitive, so "Zed" sorts before
        // "apple".
        lhsName.compareTo(rhsName)
    }

    /**
     * Chiefs come first and endless spells come last. Next, units are ranked by the index of their
     * group in lhs's game-system priority list. Ties go to the unit with fewer battlefield roles,
     * then to the base name, ignoring any custom name.
     */
    private val TypeComparator = Comparator<GenericUnit> { lhs, rhs ->
        if (lhs.isChief != rhs.isChief) {
            if (lhs.isChief) -1 else 1
        } else if (lhs.isEndlessSpell != rhs.isEndlessSpell) {
            if (lhs.isEndlessSpell) 1 else -1
        } else {
            val priority = lhs.gameSystem.typeKeywordSortOrder()
            // A group missing from the list maps to Int.MAX_VALUE and sorts after the listed
            // groups. With the list [A, B], group B (index 1) comes before an unlisted group.
            val lhsIndex = priority.indexOf(lhs.group()).let { if (it == -1) Int.MAX_VALUE else it }
            val rhsIndex = priority.indexOf(rhs.group()).let { if (it == -1) Int.MAX_VALUE else it }
            if (lhsIndex == rhsIndex) {
                val lhsRoles = lhs.battlefieldRoles().size
                val rhsRoles = rhs.battlefieldRoles().size
                if (lhsRoles != rhsRoles) lhsRoles.compareTo(rhsRoles)
                else lhs.name.compareTo(rhs.name)
            } else {
                lhsIndex.compareTo(rhsIndex)
            }
        }
    }

    /**
     * A cost that is not a number counts as 0, so "120" sorts before "abc". Equal points fall back
     * to ascending base name.
     */
    private val PointsDescComparator = Comparator<GenericUnit> { lhs, rhs ->
        val lhsPoints = lhs.primaryCost.toIntOrNull() ?: 0
        val rhsPoints = rhs.primaryCost.toIntOrNull() ?: 0
        if (lhsPoints == rhsPoints) lhs.name.compareTo(rhs.name)
        else rhsPoints.compareTo(lhsPoints)
    }

    private val PointsAscComparator = Comparator<GenericUnit> { lhs, rhs ->
        val lhsPoints = lhs.primaryCost.toIntOrNull() ?: 0
        val rhsPoints = rhs.primaryCost.toIntOrNull() ?: 0
        if (lhsPoints == rhsPoints) lhs.name.compareTo(rhs.name)
        else lhsPoints.compareTo(rhsPoints)
    }
}
