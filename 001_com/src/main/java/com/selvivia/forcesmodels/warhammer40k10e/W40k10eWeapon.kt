/*
 * Builds one weapon's stat line from a parsed profile. The init block walks the profile's
 * characteristics and passes each raw value through the resolver for the target selection, when
 * both are given. It then stores the result in the string field whose key matches the
 * characteristic name. A ranged-weapons profile type switches the classification from melee to
 * ranged. populateKeywordRules reads the keywords string set during init, so it only finds matches
 * when called after construction.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k.W40kWeapon

class W40k10eWeapon(
    val profile: ProfileVO,
    val targetSelection: SelectionVO? = null,
    val resolver: CharacteristicResolver? = null
): W40kWeapon {

    /**
     * id and name are read from the profile on each access rather than copied.
     */
    override val id: String; get() = profile.id

    override val name: String; get() = profile.name

    override var isRelic: Boolean = false

    var count: Int = 1
    /**
     * Starts at 1 and changes only through count.
     */
    override val weaponCount: Int; get() = count

    override var range: String = ""
    /**
     * Defaults to Melee, and init sets Ranged only when the profile type name equals the
     * ranged-weapons key, so isMelee is true for every other profile type.
     */
    var classification: W40k10eWeaponType = W40k10eWeaponType.Melee
    override var ballisticsSkill: String? = null
    override var weaponSkill: String = ""
    override var attacks: String = ""
    override var strength: String = ""
    override var armourPenetration: String = ""
    override var damage: String = ""
    override var keywords: String = ""
    override val isMelee: Boolean; get() = classification == W40k10eWeaponType.Melee
    // Reads always come from the rules collected by populateKeywordRules; assignments only touch the backing field.
    override var keywordRules: List<RuleInterface> = emptyList()
        get() = _keywordRules.toList()
    private val _keywordRules = mutableListOf<RuleInterface>()

    /** Folds [rules] into [keywordRules] by matching each rule's name against
     *  this weapon's comma-separated keywords string (case-insensitive substring).
     *  A rule is added once for every keyword its name contains; rules whose names
     *  contain none of the keywords are not added. */
    override fun populateKeywordRules(rules: List<RuleInterface>) {
        // For example, "Assault, Heavy" yields Assault and Heavy, while "-" or an empty string
        // yields no keywords, so no rules are added.
        val kws = keywords.split(",").map { it.trim() }.filter { it.isNotEmpty() && it != "-" }
        for (rule in rules) {
            for (kw in kws) {
                if (rule.name.lowercase().contains(kw.lowercase())) {
                    // Matches are appended without clearing earlier ones, so calling this twice
                    // adds each matching rule again.
                    _keywordRules += rule
                }
            }
        }
    }

    init {
        // With null characteristics, every stat keeps its default and classification stays Melee.
        profile.characteristics?.let { characteristics ->
            if (profile.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey) {
                classification = W40k10eWeaponType.Ranged
            }

            for (characteristic in characteristics) {
                val raw = characteristic.value()
                // The resolver is consulted only when both the resolver and the target selection
                // are present; otherwise the raw value is stored unchanged.
                val effective = if (resolver != null && targetSelection != null) {
                    resolver.resolveOr(
                        targetSelection, profile.typeName, characteristic.typeId, raw, profile
                    )
                } else {
                    raw
                }
                // Names matching no key are skipped, and a name that repeats overwrites the
                // earlier value with the later one.
                when(characteristic.name)
                {
                    Keys.Warhammer40k10e.Characteristics.attacksKey -> attacks = effective
                    Keys.Warhammer40k10e.Characteristics.ballisticSkillKey -> ballisticsSkill = effective
                    Keys.Warhammer40k10e.Characteristics.weaponSkillKey -> weaponSkill = effective
                    Keys.Warhammer40k10e.Characteristics.rangeKey -> range = effective
                    Keys.Warhammer40k10e.Characteristics.strengthKey -> strength = effective
                    Keys.Warhammer40k10e.Characteristics.armourPenetrationKey -> armourPenetration = effective
                    Keys.Warhammer40k10e.Characteristics.damageKey -> damage = effective
                    Keys.Warhammer40k10e.Characteristics.keywordsKey -> keywords = effective
                }
            }
        }
    }

}
