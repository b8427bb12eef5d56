/*
 * Describes a defensive target profile and builds its one-line summary text.
 */
package com.selvivia.forcescore.mathhammer

/** A preset defensive profile to attack against. */
data class W40k9ePreset(
    val name:             String,
    val toughness:        Int,
    val save:             Int,
    val reducesAPBy:      Int?,
    val reducesDamageBy:  Int?,
    val invulnerableSave: Int?,
    val icon:             MathhammerPresetIcon,
) {
    val subtitle: String
        get() = buildString {
            append("T$toughness, $save+ save")
            // Any positive AP reduction adds only the Void Armour label, never its amount.
            if (reducesAPBy != null && reducesAPBy > 0) append(", Void Armour")
            if (reducesDamageBy != null && reducesDamageBy > 0) append(", -${reducesDamageBy} damage")
            // Example: T5, 3+ save, 4+ invuln and no reductions gives "T5, 3+ save, 4+ invuln".
            invulnerableSave?.let { append(", ${it}+ invuln") }
        }
}
