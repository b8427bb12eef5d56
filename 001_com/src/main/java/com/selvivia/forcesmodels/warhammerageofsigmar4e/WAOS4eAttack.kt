/*
 * Reads a Warhammer Age of Sigmar 4th edition weapon profile into plain stat strings. The init
 * block walks the profile's characteristics once and copies each value whose name matches a
 * characteristic key into its field. Names that match no key are ignored, and their fields stay
 * empty. id and name are read from the profile on every access. The ability text can be returned
 * with the ^^ markers stripped, or split into a trimmed list.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface

class WAOS4eAttack(val profile: ProfileVO) {
    val id
        get() = profile.id

    val name
        get() = profile.name

    var range: String = ""
    var attacks: String = ""
    var toHit: String = ""
    var toWound: String = ""
    var rend: String = ""
    var damage: String = ""
    var ability: String = ""

    /**
     * The init block only prints the type characteristic, so every attack keeps the missile type.
     */
    var type = WAOS4eAttackType.missile

    init {
        if(profile.characteristics != null) {
            // A repeated characteristic name leaves the last value in the field.
            for (char in profile.characteristics!!) {
                when(char.name) {
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.typeKey -> {
                        print("${char.value()} type value")
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.rangeKey -> {
                        range = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.attacksKey -> {
                        attacks = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.toHitKey -> {
                        toHit = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.toWoundKey -> {
                        toWound = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.rendKey -> {
                        rend = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.damageKey -> {
                        damage = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.abilityKey -> {
                        ability = char.value()
                    }
                }
            }
        }
    }

    fun formattedAbilities(): String {
        return ability.replace("^^", "")
    }

    fun abilitiesList(): ArrayList<String> {
        val result = ability.replace("^^", "").replace("**", "")
        // For example, "^^Crit^^, **Anti-charge**" gives ["Crit", "Anti-charge"]. An empty ability
        // gives a one-element list holding "", because split always returns at least one part.
        return ArrayList(result.split(",").map { it.trim() })
    }

    fun populateKeywordRules(rules: List<RuleInterface>) {
        for (rule in rules) {
        }
    }
}
