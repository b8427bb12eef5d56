/*
 * Wraps a parsed model profile and, during construction, copies each recognised characteristic's
 * value into a matching string field, so callers read stats by field instead of searching the
 * characteristic list. Any armour characteristic also marks the model as a vehicle.
 * Characteristics with other names are ignored. A null characteristic list leaves every field at
 * its default. Points, power, primaryCost and count are never set here and are left for callers to
 * assign.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * Equality, hashCode and copy use only profile, because all the mutable fields are declared in the
 * body rather than in the constructor.
 */
data class W40k4eModelProfile(val profile: ProfileVO) {
    var points: Int = 0
    var power: Int = 0
    /**
     * Defaults to a question mark rather than blank, and init never changes it.
     */
    var primaryCost: String = "?"

    var unitType: String = ""
    var weaponSkill: String = ""
    var ballisticSkill: String = ""
    var strength: String = ""
    var toughness: String = ""
    var wounds: String = ""
    var initiative: String = ""
    var attacks: String = ""
    var leadership: String = ""

    var save: String = ""

    var frontArmour: String = ""
    var sideArmour: String = ""
    var rearArmour: String = ""

    var vehicleType: String = ""

    /**
     * Only the three armour cases in init set this, and nothing resets it, so a profile with just
     * a vehicle type characteristic stays false.
     */
    var isVehicle: Boolean = false // Whether this model is a vehicle

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    var count: Int? = null

    init {
        // If two characteristics share a name, the later one wins, because each match overwrites
        // the field.
        profile.characteristics?.forEach { chrc ->
            when (chrc.name) {
                Keys.Warhammer40k4e.Characteristics.unitTypeKey -> unitType = chrc.value()
                Keys.Warhammer40k4e.Characteristics.weaponSkillKey -> weaponSkill = chrc.value()
                Keys.Warhammer40k4e.Characteristics.ballisticSkillKey -> ballisticSkill = chrc.value()
                Keys.Warhammer40k4e.Characteristics.strengthKey -> strength = chrc.value()
                Keys.Warhammer40k4e.Characteristics.toughnessKey -> toughness = chrc.value()
                Keys.Warhammer40k4e.Characteristics.woundsKey -> wounds = chrc.value()
                Keys.Warhammer40k4e.Characteristics.initiativeKey -> initiative = chrc.value()
                Keys.Warhammer40k4e.Characteristics.attacksKey -> attacks = chrc.value()
                Keys.Warhammer40k4e.Characteristics.leadershipKey -> leadership = chrc.value()
                Keys.Warhammer40k4e.Characteristics.saveKey -> save = chrc.value()
                Keys.Warhammer40k4e.Characteristics.frontArmourKey -> {
                    frontArmour = chrc.value()
                    isVehicle = true
                }
                Keys.Warhammer40k4e.Characteristics.sideArmourKey -> {
                    sideArmour = chrc.value()
                    isVehicle = true
                }
                Keys.Warhammer40k4e.Characteristics.rearArmourKey -> {
                    rearArmour = chrc.value()
                    isVehicle = true
                }
                Keys.Warhammer40k4e.Characteristics.vehicleTypeKey -> vehicleType = chrc.value()
            }
        }
    }

    /**
     * Counts as empty only when all nine listed stats are blank. Unit type, initiative,
     * leadership, save and vehicle type are not checked, so a profile carrying only a save of 3+
     * still counts as empty.
     */
    fun isEmpty() : Boolean {
        return weaponSkill.isEmpty() &&
                ballisticSkill.isEmpty() &&
                strength.isEmpty() &&
                toughness.isEmpty() &&
                wounds.isEmpty() &&
                attacks.isEmpty() &&
                frontArmour.isEmpty() &&
                sideArmour.isEmpty() &&
                rearArmour.isEmpty()
    }
}
