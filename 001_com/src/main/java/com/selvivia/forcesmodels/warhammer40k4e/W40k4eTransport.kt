/*
 * Keeps the whole capacity characteristic of a transport profile, found during construction, and
 * value reads its text on each access.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

class W40k4eTransport(var profile: ProfileVO) {
    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    /**
     * Throws when the profile had no capacity characteristic or a null characteristic list,
     * because the field then stays null.
     */
    val value: String
        get() = capacityCharacteristic!!.value()

    var capacityCharacteristic: CharacteristicVO? = null
    val gameSystem: GameSystem = GameSystem.warhammer40k4thEdition

    init {
        profile.characteristics?.forEach { chrc ->
            when (chrc.name) {
                Keys.Warhammer40k4e.Characteristics.capacityKey -> {
                    capacityCharacteristic = chrc
                }
            }
        }
    }
}
