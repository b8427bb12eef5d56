/*
 * Builds a weapon record from a parsed profile. The constructor copies each recognised
 * characteristic into its string field, leaves the others empty and logs any names it does not
 * recognise. The id and name properties read straight from the profile. Keyword rules are filled
 * in after construction, either by assigning a list or by calling populateKeywordRules. Both work
 * on the same backing list, so the most recent assignment discards anything appended before it.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface

class HHLIWeapon(val profile: ProfileVO) {

    var isRelic: Boolean = false
    var count: Int = 1
    var range: String = ""
    var dice: String = ""
    var toHit: String = ""
    var ap: String = ""
    var traits: String = ""
    private var keywordRulesValue: List<RuleInterface> = listOf()
    private val _keywordRules = ArrayList<RuleInterface>()

    init {
        val characteristics = profile.characteristics
        if (characteristics != null) {
            // A present but empty array leaves every field at its empty default, just as a null
            // array does. Only the log message differs.
            if (characteristics.isEmpty()) {
                ForcesLog.d("HHLIWeapon: No characteristics found for weapon '${profile.name}'")
            }

            characteristics.forEach { ch ->
                val v = ch.value()
                // Names are matched exactly. If a name appears more than once, each later value
                // overwrites the earlier one, so the last one wins.
                when (ch.name) {
                    Keys.WarhammerLegionsImperialis.Characteristics.rangeKey -> range = v
                    Keys.WarhammerLegionsImperialis.Characteristics.diceKey -> dice = v
                    Keys.WarhammerLegionsImperialis.Characteristics.toHitKey -> toHit = v
                    Keys.WarhammerLegionsImperialis.Characteristics.apKey -> ap = v
                    Keys.WarhammerLegionsImperialis.Characteristics.traitsKey -> traits = v
                    else -> {
                        ForcesLog.d("HHLIWeapon: Unknown characteristic '${ch.name}' = '$v' for weapon '${profile.name}'")
                    }
                }
            }
            ForcesLog.d("HHLIWeapon parsed: '${profile.name}' - Range=$range, Dice=$dice, ToHit=$toHit, AP=$ap, Traits=$traits")
        } else {
            ForcesLog.d("HHLIWeapon: Profile '${profile.name}' has NO characteristics array")
        }
    }

    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    // Reads return a copy of the current rules; assigning replaces them, and populateKeywordRules appends to them
    var keywordRules: List<RuleInterface>
        get() = _keywordRules.toList()
        set(value) {
            this.keywordRulesValue = value
            this._keywordRules.clear()
            this._keywordRules.addAll(value)
        }

    fun populateKeywordRules(rules: List<RuleInterface>) {
        rules.forEach { rule ->
            if (this.traits.contains(rule.name, ignoreCase = true)) {
                this._keywordRules.add(rule)
            }
        }
    }
}
