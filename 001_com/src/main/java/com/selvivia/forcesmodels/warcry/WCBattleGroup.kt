/*
 * Resolves a category or selection name to one of four battle groups by comparing it with each
 * displayName, and logs the input and the result. tacticalGroups gives the three groups other than
 * INACTIVE.
 */
package com.selvivia.forcesmodels.warcry

import com.selvivia.forcescore.helpers.ForcesLog

/**
 * Represents the three tactical battle groups in Warcry
 */
enum class WCBattleGroup(val displayName: String) {
    DAGGER("Dagger"),
    SHIELD("Shield"),
    HAMMER("Hammer"),
    INACTIVE("Inactive");

    companion object {
        fun fromCategoryName(categoryName: String?): WCBattleGroup? {
            if (categoryName == null) return null
            val trimmed = categoryName.trim()
            ForcesLog.d(
                "[WCBattleGroup] Checking category/selection name: '$categoryName' (trimmed: '$trimmed')"
            )
            // "  hammer " matches HAMMER after trimming; a name that matches nothing returns null,
            // the same as null input.
            val result = entries.find {
                it.displayName.equals(trimmed, ignoreCase = true)
            }
            ForcesLog.d(
                "[WCBattleGroup] Result: $result"
            )
            return result
        }

        /**
         * Get all tactical groups (excluding INACTIVE)
         */
        fun tacticalGroups(): List<WCBattleGroup> {
            return listOf(DAGGER, SHIELD, HAMMER)
        }
    }
}
