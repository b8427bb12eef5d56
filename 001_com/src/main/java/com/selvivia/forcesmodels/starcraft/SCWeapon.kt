/*
 * Flattens a weapon profile's characteristics into named string fields. At construction it makes
 * one pass, matching each characteristic's name against the StarCraft keys.
 */
package com.selvivia.forcesmodels.starcraft

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class SCWeapon (val profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name
    val profileType: String
        get() = profile.typeName
    var range: String = ""
    var target: String = ""
    var roa: String = ""
    var hit: String = ""
    var surge: String = ""
    var surgeDie: String = ""
    var damage: String = ""
    var keyword: String = ""

    /**
     * Names that match no key are ignored, and fields with no matching characteristic stay empty.
     * A null characteristics list leaves every field empty, and if a name repeats, the last value
     * wins.
     */
    init {
        for (char in profile.characteristics.orEmpty()) {
            when (char.name) {
                Keys.Starcraft.Characteristics.rangeKey -> range = char.value()
                Keys.Starcraft.Characteristics.targetKey -> target = char.value()
                Keys.Starcraft.Characteristics.roaKey -> roa = char.value()
                Keys.Starcraft.Characteristics.hitKey -> hit = char.value()
                Keys.Starcraft.Characteristics.surgeKey -> surge = char.value()
                Keys.Starcraft.Characteristics.surgeDieKey -> surgeDie = char.value()
                Keys.Starcraft.Characteristics.damageKey -> damage = char.value()
                Keys.Starcraft.Characteristics.keywordKey -> keyword = char.value()
            }
        }
    }
}
