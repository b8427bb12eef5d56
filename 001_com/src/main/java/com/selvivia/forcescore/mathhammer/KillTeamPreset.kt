/*
 * Holds one preset whose subtitle joins its four stats. For example, Ork gives "3 defence, 5+
 * save, 3+ WS with 4 attacks".
 */
package com.selvivia.forcescore.mathhammer

data class KillTeamPreset(
    val name: String,
    val defence: Int,
    val save: Int,
    val weaponSkill: Int,
    val attacks: Int,
    val icon: MathhammerPresetIcon
) {
    val subtitle: String
        get() = "$defence defence, $save+ save, $weaponSkill+ WS with $attacks attacks"
}
