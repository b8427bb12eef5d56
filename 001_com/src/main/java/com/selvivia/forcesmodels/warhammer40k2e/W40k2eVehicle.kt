/*
 * Reads a vehicle profile's characteristics once, at construction, into its speed, type, crew,
 * ramming and armour fields. Each field stays an empty string when its characteristic is absent.
 * speedSummary then joins the speeds that are filled in, for display.
 */
package com.selvivia.forcesmodels.warhammer40k2e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40k2eVehicle(val profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    var slowSpeed: String = ""
    var combatSpeed: String = ""
    var fastSpeed: String = ""
    var type: String = ""
    var crew: String = ""
    var ramStrength: String = ""
    var ramDamage: String = ""
    var ramSaveModifier: String = ""
    var armourLocation: String = ""
    var frontArmour: String = ""
    var sideRearArmour: String = ""

    init {
        val characteristics = profile.characteristics
        if (characteristics != null) {
            for (characteristic in characteristics) {
                val name = characteristic.name
                // Most names are literal strings, and the three armour names come from Keys.
                // Matching is exact, so a name that differs in spelling or case is ignored, and a
                // repeated name keeps its last value.
                if (name == "Slow Speed") {
                    slowSpeed = characteristic.value()
                } else if (name == "Combat Speed") {
                    combatSpeed = characteristic.value()
                } else if (name == "Fast Speed") {
                    fastSpeed = characteristic.value()
                } else if (name == "Type") {
                    type = characteristic.value()
                } else if (name == "Crew") {
                    crew = characteristic.value()
                } else if (name == "Ram Strength") {
                    ramStrength = characteristic.value()
                } else if (name == "Ram Damage") {
                    ramDamage = characteristic.value()
                } else if (name == "Ram Save Modfier") {
                    ramSaveModifier = characteristic.value()
                } else if (name == Keys.Warhammer40k2e.Characteristics.armourLocationKey) {
                    armourLocation = characteristic.value()
                } else if (name == Keys.Warhammer40k2e.Characteristics.frontArmourKey) {
                    frontArmour = characteristic.value()
                } else if (name == Keys.Warhammer40k2e.Characteristics.sideRearArmourKey) {
                    sideRearArmour = characteristic.value()
                }
            }
        }
    }

    /**
     * Joins the non-empty speeds in slow, combat, fast order with " / ". For example, slow "4", an
     * empty combat speed and fast "12" give "4 / 12", and three empty speeds give "".
     */
    fun speedSummary() : String {
        val items : List<String?> = listOf(slowSpeed, combatSpeed, fastSpeed)
        val result = items.filter {
            // The elvis operator binds tighter than the comparison, so this reads (length ?: 0) >
            // 0, and a null counts as length zero.
            it?.length ?: 0 > 0
        }.joinToString(separator = " / ")
        return result
    }
}
