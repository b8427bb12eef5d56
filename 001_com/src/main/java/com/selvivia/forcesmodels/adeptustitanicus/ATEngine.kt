/*
 * Turns one parsed profile into an engine record: while it is constructed, each characteristic
 * whose name matches an Adeptus Titanicus key has its value copied into the matching string field.
 * The id and name are read from the profile on each access. As a data class, its equality, hashing
 * and toString cover only the profile, not the mutable fields.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

data class ATEngine(
    val profile: ProfileVO
) {
    val id : String
      get() = profile.id
    val name: String
        get() = profile.name

    /**
     * These three fields are never assigned here, so they stay 0, 0 and "?" unless set from
     * outside.
     */
    var points = 0
    var power = 0
    var primaryCost = "?"
    var command : String = ""
    var speed: String = ""
    var weaponSkill: String = ""
    var ballisticSkill: String = ""
    var manuever: String = ""
    var servitorClades: String = ""
    var scale: String = ""

    init {
        // If characteristics is null, every stat stays empty. Unmatched names are ignored, and a
        // repeated name keeps its last value.
        profile.characteristics?.iterator()?.forEach {
            when (it.name) {
                Keys.AdeptusTitanicus.Characteristics.speedKey -> {
                    speed = it.value()
                }
                Keys.AdeptusTitanicus.Characteristics.weaponSkillKey -> {
                    weaponSkill = it.value()
                }
                Keys.AdeptusTitanicus.Characteristics.ballisticSkillKey -> {
                    ballisticSkill = it.value()
                }
                Keys.AdeptusTitanicus.Characteristics.manueverKey -> {
                    manuever = it.value()
                }
                Keys.AdeptusTitanicus.Characteristics.servitorCladesKey -> {
                    servitorClades = it.value()
                }
                Keys.AdeptusTitanicus.Characteristics.scaleKey -> {
                    scale = it.value()
                }
                Keys.AdeptusTitanicus.Characteristics.commandKey -> {
                    command = it.value()
                }
            }
        }
    }

}
