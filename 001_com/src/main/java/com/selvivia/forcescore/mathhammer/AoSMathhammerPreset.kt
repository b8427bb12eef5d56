package com.selvivia.forcescore.mathhammer

/**
 * Age of Sigmar Mathhammer preset. Carries the defence profile — Health,
 * Save, optional Ward.
 */
data class AoSMathhammerPreset(
    val name: String,
    val save: Int,
    val ward: Int?,
    val health: Int = 1,
    val icon: MathhammerPresetIcon
) {
    val subtitle: String
        get() = buildString {
            // For example, "3 HP, 4+ save, 5+ ward", or without the ward part when there is none.
            append("$health HP, $save+ save")
            ward?.let { append(", $it+ ward") }
        }
}
