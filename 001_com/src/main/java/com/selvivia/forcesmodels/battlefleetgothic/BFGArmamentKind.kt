/*
 * Classifies a weapon by keywords in its name, matched case-insensitively.
 */
package com.selvivia.forcesmodels.battlefleetgothic

enum class BFGArmamentKind {
    BATTERY,
    BOMBARDMENT_CANNON,
    LANCE,
    TORPEDOES,
    LAUNCH_BAY,
    NOVA_CANNON,
    UNKNOWN;

    companion object {
        fun fromName(name: String): BFGArmamentKind {
            val lower = name.lowercase()
            // The first match wins, so order settles overlaps: "Prow Lance Battery" contains both
            // "lance" and "batter" and yields LANCE. A name with no keyword gives UNKNOWN.
            return when {
                "nova cannon" in lower      -> NOVA_CANNON
                "bombardment" in lower      -> BOMBARDMENT_CANNON
                "launch bay" in lower ||
                "launch bays" in lower ||
                "hangar" in lower           -> LAUNCH_BAY
                "lance" in lower            -> LANCE
                "torpedo" in lower          -> TORPEDOES
                "batter" in lower           -> BATTERY
                else                        -> UNKNOWN
            }
        }
    }
}
