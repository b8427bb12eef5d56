/*
 * Wraps one weapon profile as a W40kWeapon, copying its characteristics into string fields once,
 * during construction. When both a resolver and a target selection are given, the annotation and
 * each characteristic value pass through the resolver; otherwise raw profile values are used.
 * Keyword rules are filled later by populateKeywordRules.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k.W40kWeapon

class W40k11eWeapon(
    val profile: ProfileVO,
    val targetSelection: SelectionVO? = null,
    val resolver: CharacteristicResolver? = null,
): W40kWeapon {
    /**
     * Empty means no suffix is added to name; it stays empty when resolution is skipped or the
     * resolver returns null.
     */
    var annotation: String = ""
        private set
    override var isRelic = false
    var count = 1
    override var range: String = ""
    var classification = W40k11eWeaponType.Melee
    override var ballisticsSkill: String? = null
    override var weaponSkill: String = ""
    override var attacks: String = ""
    override var strength: String = ""
    override var armourPenetration: String = ""
    override var damage: String = ""
    override var keywords: String = ""

    override val id: String get() = profile.id
    /**
     * For example, name "Rifle" with annotation "Heavy" gives "Rifle (Heavy)", while a name
     * already ending in "(Heavy)" is returned unchanged.
     */
    override val name: String get() =
        if (annotation.isNotEmpty() && !profile.name.endsWith("($annotation)")) "${profile.name} ($annotation)"
        else profile.name

    init {
        if (resolver != null && targetSelection != null) {
            annotation = resolver.resolveOrNull(targetSelection, profile.typeName, "annotation", profile) ?: ""
        }
        // A profile with null characteristics keeps every field at its default, including the
        // melee classification.
        profile.characteristics?.let { characteristics ->
            if (profile.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey) {
                classification = W40k11eWeaponType.Ranged
            }

            characteristics.forEach { characteristic ->
                val rawValue = characteristic.value()
                val value = if (resolver != null && targetSelection != null) {
                    resolver.resolveOr(targetSelection, profile.typeName, characteristic.typeId, rawValue, profile)
                } else {
                    rawValue
                }
                // Names not listed here are ignored, and a repeated name overwrites the earlier
                // value.
                when (characteristic.name) {
                    Keys.Warhammer40k10e.Characteristics.attacksKey -> attacks = value
                    Keys.Warhammer40k10e.Characteristics.ballisticSkillKey -> ballisticsSkill = value
                    Keys.Warhammer40k10e.Characteristics.weaponSkillKey -> weaponSkill = value
                    Keys.Warhammer40k10e.Characteristics.rangeKey -> range = value
                    Keys.Warhammer40k10e.Characteristics.strengthKey -> strength = value
                    Keys.Warhammer40k10e.Characteristics.armourPenetrationKey -> armourPenetration = value
                    Keys.Warhammer40k10e.Characteristics.damageKey -> damage = value
                    Keys.Warhammer40k10e.Characteristics.keywordsKey -> keywords = value.replace("**", "")
                }
            }
        }
    }

    override val weaponCount get() = count
    override val isMelee: Boolean get() {
        return classification == W40k11eWeaponType.Melee
    }

    // Stored on assignment, but the getter reports the rules matched by populateKeywordRules.
    private var keywordRulesInput = emptyList<RuleInterface>()
    fun setKeywordRules(rules: List<RuleInterface>) { keywordRulesInput = rules }
    private val _keywordRules = mutableListOf<RuleInterface>()
    override val keywordRules: List<RuleInterface>
        get() = _keywordRules.toList()

    override fun populateKeywordRules(rules: List<RuleInterface>) {
        // For keywords "Assault, -, Heavy" the list is Assault and Heavy; empty or dash-only text
        // gives no keywords and so no rules.
        val keywordsList = keywords.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "-" }
        // A case-insensitive substring test on the rule name, so a rule matching two keywords is
        // added twice, and each call appends to earlier results.
        rules.forEach { rule ->
            keywordsList.forEach { keyword ->
                if (rule.name.lowercase().contains(keyword.lowercase())) {
                    _keywordRules.add(rule)
                }
            }
        }
    }
}
