/*
 * Builds a weapon model from a parsed profile. The constructor reads each characteristic once,
 * filling range, strength, penetration and the joined abilities text. It also derives the
 * classification and the attack count from the type text. isMelee and filteredType are recomputed
 * from the current fields on each read.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class W40k4eWeapon(val profile: ProfileVO) {

    val id: String
        get() { return profile.id }

    val name: String
        get() { return profile.name }

    var isRelic: Boolean = false
    var count: Int = 1
    var range: String = ""

    var type: String = ""

    var classification: W40k4eWeaponType = W40k4eWeaponType.Melee

    /**
     * True if the profile's type name marks it as melee, or if the classification is Melee, which
     * is also the default when there is no type characteristic.
     */
    val isMelee: Boolean
        get() { return profile.typeName == Keys.Warhammer40k4e.Profiles.meleeWeaponProfileTypeKey || classification == W40k4eWeaponType.Melee }

    var numberOfAttacks: String? = null

    var strength: String = ""

    var armourPenetration: String = ""

    var damage: String = ""

    var abilities: String = ""

    /**
     * Spaces are kept here, so "Heavy 2" gives " 2".
     */
    val filteredType: String
        get() { return this.filterWeaponTypeFor( this.type ) }

    init {
        // Order matters here: a repeated range or strength keeps its last value, while info and
        // details text build up in profile order.
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.Warhammer40k4e.Characteristics.rangeKey -> range = it.value()
                Keys.Warhammer40k4e.Characteristics.weaponStrengthKey -> strength = it.value()
                Keys.Warhammer40k4e.Characteristics.armourPenetrationKey -> armourPenetration = it.value()
                Keys.Warhammer40k4e.Characteristics.typeKey -> {
                    type = it.value()
                    classification = this.weaponTypeFor( type )
                    numberOfAttacks = this.parseNumberOfAttacks( type )
                }
                Keys.Warhammer40k4e.Characteristics.infoKey -> abilities = appendAbility( abilities, it.value() )
                Keys.Warhammer40k4e.Characteristics.detailsKey -> abilities = appendAbility( abilities, it.value() )
            }
        }
    }

    private fun appendAbility(existing: String, addition: String): String {
        // Blank text is skipped so the join never adds empty lines.
        if ( addition.isBlank() ) {
            return existing
        }
        return if ( existing.isBlank() ) {
            addition
        } else {
            existing + "\n" + addition
        }
    }

    private fun weaponTypeFor( type: String ): W40k4eWeaponType {
        // Takes the first entry, in declaration order, whose text appears anywhere in the type,
        // ignoring case; "Rapid Fire 2" gives RapidFire, and no match gives Unknown.
        return W40k4eWeaponType.values().find {
            type.contains( other = it.battleScribeType(), ignoreCase = true )
        } ?: W40k4eWeaponType.Unknown
    }

    private fun filterWeaponTypeFor( type: String ): String {
        var newString = type.lowercase()
        W40k4eWeaponType.values().forEach {
            newString = newString.replace( it.battleScribeType(), "" )
        }
        return newString
    }

    // Strips the weapon type names and spaces, leaving the attack count
    private fun parseNumberOfAttacks( type: String ): String {
        var newString = type.lowercase()
        W40k4eWeaponType.values().forEach {
            newString = newString.replace( it.battleScribeType(), "" )
        }
        return newString.replace( " ", "" )
    }
}
