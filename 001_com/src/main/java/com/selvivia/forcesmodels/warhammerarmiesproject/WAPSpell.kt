/*
 * Wraps a parsed profile as a spell for the Warhammer Armies Project game system. Details, casting
 * value, range and spell level are filled from its characteristics at construction, while id and
 * name stay live views of the profile.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.SpellInterface

class WAPSpell(val profile: ProfileVO) : SpellInterface, GameSystemIdentifiableInterface {

    override val id : String
        get() = profile.id

    override val name : String
        get() = profile.name

    override var details: String = ""

    override var castingValue: String = ""

    override var range: String = ""

    var spellLevel: String = ""

    override val gameSystem: GameSystem = GameSystem.warhammerArmiesProject

    init {
        // With null characteristics all four fields stay empty; unmatched names are ignored, and a
        // repeated name keeps its last value.
        profile.characteristics?.forEach {
            when(it.name){
                Keys.WarhammerArmiesProject.Characteristics.detailsKey -> details = it.value()
                Keys.WarhammerArmiesProject.Characteristics.castingValueKey -> castingValue = it.value()
                Keys.WarhammerArmiesProject.Characteristics.rangeKey -> range = it.value()
                Keys.WarhammerArmiesProject.Characteristics.spellLevelKey -> spellLevel = it.value()
            }
        }
    }
}
