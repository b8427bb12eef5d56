package com.selvivia.forcesmodels.bushido

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * Typed view over a [ProfileVO] describing a Bushido weapon. Strength is
 * taken from either the melee or the ranged strength characteristic.
 */
class BushidoWeapon(
    val profile: ProfileVO,
    val isRanged: Boolean,
) {

    val id: String get() = profile.id
    val name: String get() = profile.name

    var strength: String = ""
    var rangeBands: String = ""
    var traits: String = ""
    var specials: String = ""
    var uniqueEffects: String = ""

    init {
        // When the profile has no characteristics, every field below stays an empty string.
        profile.characteristics?.forEach { c ->
            when (c.name) {
                // Melee and ranged strength share one field; if a profile carries both, the one
                // listed later wins.
                Keys.Bushido.Characteristics.meleeStrengthKey,
                Keys.Bushido.Characteristics.rangedStrengthKey -> strength = c.value()
                Keys.Bushido.Characteristics.rangeBandsKey -> rangeBands = c.value()
                Keys.Bushido.Characteristics.traitsKey -> traits = c.value()
                Keys.Bushido.Characteristics.specialsKey -> specials = c.value()
                Keys.Bushido.Characteristics.uniqueEffectsKey -> uniqueEffects = c.value()
            }
        }
    }

    /**
     * One-line summary of the secondary characteristics (`Traits`,
     * `Specials`, `Unique Effects`), skipping blank and "-" values;
     * empty when none are populated.
     */
    fun detailLine(): String {
        // For example, traits "Reach", specials "-" and uniqueEffects "" give just "Reach".
        val parts = listOf(traits, specials, uniqueEffects)
            .filter { it.isNotBlank() && it != "-" }
        return parts.joinToString(" · ")
    }
}
