/*
 * Reads a weapon's stat line from a selection: it picks the first weapon-upgrade profile, then
 * binds each known characteristic by name to a late-initialised field that the matching getter
 * reads. The selection must carry profiles that include a weapon-upgrade profile, or construction
 * throws; AIUpgrade only builds one when such a profile exists.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.Keys

class AIWeapon(var selection: SelectionVO) : AIWeaponInterface {
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override val count: Int
        get() = selection.number.toIntOrNull() ?: 1
    override var points = 0
    var primaryCost = "?"
    private lateinit var weaponProfile : ProfileVO
    private lateinit var fireArcCharacteristic: CharacteristicVO
    override val fireArc: String
        get() = fireArcCharacteristic.value()
    private lateinit var FPRCharacteristic: CharacteristicVO
    override val FPR: String
        get() = FPRCharacteristic.value()
    private lateinit var damageCharacteristic : CharacteristicVO
    override val damage: String
        get() = damageCharacteristic.value()
    private lateinit var ammoCharacteristic : CharacteristicVO
    override val ammo: String
        get() = ammoCharacteristic.value()
    private lateinit var specialCharacteristic : CharacteristicVO
    override val special: String
        get() = specialCharacteristic.value()
    init {
        // Set profile
        for (profile in selection.profiles!!) {
            if (profile.typeName == Keys.AeronauticaImperialis.Profiles.weaponUpgradeKey) {
                weaponProfile = profile
                break
            }
        }

        // Characteristics
        weaponProfile.characteristics!!.forEach {
            if (it.name == Keys.AeronauticaImperialis.Characteristics.fireArcNameKey) {
                fireArcCharacteristic = it
            } else if (it.name == Keys.AeronauticaImperialis.Characteristics.FPRNameKey) {
                FPRCharacteristic = it
            } else if (it.name == Keys.AeronauticaImperialis.Characteristics.damageNameKey) {
                damageCharacteristic = it
            } else if (it.name == Keys.AeronauticaImperialis.Characteristics.ammoKey) {
                ammoCharacteristic = it
            } else if (it.name == Keys.AeronauticaImperialis.Characteristics.specialKey) {
                specialCharacteristic = it
            }
        }


    }
}
