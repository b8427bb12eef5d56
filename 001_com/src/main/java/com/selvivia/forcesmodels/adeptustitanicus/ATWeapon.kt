/*
 * Wraps one weapon selection from a parsed roster and exposes its weapon statistics as strings. On
 * construction it picks the first profile whose type matches the weapon profile key. It then files
 * each of that profile's characteristics into a field by name, and the getters only read those
 * fields. Everything is resolved once in init, so the selection's profiles must be present when
 * the object is built. Any statistic whose characteristic was absent throws when its getter is
 * read.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.Keys

class ATWeapon(var selection: SelectionVO) {

    /**
     * Starts at 0 and is not computed from the selection in this class.
     */
    var points = 0
    var primaryCost: String = "?"

    private lateinit var weaponProfile: ProfileVO
    private lateinit var diceCharacteristic: CharacteristicVO
    private lateinit var strengthCharacteristic: CharacteristicVO
    private lateinit var damageCharacteristic: CharacteristicVO
    private lateinit var shortAccuracyCharacteristic: CharacteristicVO
    private lateinit var shortRangeCharacteristic: CharacteristicVO
    private lateinit var longAccuracyCharacteristic: CharacteristicVO
    private lateinit var longRangeCharacteristic: CharacteristicVO
    private lateinit var limitedCharacteristic: CharacteristicVO
    private lateinit var disabledRollCharacteristic: CharacteristicVO
    private lateinit var traitCharacteristic: CharacteristicVO

    /**
     * The characteristic loop below reads weaponProfile, so if no profile has the weapon type the
     * lateinit access throws. A null profiles list throws earlier, at the !!.
     */
    init {

        //  Grab the profile we're interested in
        for (p in selection.profiles!!) {
            if (p.typeName == Keys.AdeptusTitanicus.Profiles.weaponKey) {
                weaponProfile = p
                break
            }
        }

        //  Grab Characteristics we're interested in
        for (c in weaponProfile.characteristics!!) {
            if (c.name == Keys.AdeptusTitanicus.Characteristics.diceKey) {
                diceCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.strengthKey) {
                strengthCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.damageKey) {
                damageCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.shortRangeKey) {
                shortRangeCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.shortAccuracyKey) {
                shortAccuracyCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.longRangeKey) {
                longRangeCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.longAccuracyKey) {
                longAccuracyCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.limitedKey) {
                limitedCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.traitKey) {
                traitCharacteristic = c
            } else if (c.name == Keys.AdeptusTitanicus.Characteristics.disabledKey) {
                disabledRollCharacteristic = c
            }
        }
    }

    /**
     * Id and name come straight from the selection, not from the weapon profile.
     */
    val id: String
        get() {
            return this.selection.id
        }

    val name: String
        get() {
            return this.selection.name
        }

    /**
     * Each stat getter calls value() again on every access and throws if its characteristic was
     * never assigned in init.
     */
    val dice: String
        get () {
            return diceCharacteristic.value()
        }

    val strength: String
        get () {
            return strengthCharacteristic.value()
        }

    val damage: String
        get () {
            return damageCharacteristic.value()
        }

    val shortAccuracy: String
        get () {
            return shortAccuracyCharacteristic.value()
        }

    val shortRange: String
        get () {
            return shortRangeCharacteristic.value()
        }

    val longAccuracy: String
        get () {
            return longAccuracyCharacteristic.value()
        }

    val longRange: String
        get () {
            return longRangeCharacteristic.value()
        }

    val limited: String
        get () {
            return limitedCharacteristic.value()
        }

    val disabledRoll: String
        get () {
            return disabledRollCharacteristic.value()
        }

    val trait: String
        get () {
            return traitCharacteristic.value()
        }
}
