/*
 * Builds a display ability from parsed profile data, keeping characteristic values by name and in
 * the order they arrive. The primary constructor reads one profile's characteristics, while the
 * secondary one folds several profiles into one entry each. Both fill the same private
 * collections, and the public getters return copies of them.
 */
package com.selvivia.forcesmodels

import com.selvivia.bsparse.vo.ProfileVO

class GenericFlexibleAbility (
    val profile: ProfileVO?,
    override var gameSystem: GameSystem
) : AbilityInterface, GameSystemIdentifiableInterface {
    override var id: String = ""
    override var name: String = ""

    /*
        The values for character attributes like M, Weapon Skill, Move, Strength, etc.
     */
    var values: Map<String, String> = emptyMap()
        get() = _values.toMap()

    /*
        Use this in cases where you need map to return a set order for keys
     */
    var valueKeyDisplayOrder: List<String> = emptyList()
        get() = _valueKeyDisplayOrder.toList()

    /**
     * A duplicate name is listed twice here but kept once in _values, where the later value wins.
     */
    private val _valueKeyDisplayOrder: MutableList<String> = arrayListOf()
    private val _values: MutableMap<String, String> = mutableMapOf()
    var type: String = ""
    /**
     * Reads the first entry in insertion order, or an empty string when no values were added.
     */
    override val value: String
        get() = values.values.firstOrNull() ?: ""

    init {
        if (profile != null) {
            id = profile.id
            name = profile.name
            type = profile.typeName

            profile.characteristics?.forEach { characteristic ->
                _valueKeyDisplayOrder.add(characteristic.name)
                _values[characteristic.name] = characteristic.value()
            }
        }
    }

    /**
     * Name and type both take the first profile's typeName, and an empty list leaves id, name and
     * type empty.
     */
    constructor(profiles: List<ProfileVO>, gameSystem: GameSystem) : this(null, gameSystem) {

        profiles.firstOrNull()?.let { firstProfile ->
            id = firstProfile.id
            name = firstProfile.typeName
            type = firstProfile.typeName

            profiles.forEach { p ->
                _valueKeyDisplayOrder.add(p.name)
                // Only each profile's first characteristic is used, and a profile without one gets
                // an empty string.
                _values[p.name] = p.characteristics?.firstOrNull()?.value() ?: ""
            }
        }

    }
}
