/*
 * Copies a weapon profile's characteristics into string fields by characteristic name: range,
 * strength, and special rules into abilities. Names matching none of these keys are ignored, and a
 * field with no matching characteristic keeps its empty default. Count starts at 1 and WAPUpgrade
 * sets it from the selection number.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WAPWeapon(val profile: ProfileVO) {

    //region exposed properties
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name
    //endregion

    //region data storage
    var isRelic = false
    //endregion

    //region extra metadata
    var count: Int = 1
    var range: String = ""
    var type: String = ""
    var strength: String = ""
    var armourPenetration: String = ""
    var damage: String = ""
    //endregion

    //region associated helpers
    var abilities: String = ""
    //endregion

    init {
        // When a key appears more than once, the last value wins.
        profile.characteristics?.forEach { characteristic ->
            when (characteristic.name) {
                Keys.WarhammerArmiesProject.Characteristics.rangeKey -> {
                    range = characteristic.value()
                }
                Keys.WarhammerArmiesProject.Characteristics.specialRulesKey -> {
                    abilities = characteristic.value()
                }
                Keys.WarhammerArmiesProject.Characteristics.strengthKey -> {
                    strength = characteristic.value()
                }
            }
        }
    }
}
