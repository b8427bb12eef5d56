/*
 * Builds a weapon view from a parsed profile. The constructor classifies it as ranged or melee by
 * profile type name and copies known characteristics into string fields, leaving empty strings for
 * any that are absent. Keyword rules start empty and are filled only by populateKeywordRules,
 * which splits the special rules and traits text into keywords and matches them against rule
 * names.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.Keys.WarhammerTheHorusHeresy3rd
import com.selvivia.forcesmodels.RuleInterface

class WHH3eWeapon constructor(
    val profile: ProfileVO
) {
    val id: String
        get() = profile.id

    val name: String
        get() = profile.name

    /**
     * Defaults to 1; copy carries the current count into the new instance.
     */
    var count = 1

    var range = ""
    var firepower = ""
    var rangedStrength = ""
    var initiativeModifier = ""
    var attackModifier = ""
    var strengthModifier = ""
    var armourPenetration = ""
    var damage = ""
    var specialRules = ""
    var traits = ""
    /**
     * Each read returns a fresh list copied from the backing list, so callers cannot add rules
     * through the returned value.
     */
    var keywordRules = listOf<RuleInterface>()
        get() = _keywordRules.toList()
    private val _keywordRules = mutableListOf<RuleInterface>()
    var weaponType = WHH3eWeaponType.Unknown

    init {
        // Type names other than the two weapon keys leave the weapon Unknown.
        profile.typeName.let {
            weaponType = when (it) {
                WarhammerTheHorusHeresy3rd.Profiles.rangedWeaponTypeKey -> {
                    WHH3eWeaponType.Ranged
                }
                WarhammerTheHorusHeresy3rd.Profiles.meleeWeaponTypeKey -> {
                    WHH3eWeaponType.Melee
                }
                else -> WHH3eWeaponType.Unknown
            }
        }

        // A null characteristics list leaves every field empty. If two characteristics share a
        // key, the later one wins, since each match overwrites the field.
        profile.characteristics?.forEach {
            when {
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.rangeKey -> {
                    range = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.firepowerKey -> {
                    firepower = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.rangedStrengthKey -> {
                    rangedStrength = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.initiativeModifierKey -> {
                    initiativeModifier = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.attackModifierKey -> {
                    attackModifier = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.strengthModifierKey -> {
                    strengthModifier = it.value()
                }
                // Ranged and melee AP keys both fill this one field, as the two damage keys below
                // do.
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.rangedAPKey ||
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.meleeAPKey -> {
                    armourPenetration = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.damageKey ||
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.meleeDamageKey -> {
                    damage = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.specialRulesKey -> {
                    specialRules = it.value()
                }
                it.name == WarhammerTheHorusHeresy3rd.Characteristics.traitsKey -> {
                    traits = it.value()
                }
            }
        }
    }

    /**
     * The new instance re-runs init on the shared profile, so its fields are rebuilt from the
     * profile. Values assigned to range or other fields after construction are not carried over.
     */
    fun copy(): WHH3eWeapon {
        return WHH3eWeapon(profile).also { copiedWeapon ->
            copiedWeapon.count = this.count
            copiedWeapon._keywordRules.addAll(this._keywordRules)
        }
    }

    /**
     * Populate keyword rules based on weapon traits
     * Matches weapon keywords to rule definitions whose names contain them
     */
    fun populateKeywordRules(rules: List<RuleInterface>) {
        ForcesLog.d("WHH3eWeapon: Populating keyword rules for weapon: $name")
        ForcesLog.d("WHH3eWeapon:   Special Rules string: '$specialRules'")
        ForcesLog.d("WHH3eWeapon:   Traits string: '$traits'")
        ForcesLog.d("WHH3eWeapon:   Received ${rules.size} rules to match against")

        // Combine all weapon keywords from special rules and traits
        val allKeywords = (specialRules.split(",") + traits.split(","))
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "-" }

        // Splitting a blank string yields one empty segment, which was dropped above along with
        // "-" placeholders. For example, special rules "-" with traits "Assault, Rending" yields
        // [Assault, Rending].
        ForcesLog.d("WHH3eWeapon:   Extracted keywords: ${allKeywords.joinToString(", ")}")

        // Match each keyword to a rule
        rules.forEach { rule ->
            ForcesLog.d("WHH3eWeapon:     Checking rule: ${rule.name}")
            // A match needs the whole keyword, ignoring case, inside the rule name. "Rending"
            // matches a rule named "Rending (X)", but "Rending (4+)" does not.
            allKeywords.forEach { keyword ->
                // Use case-insensitive substring matching
                if (rule.name.lowercase().contains(keyword.lowercase())) {
                    ForcesLog.d("WHH3eWeapon:       MATCH! Adding rule '${rule.name}' for keyword '$keyword'")
                    // Each hit appends, so a rule matched by two keywords appears twice. A second
                    // call adds to the rules already collected.
                    this._keywordRules.add(rule)
                }
            }
        }

        ForcesLog.d("WHH3eWeapon:   Final keyword rules count: ${this._keywordRules.size}")
    }
}
