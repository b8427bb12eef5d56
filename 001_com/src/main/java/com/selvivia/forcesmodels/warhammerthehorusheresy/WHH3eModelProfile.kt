/*
 * Builds a flat view of one model's stat line from a parsed ProfileVO. The init block walks the
 * profile's characteristics once and copies each value whose name equals a known characteristic
 * key into the matching string field. Fields with no matching characteristic keep their defaults:
 * empty strings, "?" for primaryCost, and 0 for points and power. The init block never assigns
 * points, power or primaryCost. id, name and typeName are read live from the wrapped profile. As a
 * data class, its generated equality and hashCode use only the profile constructor argument, not
 * the body vars.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

data class WHH3eModelProfile(val profile: ProfileVO) {

    var modelType = ""
    var points = 0
    var power = 0
    var primaryCost = "?"
    var movement = ""
    var weaponSkill = ""
    var ballisticSkill = ""
    var strength = ""
    var toughness = ""
    var wounds = ""
    var attacks = ""
    var initiative = ""
    var leadership = ""
    var save = ""
    var invulnerableSave = ""
    var cool = ""
    var willpower = ""
    var intelligence = ""

    /**
     * Each access reads through to profile instead of copying, so these always match the wrapped
     * value.
     */
    val id: String get() = profile.id
    val name: String get() = profile.name
    val typeName: String get() = profile.typeName

    init {
        // A null characteristics list skips the loop, leaving every stat at its default. If a key
        // appears twice, the later value overwrites the earlier one.
        profile.characteristics?.forEach {
            // Only the first branch whose key equals the characteristic name runs. Names that
            // match no key are ignored, so unknown characteristics change nothing.
            when {
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.typeKey -> {
                    modelType = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.movementKey -> {
                    movement = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.weaponSkillKey -> {
                    weaponSkill = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.ballisticSkillKey -> {
                    ballisticSkill = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.strengthKey -> {
                    strength = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.toughnessKey -> {
                    toughness = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.woundsKey -> {
                    wounds = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.attacksKey -> {
                    attacks = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.initiativeKey -> {
                    initiative = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.leadershipKey -> {
                    leadership = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.saveKey -> {
                    save = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.invulnerableKey -> {
                    invulnerableSave = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.coolKey -> {
                    cool = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.willpowerKey -> {
                    willpower = it.value()
                }
                it.name == Keys.WarhammerTheHorusHeresy3rd.Characteristics.intelligenceKey -> {
                    intelligence = it.value()
                }
            }
        }
    }
}
