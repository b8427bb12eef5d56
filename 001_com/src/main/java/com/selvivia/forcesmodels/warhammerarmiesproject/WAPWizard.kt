/*
 * Wraps a profile and copies its wizard-level characteristic into wizardLevel, which stays empty
 * if the profile has none; with repeated entries the last one wins.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WAPWizard(val profile: ProfileVO) {

    //region exposed properties
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name
    //endregion

    //region extra metadata
    var wizardLevel: String = ""
    //endregion

    init {
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.WarhammerArmiesProject.Characteristics.wizardLevelKey -> {
                    wizardLevel = it.value()
                }
            }
        }
    }
}
