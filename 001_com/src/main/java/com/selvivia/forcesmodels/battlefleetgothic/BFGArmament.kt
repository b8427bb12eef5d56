/*
 * Wraps one roster profile as a fleet weapon. It picks out the fire-arc, range/speed and
 * firepower/strength characteristics once, at construction. On every read it derives the weapon
 * kind, arc set, range and strength from their text, using BFGArmamentKind, BFGFireArc and
 * BFGArmamentParsing.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class BFGArmament(profile: ProfileVO) {
    var profile: ProfileVO = profile
    var points: Int = 0
    var primaryCost: String = "?"
    var ownerName: String? = null

    /**
     * Only init sets these. Reading fireArc, rangeSpeed or firepowerStrength throws
     * UninitializedPropertyAccessException when the profile had no matching characteristic.
     */
    private lateinit var fireArcCharacteristic: CharacteristicVO
    private lateinit var rangeSpeedCharacteristic: CharacteristicVO
    private lateinit var firepowerStrengthCharacteristic: CharacteristicVO

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    val fireArc: String
        get() = fireArcCharacteristic.value()

    val rangeSpeed: String
        get() = rangeSpeedCharacteristic.value()

    val firepowerStrength: String
        get() = firepowerStrengthCharacteristic.value()

    val kind: BFGArmamentKind
        get() = BFGArmamentKind.fromName(name)

    val arcs: Set<BFGFireArc>
        get() = BFGFireArc.parse(fireArc)

    val rangeCm: Int?
        get() = BFGArmamentParsing.rangeCm(rangeSpeed)

    val strengthValue: Int?
        get() = BFGArmamentParsing.strengthValue(firepowerStrength)

    /**
     * Runs once, so reassigning profile later changes id and name but not these three
     * characteristics. If names repeat, the last one wins, and a null characteristics list throws.
     */
    init {
        for (characteristic in profile.characteristics!!) {
            when (characteristic.name) {
                Keys.BattlefleetGothic.Characteristics.fireArcKey ->
                    fireArcCharacteristic = characteristic
                Keys.BattlefleetGothic.Characteristics.rangeSpeedKey ->
                    rangeSpeedCharacteristic = characteristic
                Keys.BattlefleetGothic.Characteristics.firepowerStrengthKey ->
                    firepowerStrengthCharacteristic = characteristic
            }
        }
    }

    fun bearsOn(arc: BFGFireArc): Boolean =
        arcs.contains(BFGFireArc.ALL_ROUND) || arcs.contains(arc)
}
