/*
 * Reads a profile's characteristics into seven string fields using the third-edition key set.
 * Primary armour, exposed armour and transport capacity accept any name in their key collections.
 * Unmatched names are ignored, and a null list leaves every field empty.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

internal class SectionCharacteristics(profile: ProfileVO) {
    var movement = ""
    var ballisticSkill = ""
    var primaryArmour = ""
    var exposedArmour = ""
    var hullPoints = ""
    var transportCapacity = ""
    var modelType = ""

    init {
        val c = Keys.WarhammerTheHorusHeresy3rd.Characteristics
        profile.characteristics?.forEach { ch ->
            val v = ch.value()
            // The first matching branch wins, so a name listed under several keys fills only one
            // field.
            when (ch.name) {
                c.typeKey -> modelType = v
                c.movementKey -> movement = v
                c.ballisticSkillKey -> ballisticSkill = v
                c.hullPointsKey -> hullPoints = v
                in c.primaryArmourKeys -> primaryArmour = v
                in c.exposedArmourKeys -> exposedArmour = v
                in c.sectionTransportKeys -> transportCapacity = v
            }
        }
    }
}
