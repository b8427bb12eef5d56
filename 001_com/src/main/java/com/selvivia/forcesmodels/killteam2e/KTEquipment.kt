/*
 * Wraps a parsed profile as a piece of equipment, exposing its id, its name and the text of its
 * "Equipment" characteristic.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO

class KTEquipment(var profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    val description: String
        get() {
            return descriptionCharacteristic.value()
        }

    private var descriptionCharacteristic: CharacteristicVO

    init {
        // Runs at construction and throws if characteristics is null or if none is named
        // "Equipment"; when several match, the first one is used.
        descriptionCharacteristic = profile.characteristics!!.first {
            it.name == "Equipment"
        }
    }
}
