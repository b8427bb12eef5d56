/*
 * Builds a Warhammer Age of Sigmar 4th edition ability from parsed profile data by storing each
 * characteristic as a name-to-text entry in a private map. The primary constructor reads one
 * profile and uppercases ^^-marked terms. The secondary constructor merges several profiles,
 * keying each by profile name with its first characteristic's text left unformatted. The derived
 * getters all read that map: value takes the first entry, and numberValue and numberKind check the
 * same three keys in the same order so that the number and its kind agree.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import java.util.Locale

class WAOS4eAbility(val profile: ProfileVO?): AbilityInterface, GameSystemIdentifiableInterface {
    override var gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar4thEdition
    override var id: String = ""
    override var name: String = ""
    /**
     * Each read returns a fresh copy of _values, so callers cannot change the stored entries
     * through it.
     */
    var values: Map<String, String> = mapOf()
        get() = _values.toMap()
        set(value) {
            field = value
        }

    /**
     * mutableMapOf keeps insertion order, which is what makes value's "first entry" the first
     * characteristic added.
     */
    private val _values: MutableMap<String, String> = mutableMapOf()

    var type: String = ""

    init {
        if (profile != null) {
            this.id = profile!!.id
            this.name = profile!!.name
            this.type = profile!!.typeName

            if (profile!!.characteristics != null) {
                profile!!.characteristics?.forEach {
                    // If two characteristics share a name, the later one overwrites the earlier.
                    _values[it.name] = formatAbilityDescription(it.value())
                }
            }
        }
    }

    /**
     * Passing null makes the init block skip, so this body alone fills id, name, type and the
     * entries.
     */
    constructor(profiles: List<ProfileVO>): this(null) {
        val profile = profiles.firstOrNull()
        if( profile != null) {
            this.id = profile!!.id
            this.name = profile!!.typeName
            this.type = profile.typeName

            profiles.forEach { profile ->
                val description = profile.characteristics?.firstOrNull()?.value() ?: ""

                _values[profile.name] = description
            }
        }
    }

    override val value: String
        get() = values.values.firstOrNull() ?: ""

    val typeLabel: String
        get() = when (type) {
            Keys.WarhammerAgeOfSigmar4e.Profiles.activeAbility -> "Activated"
            Keys.WarhammerAgeOfSigmar4e.Profiles.passiveAbility -> "Passive"
            Keys.WarhammerAgeOfSigmar4e.Profiles.prayerAbility -> "Prayer"
            Keys.WarhammerAgeOfSigmar4e.Profiles.spellAbility -> "Spell"
            Keys.WarhammerAgeOfSigmar4e.Profiles.commandAbility -> "Command"
            Keys.WarhammerAgeOfSigmar4e.Profiles.fateAbility -> "Fate"
            else -> type
        }

    val numberValue: String?
        get() {
            // Return the first non-blank value among these keys, in order
            for (key in listOf("Casting Value", "Chanting Value", "Cost")) {
                val v = values[key]
                if (!v.isNullOrBlank()) return v
            }
            return null
        }

    val numberKind: WAOS4eAbilityNumberKind?
        get() {
            // If both Casting Value and Cost are filled, casting wins, the same precedence
            // numberValue uses.
            if (!values["Casting Value"].isNullOrBlank()) return WAOS4eAbilityNumberKind.casting
            if (!values["Chanting Value"].isNullOrBlank()) return WAOS4eAbilityNumberKind.chanting
            if (!values["Cost"].isNullOrBlank()) return WAOS4eAbilityNumberKind.command
            return null
        }

    val numberLabel: String?
        get() = numberKind?.label

    /**
     * The lazy match pairs markers one by one, so "Deal ^^d3^^ to ^^hero^^" becomes "Deal D3 to
     * HERO".
     */
    private fun formatAbilityDescription(description: String): String {
        // Replace ^^term^^ with the uppercased term
        return description.replace(Regex("\\^\\^(.*?)\\^\\^")) { mr ->
            mr.groupValues[1].uppercase(Locale.ROOT)
        }
    }
}
