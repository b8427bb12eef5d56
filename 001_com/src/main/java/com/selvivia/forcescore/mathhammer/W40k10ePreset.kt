/*
 * Holds one preset profile whose subtitle is rebuilt from its stats on every read.
 */
package com.selvivia.forcescore.mathhammer

data class W40k10ePreset(
    val name: String,
    val toughness: Int,
    val save: Int,
    val invulnerableSave: Int?,
    val health: Int = 1,
    val icon: MathhammerPresetIcon
) {
    val subtitle: String
        get() {
            val builder = StringBuilder()
            builder.append("$health HP, T$toughness, $save+ save")
            // The invulnerable save is added only when it is not null. Daemon gives "1 HP, T4, 7+
            // save, 5+ Invuln", while Ork stops at "5+ save".
            invulnerableSave?.let {
                builder.append(", ${it}+ Invuln")
            }
            return builder.toString()
        }
}
