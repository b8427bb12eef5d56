/*
 * Adapts a parsed profile to the rule interface for Battlefleet Gothic; id, name and value are
 * read from `profile` on every access, so reassigning it changes them. `effectCharacteristic`, by
 * contrast, is taken once from the constructor argument.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.RuleInterface

class BFGSpecialRule(profile: ProfileVO) : RuleInterface {

    var profile: ProfileVO = profile
    override val gameSystem: GameSystem
        get() = GameSystem.battlefleetGothic

    override val id: String
        get() = profile.id

    override val name: String
        get() = profile.name

    // Page references are skipped; the remaining non-blank characteristics form the value.
    override val value: String
        get() {
            val parts = profile.characteristics
                .orEmpty()
                .filterNot { it.name.equals(PAGE_CHARACTERISTIC, ignoreCase = true) }
                .filter { it.value().isNotBlank() }

            // For example, "Pg." plus a single "Effect" characteristic yields just that value; two
            // remaining characteristics named A and B yield "A a · B b".
            return when (parts.size) {
                0 -> ""
                1 -> parts.single().value()
                else -> parts.joinToString(" · ") { "${it.name} ${it.value()}" }
            }
        }

    override val hidden: String = "false"
    override val isHidden: Boolean get() = super.isHidden
    val effectCharacteristic: CharacteristicVO? = profile.characteristics?.firstOrNull()

    private companion object {
        const val PAGE_CHARACTERISTIC = "Pg."
    }
}
