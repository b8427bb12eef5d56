/*
 * Wraps a weapon profile, marking it as melee by a symbol in its name and binding each stat getter
 * to one characteristic found by name during construction. Names from both the 2nd and 3rd edition
 * key sets are accepted for attacks, skill and damage. The 3rd-edition range key fills both the
 * special-rules and critical-hits slots. Each getter reads its characteristic's value again on
 * every call.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class KTWeapon(val profile: ProfileVO) {
    val id: String
        get() = profile.id
    val name: String
        get() = profile.name

    val points: Int = 0
    val primaryCost: String = "?"

    var melee: Boolean = false
    /**
     * Throws if init matched no characteristic for attacks, because the backing field is lateinit;
     * the other four stat getters behave the same way.
     */
    val attacks: String
        get() {
            return attacksCharacteristic.value()
        }
    val ballisticSlashWeaponSkill: String
        get() {
            return ballisticSlashWeaponSkillCharacteristic.value()
        }
    val damage: String
        get() {
            return damageCharacteristic.value()
        }
    val specialRules: String
        get() {
            return specialRulesCharacteristic.value()
        }
    val criticalHitsRules: String
        get() {
            return criticalHitsRulesCharacteristic.value()
        }

    init {
        // Melee weapons carry a crossed-swords symbol in their name
        melee = profile.name.contains("⚔")

        // For each slot the last matching characteristic wins, and a null list leaves all five
        // slots unset.
        profile.characteristics?.forEach { characteristicVO ->
            if (characteristicVO.name == Keys.KillTeam2e.Characteristics.attacksKey) {
                attacksCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam3e.Characteristics.attacksKey) {
                attacksCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam2e.Characteristics.ballisticAndWeaponSkillKey) {
                ballisticSlashWeaponSkillCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam3e.Characteristics.ballisticAndWeaponSkillKey) {
                ballisticSlashWeaponSkillCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam2e.Characteristics.damageKey) {
                damageCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam3e.Characteristics.damageKey) {
                damageCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam2e.Characteristics.specialRulesKey) {
                specialRulesCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam2e.Characteristics.criticalKitsKey) {
                criticalHitsRulesCharacteristic = characteristicVO
            } else if (characteristicVO.name == Keys.KillTeam3e.Characteristics.rangeKey) {
                specialRulesCharacteristic = characteristicVO
                criticalHitsRulesCharacteristic = characteristicVO
            }
        }
    }

    /**
     * These are declared after init but have no initializers, so Kotlin's top-to-bottom
     * initialization does not reset what init assigned.
     */
    private lateinit var attacksCharacteristic: CharacteristicVO
    private lateinit var ballisticSlashWeaponSkillCharacteristic: CharacteristicVO
    private lateinit var damageCharacteristic: CharacteristicVO
    private lateinit var specialRulesCharacteristic: CharacteristicVO
    private lateinit var criticalHitsRulesCharacteristic: CharacteristicVO
}
