/*
 * Wraps a parsed profile as a vehicle stat line, copying characteristic values into string fields
 * once, at construction. The init block walks the profile's characteristics and assigns each one
 * whose name matches a known key, while id and name are read live from the wrapped profile.
 * Points, power and primary cost are not set here and keep their defaults unless a caller assigns
 * them.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * As a data class, equals, hashCode and copy consider only profile, so two instances built from
 * equal profiles compare equal even if their mutable stats differ.
 */
data class WHH2eVehicleProfile(val profile: ProfileVO) {

    // id
    val id: String
        get() = profile.id

    // name
    val name: String
        get() = profile.name

    // points
    var points: Int = 0

    // power
    var power: Int = 0

    // primary cost
    var primaryCost: String = "?"

    // movement
    var movement: String = ""

    // ballistic skill
    var ballisticSkill: String = ""

    // front
    var front: String = ""

    // side
    var side: String = ""

    // rear
    var rear: String = ""

    // hull points
    var hullPoints: String = ""

    // transport capacity
    var transportCapacity: String = ""

    init {

        // A null characteristics list leaves every stat at its default, names matching no key are
        // ignored, and a name seen twice keeps the later value.
        profile.characteristics?.forEach {
            when(it.name) {
                Keys.WarhammerTheHorusHeresy.Characteristics.movementKey -> {
                    movement = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.ballisticSkillKey -> {
                    ballisticSkill = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.frontKey -> {
                    front = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.sideKey -> {
                    side = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.rearKey -> {
                    rear = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.hullPointsKey -> {
                    hullPoints = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.transportCapacityKey -> {
                    transportCapacity = it.value()
                }
            }
        }
    }
}
