/*
 * Turns one parsed roster selection into a model with stats, weapons, abilities, powers, keywords
 * and costs, all filled in by the initializer. Profiles are sorted by their type name, and stat
 * profiles are split into a main profile and a damage table with the help of
 * profilesAreDamageTable. Child selections of upgrade or `unit` type add their weapons, abilities
 * and powers to this model, while `model` children are built recursively as sub-models. Weapons
 * that share a name are then merged, and power and points are taken from the selection's costs
 * plus the totals of its upgrades.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.Keys

class W40k4eModel(
        val selection: SelectionVO
) {
    val id get() = selection.id
    val name get() = selection.name
    var points: Int = 0
    var power: Int = 0
    /**
     * Stays "?" when the selection has no points cost. Otherwise it holds the summed points as
     * text, or the raw value when that value is not numeric.
     */
    var primaryCost: String = "?"

    var modelProfile: W40k4eModelProfile? = null
    var transport: W40k4eTransport? = null
    var weapons: MutableList<W40k4eWeapon> = mutableListOf()
    var upgrades: MutableList<W40k4eUpgrade> = mutableListOf()
    var abilities: MutableList<W40K4eAbility> = mutableListOf()
    var psyker: W40k4ePsyker? = null
    var powers: MutableList<W40k4ePower> = mutableListOf()
    var keywords: MutableList<String> = mutableListOf()
    var subModels: MutableList<W40k4eModel> = mutableListOf()
    private var _damageTable: MutableList<W40k4eModelProfile> = mutableListOf()

    /**
     * Reads always go to _damageTable, which the initializer fills with every stat profile except
     * the damage table's first one.
     */
    var damageTable: List<W40k4eModelProfile> = emptyList()
        get() = _damageTable
    var profile: ProfileVO? = null

    init {
        this.selection.profiles?.let { profiles ->

            var (containsDamageTable, damageTableFirstProfileName) = profilesAreDamageTable(this.selection.name, profiles)

            // With a damage table, the profile named as its first entry becomes the main profile
            // and the other stat profiles form the table. Without one, the first stat profile is
            // taken and any later one replaces it when its W40k4eModelProfile reports isEmpty()
            // false, so the last such profile wins.
            profiles.forEach {
                when (it.typeName) {
                    in Keys.Warhammer40k4e.Profiles.statProfileTypeKeys -> {
                        if (containsDamageTable) {
                            if (it.name == damageTableFirstProfileName) {
                                this.profile = it
                            } else {
                                this._damageTable.add(W40k4eModelProfile(it))
                            }
                        } else {
                            if (this.profile == null) {
                                this.profile = it
                            } else {
                                val newModelProfile = W40k4eModelProfile(it)

                                newModelProfile.count = this.selection.number.toIntOrNull()

                                if (!newModelProfile.isEmpty()) {
                                    this.profile = it
                                }
                            }
                        }
                    }
                    Keys.Warhammer40k4e.Profiles.weaponProfileTypeKey,
                    Keys.Warhammer40k4e.Profiles.meleeWeaponProfileTypeKey -> {
                        this.weapons.add(W40k4eWeapon(it))
                    }
                    Keys.Warhammer40k4e.Profiles.transportTypeKey -> {
                        this.transport = W40k4eTransport(it)
                    }
                    Keys.Warhammer40k4e.Profiles.abilitiesTypeKey -> {
                        this.abilities.add(W40K4eAbility(it))
                    }
                    Keys.Warhammer40k4e.Profiles.psykerKey -> {
                        this.psyker = W40k4ePsyker(it)
                    }
                    else -> {
                        // Unknown type
                    }
                }
            }
        }

        // The count comes from the selection's number text and is null when that text is not an
        // integer.
        this.profile?.let {
            val modelProfile = W40k4eModelProfile(it)

            modelProfile.count = this.selection.number.toIntOrNull()

            this.modelProfile = modelProfile
        }

        this.selection.selections?.forEach {
            when (it.type) {
                Keys.Warhammer40k4e.Selections.upgradeKey -> {
                    val upgrade = W40k4eUpgrade(it)

                    this.upgrades.add(upgrade)

                    this.weapons.addAll(upgrade.weapons)

                    // When abilities is null the cast yields null and no abilities are added.
                    val abilities = upgrade.abilities as? MutableList<W40K4eAbility>

                    abilities?.let {
                        this.abilities.addAll(it)
                    }

                    if (upgrade.power != null) {
                        powers.add(upgrade.power!!)
                    }
                }
                Keys.Warhammer40k4e.Selections.modelKey -> {
                    // Recursive, so nested model selections produce their own sub-models with
                    // their own costs.
                    val subModel = W40k4eModel(it)

                    this.subModels.add(subModel)
                }
                Keys.Warhammer40k4e.Selections.unitKey -> { // Sometimes upgrades are mislabelled as being type `unit`
                    ForcesLog.d("Found upgrade mislabelled as type `unit`")

                    val upgrade = W40k4eUpgrade(it)

                    this.upgrades.add(upgrade)

                    this.weapons.addAll(upgrade.weapons)

                    val abilities = upgrade.abilities as? MutableList<W40K4eAbility>

                    abilities?.let {
                        this.abilities.addAll(it)
                    }

                    if (upgrade.power != null) {
                        powers.add(upgrade.power!!)
                    }
                }
                else -> {
                    // Unknown type
                }
            }

        }

        // Each weapon name, in order of first appearance, is pulled out and put back as one entry
        // whose count is the sum of all counts. For example, Bolter(1), Pistol(1), Bolter(2)
        // becomes Bolter(3), Pistol(1). The first weapon object is changed in place.
        val uniqueWeaponNames = mutableSetOf<String>()

        this.weapons.forEach {
            uniqueWeaponNames.add(it.name)
        }

        uniqueWeaponNames.forEach { weaponName ->
            var uniquelyNamedWeapons = this.weapons.filter { it.name == weaponName }

            this.weapons.removeAll { it.name == weaponName }

            if (uniquelyNamedWeapons.size > 1) {
                val firstWeapon = uniquelyNamedWeapons.first()

                uniquelyNamedWeapons.forEachIndexed { index, weapon ->
                    if (index != 0) {
                        firstWeapon.count += weapon.count
                    }
                }

                uniquelyNamedWeapons = listOf(uniquelyNamedWeapons.first())
            }

            this.weapons.addAll(uniquelyNamedWeapons)
        }

        this.selection.categories?.forEach {
            this.keywords.add(it.name)
        }

        val powerCost: CostVO? = this.selection.costs?.firstOrNull { it.name == Keys.Warhammer40k4e.Costs.powerKey }
        val pointsCost: CostVO? = this.selection.costs?.firstOrNull { it.name == Keys.Warhammer40k4e.Costs.pointsKey }

        // The cost is truncated to an integer, so "5.0" gives 5, and upgrade power levels of 1 and
        // 2 bring it to 8. If the value does not parse, power stays 0 but the upgrade levels are
        // still added.
        powerCost?.value?.let { value ->
            value.toDoubleOrNull()?.let {
                this.power = it.toInt()
            }

            for (upgrade in this.upgrades) {
                this.power += upgrade.powerLevel
            }
        }

        // For example, "120.0" with one upgrade worth 15 gives points 135 and primaryCost "135". A
        // value that does not parse leaves points at 0 and adds no upgrade points.
        pointsCost?.value?.let { value ->
            value.toDoubleOrNull()?.let {
                var pointsIntValue = it.toInt()

                for (upgrade in this.upgrades) {
                    pointsIntValue += upgrade.points
                }

                this.points = pointsIntValue

                this.primaryCost = pointsIntValue.toString()
            } ?: run {
                // Non-numeric cost: show the raw value
                this.primaryCost = value
            }
        }
    }

    companion object {
        /**
         * Returns whether the profiles hold a damage table and the name of its main profile. The
         * first pass matches names containing "name 1" or "name [1]", and the last match wins. The
         * second pass matches "name1" and overrides the first. For name "Rhino" with profiles
         * Rhino, Rhino1 and Rhino2, it returns true and "Rhino", because a profile named exactly
         * "Rhino" exists. Without that profile, it returns the last matching profile's own name.
         */
        fun profilesAreDamageTable(name: String, profiles: List<ProfileVO>): Pair<Boolean, String> {
            var (containsDamageTable, damageTableFirstProfileName) = Pair(false, "")

            profiles.forEach {
                if (it.name.contains("$name 1") || it.name.contains("$name [1]")) {
                    containsDamageTable = true
                    damageTableFirstProfileName = it.name
                }
            }

            profiles.forEach {
                if (it.name.contains("${name}1")) {
                    containsDamageTable = true

                    damageTableFirstProfileName = profiles.firstOrNull {
                        it.name == name
                    }?.let {
                        it.name
                    } ?: it.name
                }
            }

            return Pair(containsDamageTable, damageTableFirstProfileName)
        }
    }
}
