/*
 * Wraps one parsed profile as an artefact ability, copying the text of the first artefact-details
 * characteristic into value at construction.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class WAOSArtefact(val profile: ProfileVO) : AbilityInterface {
    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar
    /**
     * Stays an empty string when the profile has no characteristics or no artefact-details entry.
     */
    override var value: String = ""
    init {
        profile.characteristics?.firstOrNull { characteristic ->
            characteristic.name == Keys.WarhammerAgeOfSigmar.Characteristics.artefactDetailsKey
        }?.let {
            value = it.value()
        }
    }

    override val id: String
        get() {
            return profile.id
        }

    override val name: String
        get() {
            return profile.name }
}
