/*
 * Lists stratagem categories with their display labels and turns free-form type text into one of
 * them.
 */
package com.selvivia.forcescore.appdatabase.stratagems

enum class StratagemType(private val displayName: String) {
    BATTLE_TACTIC("Battle Tactic"),
    STRATEGIC_PLOY("Strategic Ploy"),
    EPIC_DEED("Epic Deed"),
    WARGEAR("Wargear"),
    BOARDING_ACTIONS("Boarding Actions"),
    OTHER("Other");

    fun getDisplayName(): String = displayName

    companion object {
        /**
         * Checks run top to bottom with case-insensitive substring matching, so "Epic Deed
         * Stratagem" gives EPIC_DEED, text containing both "Battle Tactic" and "Wargear" gives
         * BATTLE_TACTIC, and an empty or unmatched string gives OTHER.
         */
        fun fromString(typeString: String): StratagemType {
            return when {
                typeString.contains("Battle Tactic", ignoreCase = true) -> BATTLE_TACTIC
                typeString.contains("Strategic Ploy", ignoreCase = true) -> STRATEGIC_PLOY
                typeString.contains("Epic Deed", ignoreCase = true) -> EPIC_DEED
                typeString.contains("Wargear", ignoreCase = true) -> WARGEAR
                typeString.contains("Boarding Actions", ignoreCase = true) -> BOARDING_ACTIONS
                else -> OTHER
            }
        }
    }
}
