/*
 * Builds an armour entry from a parsed profile, copying its save and special characteristics once
 * at construction.
 */
package com.selvivia.forcesmodels.mordheim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class MArmor(val profile: ProfileVO) {
    var armorSave: String = ""
    var special: String = ""

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    init {
        // Null characteristics leave both fields empty; a repeated key keeps its last value.
        profile.characteristics?.forEach {
            if (it.name in Keys.Mordheim.Characteristics.armorSaveKeys) {
                armorSave = it.value()
            } else if (it.name == Keys.Mordheim.Characteristics.specialKey) {
                special = it.value()
            }
        }
    }
}
