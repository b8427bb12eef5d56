/*
 * Presents a ground-asset selection through AIWeaponInterface, taking its FPR, damage and special
 * values from the first profile of the ground-asset type. Fire arc and ammo are fixed to a dash,
 * and points start at 0 and are not derived here.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.Keys

class AIGrounForceWeapon (var selection: SelectionVO): AIWeaponInterface {

    override var points = 0
    override val fireArc = "-"
    override val ammo = "-"

    private lateinit var weaponProfile: ProfileVO
    private lateinit var FPRCharacteristic: CharacteristicVO
    private lateinit var damageCharacteristic: CharacteristicVO
    private lateinit var specialCharacteristic: CharacteristicVO

    init {

        //  Grab the profile we're interested in
        for (p in selection.profiles!!) {
            if (p.typeName == Keys.AeronauticaImperialis.Profiles.groundAssetKey) {
                weaponProfile = p
                break
            }
        }

        //  Grab Characteristics we're interested in
        for (c in weaponProfile.characteristics!!) {
            if (c.name == Keys.AeronauticaImperialis.Characteristics.FPRNameKey) {
                FPRCharacteristic = c
            } else if (c.name == Keys.AeronauticaImperialis.Characteristics.groundForcesDamageNameKey) {
                damageCharacteristic = c
            } else if (c.name == Keys.AeronauticaImperialis.Characteristics.groundForcesSpecialNameKey) {
                specialCharacteristic = c
            }
        }
    }

    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    override val count: Int
        get () {
            // The selection's number is text: "3" gives 3, and anything non-numeric falls back to
            // 1.
            return selection.number.toIntOrNull() ?: 1
        }

    override val FPR: String
        /**
         * Throws if no characteristic with the FPR key was found in init, and the same holds for
         * damage and special.
         */
        get () {
            return FPRCharacteristic.value()
        }

    override val damage: String
        get () {
            return damageCharacteristic.value()
        }

    override val special: String
        get () {
            return specialCharacteristic.value()
        }

}
