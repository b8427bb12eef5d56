/*
 * Builds a weapon stat line from a parsed profile, filling string fields from matching
 * characteristics at construction. The type characteristic drives two derived values: a
 * classification chosen by weaponTypeFor and an attack count left after parseNumberOfAttacks
 * strips the type words. filteredType recomputes a stripped form of type on each read. Because the
 * derived values are set only in the type branch, a profile with no type keeps classification
 * Melee and numberOfAttacks null.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WHH2eWeapon(val profile: ProfileVO) {

    // id
    val id: String
        get() = profile.id

    // name
    val name: String
        get() = profile.name

    // count
    var count: Int = 1

    // range
    var range: String = ""

    // type
    var type: String = ""

    // weapon type (melee, heavy, etc)
    var classification: WHH2eWeaponType = WHH2eWeaponType.Melee

    var traits: List<WHH2eWeaponTrait> = listOf()

    var numberOfAttacks: String? = null

    val filteredType : String
        get() {
            return filterWeaponTypeFor(type)
        }

    // weapon strength
    var strength: String = ""

    // armour penetration
    var armourPenetration: String = ""

    // abilities
    var abilities: String = ""

    init {

        profile.characteristics?.forEach {
            when(it.name) {
                Keys.WarhammerTheHorusHeresy.Characteristics.rangeKey -> {
                    range = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.typeKey -> {
                    // type is stored first because filteredType reads it later, and both derived
                    // values below are computed from the same raw string.
                    type = it.value()
                    classification = weaponTypeFor(type)
                    numberOfAttacks = parseNumberOfAttacks(type)
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.weaponStrengthKey -> {
                    strength = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.armourPenetrationKey -> {
                    armourPenetration = it.value()
                }
                Keys.WarhammerTheHorusHeresy.Characteristics.abilitiesKey -> {
                    abilities = it.value()
                }
            }
        }
    }

    private
    fun weaponTypeFor(string: String) : WHH2eWeaponType {
        val lowercasedString = string.lowercase()

        // Any type containing "melee" anywhere, such as "Melee, Heavy", is classed Melee. Other
        // types must equal one word exactly, so "Heavy 2" yields Unknown.
        if (lowercasedString.contains("melee")) {
            return WHH2eWeaponType.Melee
        }
        else
            return when(string.lowercase()) {
                "assault" -> WHH2eWeaponType.Assault
                "heavy" -> WHH2eWeaponType.Heavy
                "rapid fire", "rapidfire" -> WHH2eWeaponType.Rapidfire
                "grenade" -> WHH2eWeaponType.Grenade
                "pistol" -> WHH2eWeaponType.Pistol
                else -> WHH2eWeaponType.Unknown
            }
    }

    private
    fun filterWeaponTypeFor(type: String) : String {
        var lowercasedString = type.lowercase()

        // Only the words are removed, so "Assault 2" becomes " 2" with its space kept, while
        // parseNumberOfAttacks also drops spaces.
        lowercasedString = lowercasedString.replace("melee", "")
        lowercasedString = lowercasedString.replace("assault", "")
        lowercasedString = lowercasedString.replace("grenade", "")
        lowercasedString = lowercasedString.replace("pistol", "")
        lowercasedString = lowercasedString.replace("heavy", "")
        lowercasedString = lowercasedString.replace("rapid fire", "")

        return lowercasedString
    }

    // strips the weapon type words and spaces, leaving the attack count
    private fun parseNumberOfAttacks(string: String) : String {
        var newString = string.lowercase()

        // Example: "Rapid Fire 2" lowercases to "rapid fire 2", loses "rapid fire", then its
        // spaces, giving "2". A bare "Heavy" gives an empty string, not null.
        WHH2eWeaponType.values().forEach {
            newString = newString.replace(it.battleScribeType(), "")
        }

        newString = newString.replace(" ", "")

        return newString
    }
}
