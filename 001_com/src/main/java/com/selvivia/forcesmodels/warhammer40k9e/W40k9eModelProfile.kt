/*
 * Wraps one parsed profile as a model, reading id and name straight from it and copying each
 * characteristic whose name matches a Keys constant into a string field while the object is built;
 * costs and count keep their defaults until other code sets them.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

/**
 * As a data class, equals, hashCode and copy use only profile, so two models with the same profile
 * are equal even when their costs or count differ.
 */
data class W40k9eModelProfile(
        val profile: ProfileVO
) {
    // From profile directly
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    var points: Int = 0
    var power: Int = 0
    var primaryCost: String = "?"

    // Profile characteristics
    var movement: String = ""
    var weaponSkill: String = ""
    var ballisticSkill: String = ""
    var strength: String = ""
    var toughness: String = ""
    var wounds: String = ""
    var attacks: String = ""
    var leadership: String = ""
    var save: String = ""

    var count: Int? = null

    init {
        // If characteristics is null, every stat stays empty; unmatched names are skipped, and a
        // repeated name keeps the last value.
        profile.characteristics?.forEach { ch ->
            when(ch.name) {
                Keys.Warhammer40k9e.Characteristics.movementKey -> movement = ch.value()
                Keys.Warhammer40k9e.Characteristics.weaponSkillKey -> weaponSkill = ch.value()
                Keys.Warhammer40k9e.Characteristics.ballisticSkillKey -> ballisticSkill = ch.value()
                Keys.Warhammer40k9e.Characteristics.strengthKey -> strength = ch.value()
                Keys.Warhammer40k9e.Characteristics.toughnessKey -> toughness = ch.value()
                Keys.Warhammer40k9e.Characteristics.woundsKey -> wounds = ch.value()
                Keys.Warhammer40k9e.Characteristics.attacksKey -> attacks = ch.value()
                Keys.Warhammer40k9e.Characteristics.leadershipKey -> leadership = ch.value()
                Keys.Warhammer40k9e.Characteristics.saveKey -> save = ch.value()
            }
        }
    }
}
