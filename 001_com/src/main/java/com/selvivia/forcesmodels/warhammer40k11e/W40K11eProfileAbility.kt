/*
 * Turns a parsed profile into an 11th-edition ability. The text is computed once at construction,
 * while id and name read through to the profile.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys

class W40K11eProfileAbility(val profile: ProfileVO) : AbilityInterface, GameSystemIdentifiableInterface {
    override val id: String
        get() {
            return profile.id
        }
    override val name: String
        get() {
            return profile.name
        }
    /**
     * Blank characteristics are dropped first. Example: with Range and Effect set and no
     * description, value is "Range: x\nEffect: y"; with only Effect, it is Effect's text alone; a
     * non-blank description wins over both.
     */
    override val value: String = run {
        val charList =
            profile.characteristics
                .orEmpty()
                .filter { it.value().isNotBlank() }
        // Prefer explicit Description, otherwise fall back
        val descriptionChar =
            charList.firstOrNull { it.name == Keys.Warhammer40k9e.Characteristics.descriptionKey }

        // With no non-blank characteristics, joinToString yields an empty string.
        descriptionChar?.value() ?: if (charList.size == 1) {
            // Single characteristic
            charList.first().value()
        } else {
            // Labeled breakdown of all characteristics
            charList.joinToString("\n") {
                "${it.name}: ${it.value()}"
            }
        }
    }
    override val gameSystem: GameSystem
        get() {
            return GameSystem.warhammer40k11thEdition
        }
}
