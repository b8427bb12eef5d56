/*
 * Turns an ability name into an activation record and renders that record back as a label.
 * fromAbilityName finds the first dice glyph and the first bracketed marker in the name. The glyph
 * is kept as diceSymbol, and its number is stored as minimumValue. getDisplayText builds text from
 * the type and those fields, and isActiveAbility reports whether any marker was found.
 */
package com.selvivia.forcesmodels.warcry

/**
 * Represents the activation requirements for a Warcry ability
 */
data class WCAbilityActivation(
    val type: WCAbilityActivationType,
    val minimumValue: Int? = null,
    val exactValue: Int? = null,
    val diceSymbol: String? = null
) {
    companion object {
        private val DICE_SYMBOLS = mapOf(
            "⚀" to 1,
            "⚁" to 2, 
            "⚂" to 3,
            "⚃" to 4,
            "⚄" to 5,
            "⚅" to 6
        )

        /**
         * Parse activation info from ability name
         */
        fun fromAbilityName(name: String): WCAbilityActivation {
            // Check for dice symbols first
            val diceSymbol = DICE_SYMBOLS.keys.firstOrNull { name.contains(it) }
            
            // The checks run in this order and the first match wins, so a name holding both
            // "[Double]" and "[Reaction]" gives DOUBLE; "[double]" also matches because case is
            // ignored.
            val type = when {
                name.contains("[Double]", ignoreCase = true) -> WCAbilityActivationType.DOUBLE
                name.contains("[Triple]", ignoreCase = true) -> WCAbilityActivationType.TRIPLE
                name.contains("[Quad]", ignoreCase = true) -> WCAbilityActivationType.QUAD
                name.contains("[Reaction]", ignoreCase = true) -> WCAbilityActivationType.REACTION
                else -> WCAbilityActivationType.NONE
            }
            
            // Null when the name has no glyph; "⚃" gives 4.
            val minimumValue = diceSymbol?.let { DICE_SYMBOLS[it] }
            
            return WCAbilityActivation(type, minimumValue, diceSymbol = diceSymbol)
        }
    }

    /**
     * Get display text for the activation requirements
     */
    fun getDisplayText(): String {
        val baseText = when (type) {
            WCAbilityActivationType.DOUBLE -> "[Double]"
            WCAbilityActivationType.TRIPLE -> "[Triple]"
            WCAbilityActivationType.QUAD -> "[Quad]"
            WCAbilityActivationType.REACTION -> "[Reaction]"
            WCAbilityActivationType.NONE -> ""
        }
        
        // fromAbilityName always sets diceSymbol and minimumValue together, so a parsed record
        // with a glyph takes the first branch, e.g. "⚃ [Double]". The "(4+)" form appears only for
        // records built directly with minimumValue and no glyph.
        return when {
            diceSymbol != null -> "$diceSymbol $baseText"
            minimumValue != null -> "$baseText ($minimumValue+)"
            exactValue != null -> "$baseText ($exactValue)"
            else -> baseText
        }
    }

    /**
     * Check if this ability has an activation type
     */
    fun isActiveAbility(): Boolean {
        return type != WCAbilityActivationType.NONE
    }
}
