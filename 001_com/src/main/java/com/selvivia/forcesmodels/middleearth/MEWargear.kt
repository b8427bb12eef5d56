/*
 * Wraps a profile as a piece of wargear, exposing its id and name, and takes its rules text from
 * the first characteristic named by the rules key.
 */
package com.selvivia.forcesmodels.middleearth

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys

@StabilityInferred(parameters = 0)
class MEWargear(val profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name
    /**
     * Stays empty when no characteristic carries the rules key.
     */
    var rules: String = ""
    val gameSystem = GameSystem.middleEarth

    init {
        // take the rules text from the rules characteristic, if there is one.
        profile.characteristics?.firstOrNull { c -> c.name == Keys.MiddleEarth.Characteristics.rulesKey }?.let {
            rules = it.value()
        }
    }
}
