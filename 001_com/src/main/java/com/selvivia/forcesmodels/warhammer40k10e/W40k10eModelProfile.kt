/*
 * Builds a 10th-edition model profile from a parsed profile by copying each characteristic into
 * one of eight stat fields, matched by characteristic name. When both a resolver and a target
 * selection are given, each value goes through the resolver with the profile's type name, the
 * characteristic's type id and the raw value. Otherwise the raw value is used. Id and name are
 * read from the wrapped profile on every access.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.warhammer40k.W40kModelProfile

/**
 * Because this is a data class, equality and copy only cover the profile, target selection and
 * resolver, not the stat fields filled in below.
 */
data class W40k10eModelProfile(val profile: ProfileVO,
                               val targetSelection: SelectionVO? = null,
                               val resolver: CharacteristicResolver? = null) : W40kModelProfile {
    override val id: String get() = profile.id
    override val name: String get() = profile.name
    /**
     * Points, power and primary cost start at these placeholders, and nothing in this class
     * assigns them.
     */
    override var points: Int = 0
    override var power: Int = 0
    override var primaryCost: String = "?"

    override var movement: String = ""
    override var weaponSkill: String = ""
    override var ballisticSkill: String = ""
    override var objectiveControl: String = ""
    override var toughness: String = ""
    override var wounds: String = ""
    override var leadership: String = ""
    override var save: String = ""
    var count: Int? = null

    init {
        // A null characteristics list skips the loop, so every stat stays an empty string.
        profile.characteristics?.forEach {
            val baseValue = it.value()
            // Resolved value for the target selection if possible, else the raw characteristic value
            val value = if (resolver != null && targetSelection != null) {
                resolver.resolveOr(targetSelection, profile.typeName, it.typeId, baseValue, profile)
            } else {
                baseValue
            }
            // Names that match no key are ignored, and a repeated name keeps the later value.
            when (it.name) {
                Keys.Warhammer40k10e.Characteristics.movementKey -> movement = value
                Keys.Warhammer40k10e.Characteristics.weaponSkillKey -> weaponSkill = value
                Keys.Warhammer40k10e.Characteristics.ballisticSkillKey -> ballisticSkill = value
                Keys.Warhammer40k10e.Characteristics.objectiveControlKey -> objectiveControl = value
                Keys.Warhammer40k10e.Characteristics.toughnessKey -> toughness = value
                Keys.Warhammer40k10e.Characteristics.woundsKey -> wounds = value
                Keys.Warhammer40k10e.Characteristics.leadershipKey -> leadership = value
                Keys.Warhammer40k10e.Characteristics.saveKey -> save = value
            }
        }
    }
}
