/*
 * Reads a vehicle profile's characteristics into text fields for movement, ballistic skill, the
 * three armour facings, hull points and transport capacity.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * As a data class with only profile in its constructor, equality and hashing compare the profile
 * alone, not the parsed fields.
 */
data class WHH3eVehicleProfile(val profile: ProfileVO) {

    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    /**
     * Points, power and primaryCost are not set by this class and keep these defaults unless
     * assigned from outside.
     */
    var points: Int = 0
    var power: Int = 0
    var primaryCost: String = "?"

    var movement: String = ""
    var ballisticSkill: String = ""
    var front: String = ""
    var side: String = ""
    var rear: String = ""
    var hullPoints: String = ""
    var transportCapacity: String = ""

    init {
        // Each characteristic is matched by its exact name. Unmatched names are ignored, a missing
        // characteristic leaves its field at the default, and if a name repeats, the last value
        // wins.
        profile.characteristics?.forEach {
            val chName = it.name

            if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.vehicleMovementKey)
                this.movement = it.value()
            else if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.vehicleBallisticSkillKey)
                this.ballisticSkill = it.value()
            else if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.frontArmourKey)
                this.front = it.value()
            else if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.sideArmourKey)
                this.side = it.value()
            else if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.rearArmourKey)
                this.rear = it.value()
            else if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.hullPointsKey)
                this.hullPoints = it.value()
            else if (chName == Keys.WarhammerTheHorusHeresy3rd.Characteristics.transportCapacityKey)
                this.transportCapacity = it.value()
        }

    }
}
