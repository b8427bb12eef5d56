/*
 * Builds a model's statistic line from a parsed profile: the init block walks the profile's
 * characteristics once and copies each value whose name matches a known key into the matching
 * string field. The id and name are read from the profile on every access.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * As a data class, equals, hashCode and copy consider only profile, so two instances with the same
 * profile compare equal even if count, points or any statistic differs.
 */
data class WAPModelProfile(val profile: ProfileVO) {

    var count: Int? = null;
    var points: Int = 0;
    var power: Int = 0;
    var primaryCost: String = "?"
    var type : String = ""
    var movement : String = ""
    var weaponSkill : String = ""
    var ballisticSkill : String = ""
    var strength : String = ""
    var toughness : String = ""
    var wounds : String = ""
    var attacks : String = ""
    var leadership : String = ""
    var initiative : String = ""

    init {
        // A null characteristics list leaves every field at its default; unmatched names are
        // skipped, and a repeated name keeps its last value.
        profile.characteristics?.forEach {
            when(it.name){
                Keys.WarhammerArmiesProject.Characteristics.typeKey -> type = it.value()
                Keys.WarhammerArmiesProject.Characteristics.movementKey -> movement = it.value()
                Keys.WarhammerArmiesProject.Characteristics.weaponSkillKey -> weaponSkill = it.value()
                Keys.WarhammerArmiesProject.Characteristics.ballisticSkillKey -> ballisticSkill = it.value()
                Keys.WarhammerArmiesProject.Characteristics.strengthKey -> strength = it.value()
                Keys.WarhammerArmiesProject.Characteristics.toughnessKey -> toughness = it.value()
                Keys.WarhammerArmiesProject.Characteristics.woundsKey -> wounds = it.value()
                Keys.WarhammerArmiesProject.Characteristics.attacksKey -> attacks = it.value()
                Keys.WarhammerArmiesProject.Characteristics.leadershipKey -> leadership = it.value()
                Keys.WarhammerArmiesProject.Characteristics.initiativeKey -> initiative = it.value()
            }
        }
    }

    val id: String get() = profile.id
    val name: String get() = profile.name
}
