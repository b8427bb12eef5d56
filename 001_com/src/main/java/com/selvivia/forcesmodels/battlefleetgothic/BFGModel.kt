/*
 * Wraps a parsed ship profile, exposing its id and name and picking out six named characteristics
 * (hits, turns, speed, turrets, shields, armour) during construction so each can be read as a
 * property. The init block scans the profile's characteristic list once, and each stat getter then
 * calls value() on the chosen entry at every read.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class BFGModel(val profile: ProfileVO) {

    val id
        get() = profile.id
    val name
        get() = profile.name

    var points = 0
    var power = 0
    var primaryCost = "?"

    /** How many of this model the repeating row represents. */
    var count = "1"

    /**
     * These have no initializer, so the values assigned by the init block below are kept.
     */
    private lateinit var hitsCharacteristic:CharacteristicVO
    private lateinit var turnsCharacteristic:CharacteristicVO
    private lateinit var speedCharacteristic:CharacteristicVO
    private lateinit var turretsCharacteristic:CharacteristicVO
    private lateinit var shieldsCharacteristic:CharacteristicVO
    private lateinit var armourCharacteristic:CharacteristicVO

    init {
        // Throws if the profile's characteristic list is null; names matching no key are skipped,
        // and a repeated name leaves its last match assigned.
        for(char in profile.characteristics!!) {
            when (char.name) {
                Keys.BattlefleetGothic.Characteristics.hitsKey -> hitsCharacteristic = char
                Keys.BattlefleetGothic.Characteristics.turnsKey -> turnsCharacteristic = char
                Keys.BattlefleetGothic.Characteristics.speedKey -> speedCharacteristic = char
                Keys.BattlefleetGothic.Characteristics.turretsKey -> turretsCharacteristic = char
                Keys.BattlefleetGothic.Characteristics.shieldsKey -> shieldsCharacteristic = char
                Keys.BattlefleetGothic.Characteristics.armourKey -> armourCharacteristic = char
            }
        }
    }

    /**
     * A stat whose characteristic never appeared stays unassigned, so reading its getter throws
     * UninitializedPropertyAccessException.
     */
    val hits
        get() = hitsCharacteristic.value()
    val turns
        get() = turnsCharacteristic.value()
    val speed
        get() = speedCharacteristic.value()
    val turrets
        get() = turretsCharacteristic.value()
    val shields
        get() = shieldsCharacteristic.value()
    val armour
        get() = armourCharacteristic.value()
}
