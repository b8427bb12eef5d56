/*
 * Builds a weapon from a parsed profile by reading its characteristics once, at construction, into
 * mutable text fields. The type text feeds two derived values: a classification picked from
 * W40k9eWeaponType, and the attack count left after the type words are stripped. filteredType
 * strips the type words again on each read but keeps the spaces.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40k9eWeapon(val profile: ProfileVO) {
    var range: String = ""
    var type: String = ""
    var classification: W40k9eWeaponType = W40k9eWeaponType.Melee
    var numberOfAttacks: String? = null
    var strength: String = ""
    var armourPenetration: String = ""
    var damage: String = ""
    var abilities: String = ""
    var isRelic: Boolean = false
    var count: Int = 1

    /**
     * If characteristics is null or has no type key, classification stays Melee and
     * numberOfAttacks stays null; characteristics with other names are ignored.
     */
    init {
        profile.characteristics?.forEach { characteristic ->
            when (characteristic.name) {
                Keys.Warhammer40k9e.Characteristics.rangeKey ->
                    range = characteristic.value()
                Keys.Warhammer40k9e.Characteristics.typeKey -> {
                    type = characteristic.value()
                    classification = weaponTypeFor(type)
                    numberOfAttacks = parseNumberOfAttacks(type)
                }
                Keys.Warhammer40k9e.Characteristics.strengthKey ->
                    strength = characteristic.value()
                Keys.Warhammer40k9e.Characteristics.armourPenetrationKey ->
                    armourPenetration = characteristic.value()
                Keys.Warhammer40k9e.Characteristics.damageKey ->
                    damage = characteristic.value()
                Keys.Warhammer40k9e.Characteristics.abilitiesKey ->
                    abilities = characteristic.value()
            }
        }
    }

    val id get() = profile.id
    val name get() = profile.name

    val filteredType get() = filterWeaponTypeFor(type)

    /**
     * Takes the first enum entry, in declaration order, whose text appears in typeText ignoring
     * case, so "Rapid Fire 2" gives Rapidfire; no match gives Unknown.
     */
    private fun weaponTypeFor(typeText: String): W40k9eWeaponType =
        W40k9eWeaponType.entries.firstOrNull { weaponType ->
            typeText.contains(weaponType.battleScribeType(), ignoreCase = true)
        } ?: W40k9eWeaponType.Unknown

    /**
     * Unlike the attack count, spaces stay here: "Heavy 3" becomes " 3".
     */
    private fun filterWeaponTypeFor(typeText: String): String =
        typeText.lowercase()
            .replace("melee", "")
            .replace("assault", "")
            .replace("grenade", "")
            .replace("pistol", "")
            .replace("heavy", "")
            .replace("rapid fire", "")
            .replace("dakka", "")
            .replace("huntr", "")

    // Strips the weapon type words and spaces, leaving only the attack count part of the type text
    private fun parseNumberOfAttacks(typeText: String): String {
        var newString: String = typeText.lowercase()
        W40k9eWeaponType.entries.forEach {
            // The text of Unknown is removed too, and "Assault D6" ends as "d6".
            newString = newString.replace(it.battleScribeType(), "")
        }
        newString = newString.replace(" ", "")
        return newString
    }
}
