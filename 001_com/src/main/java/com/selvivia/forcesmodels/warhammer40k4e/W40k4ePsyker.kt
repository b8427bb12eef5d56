/*
 * Reads a psyker profile's cast, deny, powers-known and other characteristics into string fields
 * at construction, skipping any name it does not recognise.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40k4ePsyker(var profile: ProfileVO) {
    var cast: String = ""
    var deny: String = ""
    var powersKnown: String = ""

    var other: String = ""

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    /**
     * Throws until capacityCharacteristic is assigned from outside, since init here never sets it.
     */
    val value: String
        get() = capacityCharacteristic!!.value()

    var capacityCharacteristic: CharacteristicVO? = null

    init {
        // Throws during construction if the profile's characteristic list is null.
        for (chrc in profile.characteristics!!) {
            when (chrc.name) {
                Keys.Warhammer40k4e.Characteristics.castKey -> cast = chrc.value()
                Keys.Warhammer40k4e.Characteristics.denyKey -> deny = chrc.value()
                Keys.Warhammer40k4e.Characteristics.powersKnownKey -> powersKnown = chrc.value()
                Keys.Warhammer40k4e.Characteristics.otherKey -> {
                    // An other value equal to Smite is dropped, so the field keeps its earlier
                    // value, which is blank by default.
                    if (chrc.value() != "Smite") {
                        other = chrc.value()
                    }
                }
            }
        }
    }
}
