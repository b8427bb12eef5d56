/*
 * Reads one launch asset profile into string fields by matching each characteristic's name against
 * the Dropfleet Commander keys. DFCShip sets isLoad to true for load profiles and false for launch
 * asset profiles.
 */
package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class DFCLaunchAsset(val profile: ProfileVO, val isLoad: Boolean) {

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    /**
     * Each field stays empty when the profile has no characteristic with its key.
     */
    var launch: String = ""
    var thrust: String = ""
    var attacks: String = ""
    var lock: String = ""
    var damage: String = ""
    var type: String = ""
    var ksReroll: String = ""
    var special: String = ""

    init {
        // A null characteristics list leaves every field empty. Names that match no key are
        // ignored, and if a name repeats, the last value wins.
        profile.characteristics?.forEach {
            when(it.name) {
                Keys.DropfleetCommander.Characteristics.launchKey -> launch = it.value()
                Keys.DropfleetCommander.Characteristics.thrustKey -> thrust = it.value()
                Keys.DropfleetCommander.Characteristics.attacksKey -> attacks = it.value()
                Keys.DropfleetCommander.Characteristics.lockKey -> lock = it.value()
                Keys.DropfleetCommander.Characteristics.damageKey -> damage = it.value()
                Keys.DropfleetCommander.Characteristics.typeKey -> type = it.value()
                Keys.DropfleetCommander.Characteristics.ksRerollKey -> ksReroll = it.value()
                Keys.DropfleetCommander.Characteristics.specialKey -> special = it.value()
            }
        }
    }

}
