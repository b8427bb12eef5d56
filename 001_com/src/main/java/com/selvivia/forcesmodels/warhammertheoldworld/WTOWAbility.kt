/*
 * Adapts a parsed profile into an Old World ability whose id and name come from the profile and
 * whose value is its description characteristic.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys.WarhammerTheOldWorld

class WTOWAbility(
    val profile: ProfileVO
) : AbilityInterface {

    override val id: String
        get() = this.profile.id

    override val name: String
        get() = this.profile.name
    override val gameSystem: GameSystem = GameSystem.warhammerTheOldWorld

    val description: String
        get() {
            // Yields an empty string when characteristics are null or none of them matches the
            // description key.
            return this.profile.characteristics?.find {
                it.name == WarhammerTheOldWorld.Characteristics.descriptionKey
            }?.value() ?: ""
        }
    override val value: String
        get() = this.description

}
