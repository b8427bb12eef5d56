package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.warhammer40k.W40kModelProfile

/**
 * Common view of a 40k 11th-edition profile. Shares the same base
 * characteristic fields as 10th as well as the 11th-only invulnerable Save
 * field.
 *
 * All characteristic values go through [resolver] at construction time when
 * a resolver + targetSelection are provided — the raw BattleScribe
 * `<characteristic>` value is replaced by the resolved one. Snapshot
 * semantics: values are computed once at creation time and are not reactive,
 * so later changes to the selection won't change the displayed value.
 */
data class W40k11eModelProfile(val profile: ProfileVO,
                               val targetSelection: SelectionVO? = null,
                               val resolver: CharacteristicResolver? = null) : W40kModelProfile {
    override val id: String
        get() = profile.id
    override val name: String
        get() = profile.name
    /**
     * Body properties sit outside the constructor, so equals, hashCode and copy ignore them; copy
     * reruns init but resets points, power, primaryCost and count to defaults.
     */
    override var points = 0
    override var power = 0
    override var primaryCost = "?"
    override var movement = ""
    override var weaponSkill = ""
    override var ballisticSkill = ""
    override var objectiveControl = ""
    override var toughness = ""
    override var wounds = ""
    override var leadership = ""
    override var save = ""
    var invulnerableSave = ""
    var count: Int? = null

    init {
        // Null characteristics leave every field at its default.
        profile.characteristics?.forEach { char ->
            val v = char.value()
            // Resolution needs both resolver and targetSelection; with either missing, the raw
            // characteristic value is kept.
            val resolved = if (resolver != null && targetSelection != null) {
                resolver.resolveOr(targetSelection, profile.typeName, char.typeId, v, profile)
            } else {
                v
            }
            // Unlisted names are dropped, leaving that field at its empty default.
            when (char.name) {
                Keys.Warhammer40k10e.Characteristics.movementKey -> { movement = resolved }
                Keys.Warhammer40k10e.Characteristics.weaponSkillKey -> { weaponSkill = resolved }
                Keys.Warhammer40k10e.Characteristics.ballisticSkillKey -> { ballisticSkill = resolved }
                Keys.Warhammer40k10e.Characteristics.objectiveControlKey -> { objectiveControl = resolved }
                Keys.Warhammer40k10e.Characteristics.toughnessKey -> { toughness = resolved }
                Keys.Warhammer40k10e.Characteristics.woundsKey -> { wounds = resolved }
                Keys.Warhammer40k10e.Characteristics.leadershipKey -> { leadership = resolved }
                // A profile carrying both the 10th and 11th save keys sets save twice, so the
                // characteristic listed last wins.
                Keys.Warhammer40k10e.Characteristics.saveKey, Keys.Warhammer40k11e.Characteristics.saveKey -> { save = resolved }
                Keys.Warhammer40k11e.Characteristics.invulnerableSaveKey -> { invulnerableSave = resolved }
            }
        }
    }
}
