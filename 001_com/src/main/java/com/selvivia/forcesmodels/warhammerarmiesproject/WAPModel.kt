/*
 * Builds a display model of one roster selection, with all work done in the constructor. It sorts
 * the selection's profiles into a main stat profile, damage-table brackets, weapons, abilities, a
 * wizard entry and spells. It then folds in child selections as upgrades or as nested sub-models,
 * and merges same-named weapons by summing their counts. Categories become keywords, rules are
 * added once per name, and points are the selection's points cost plus upgrade points. The
 * companion helper decides whether the profiles form a damage table and which profile heads it.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility

class WAPModel(val selection: SelectionVO) {
    /**
     * Stays 0 when the points cost is missing or not numeric.
     */
    var points: Int = 0
    /**
     * Shows the computed points as text, or the raw cost text when it does not parse as a number;
     * stays "?" when there is no points cost.
     */
    var primaryCost: String = "?"
    val id: String
        get() = selection.id
    val name: String
        get() = selection.name
    var modelProfile: WAPModelProfile? = null
    var weapons: MutableList<WAPWeapon> = mutableListOf()
    var upgrades: MutableList<WAPUpgrade> = mutableListOf()
    var abilities: MutableList<W40K9eAbility> = mutableListOf()
    var wizard: WAPWizard? = null
    var spells: MutableList<WAPSpell> = mutableListOf()
    var rules: MutableList<RuleInterface> = mutableListOf()
    var keywords: MutableList<String> = mutableListOf()
    var damageTable: MutableList<WAPModelProfile> = mutableListOf()
    /**
     * Child selections of the model type, each built recursively; their weapons and points are not
     * merged into this model.
     */
    var subModels: MutableList<WAPModel> = mutableListOf()
    var profile: ProfileVO? = null

    init {
        selection.profiles?.let { profiles ->
            val status = profilesAreDamageTable(selection.name, profiles)
            val containsDamageTable = status.first
            val damageTableFirstProfileName = status.second
            profiles.forEach {
                if (it.typeName == Keys.WarhammerArmiesProject.Profiles.modelKey) {
                    if (containsDamageTable) {
                        // With a damage table, only the heading profile becomes `profile`; every
                        // other model-type profile is stored as a bracket.
                        if (it.name == damageTableFirstProfileName) {
                            profile = it
                        } else {
                            val dmgProfile = WAPModelProfile(it)
                            damageTable.add(dmgProfile)
                        }
                    } else {
                        // Without a damage table, the first model profile is taken. A later one
                        // replaces it only if it has any non-empty movement, wounds, attacks,
                        // ballistic skill or weapon skill, so the last such profile wins.
                        if (profile == null) {
                            profile = it
                        } else {
                            val newModelProfile = WAPModelProfile(it)
                            newModelProfile.count = selection.number.toIntOrNull()
                            if (!(newModelProfile.movement == "" &&
                                            newModelProfile.wounds == "" &&
                                            newModelProfile.attacks == "" &&
                                            newModelProfile.ballisticSkill == "" &&
                                            newModelProfile.weaponSkill == "")
                            ) {
                                profile = it
                            }
                        }
                    }
                } else if (it.typeName == Keys.WarhammerArmiesProject.Profiles.weaponProfileTypeKey) {
                    weapons.add(WAPWeapon(it))
                } else if (it.typeName == Keys.WarhammerArmiesProject.Profiles.abilitiesTypeKey) {
                    abilities.add(W40K9eAbility(it))
                } else if (it.typeName == Keys.WarhammerArmiesProject.Profiles.wizardKey) {
                    // Only one wizard is kept; a later wizard profile overwrites an earlier one.
                    wizard = WAPWizard(it)
                } else if (it.typeName == Keys.WarhammerArmiesProject.Profiles.spellKey) {
                    spells.add(WAPSpell(it))
                }
            }
        }
        // The count comes from `selection.number` and is null when that is not an integer, e.g.
        // "5" gives 5.
        profile?.let {
            val modelProfile = WAPModelProfile(it)
            modelProfile.count = selection.number.toIntOrNull()
            this.modelProfile = modelProfile
        }

        // Upgrade-type and unit-type children are handled identically, each contributing its
        // weapons, W40K9e abilities and optional spell to this model.
        selection.selections?.forEach {
            if (it.type == Keys.WarhammerArmiesProject.Selections.upgradeKey) {
                val upgrade = WAPUpgrade(it)
                upgrades.add(upgrade)
                weapons.addAll(upgrade.weapons)
                abilities.addAll(upgrade.abilities.filterIsInstance<W40K9eAbility>())
                upgrade.spell?.let { spells.add(it) }
            } else if (it.type == Keys.WarhammerArmiesProject.Selections.modelKey) {
                val subModel = WAPModel(it)
                subModels.add(subModel)
            } else if (it.type == Keys.WarhammerArmiesProject.Selections.unitKey) {
                ForcesLog.d("Found upgrade mislabelled as type `unit`")
                val upgrade = WAPUpgrade(it)
                upgrades.add(upgrade)
                weapons.addAll(upgrade.weapons)
                abilities.addAll(upgrade.abilities.filterIsInstance<W40K9eAbility>())
                upgrade.spell?.let { spells.add(it) }
            }
        }

        // Combine weapons if there's multiple of a particular one
        val uniqueWeaponNames = mutableSetOf<String>()
        weapons.forEach { uniqueWeaponNames.add(it.name) }
        // Each name's entries are removed and one is re-appended, so the final order follows first
        // appearance. For example, [Bolter x2, Knife x1, Bolter x3] becomes [Bolter x5, Knife x1].
        // The first entry's object is mutated in place.
        uniqueWeaponNames.forEach { weaponName ->
            // Get list of weapons with this name
            var subset = weapons.filter { it.name == weaponName }
            // Remove entries from `weapons` list
            weapons.removeAll { it.name == weaponName }
            if (subset.size > 1) {
                val first = subset.first()
                subset.forEachIndexed { index, weapon ->
                    if (index != 0) {
                        first.count += weapon.count
                    }
                }
                subset = listOf(subset.first())
            }
            weapons.addAll(subset)
        }

        selection.categories?.forEach {
            keywords.add(it.name)
        }
        // Rules whose name was already added are skipped, so duplicate names keep the first
        // occurrence.
        selection.rules?.forEach { rule ->
            val existing = rules.firstOrNull {
                it.name == rule.name
            }
            if (existing == null) {
                rules.add(
                    GenericRule(
                        rule,
                        GameSystem.warhammerArmiesProject
                    )
                )
            }
        }

        // For example, a cost of "12.0" with upgrades worth 5 and 3 gives points 20 and
        // primaryCost "20". A non-numeric cost is copied as-is, and upgrade points are not added.
        selection.costs?.find { it.name == Keys.WarhammerArmiesProject.Costs.pointsKey }?.value?.let {
            if (it.toDoubleOrNull() == null) {
                primaryCost = it
            } else {
                points = it.toDouble().toInt()
                upgrades.forEach {
                    points += it.points
                }
                primaryCost = points.toString()
            }
        }
    }

    companion object {
        /**
         * A first pass matches names containing "<name> 1" or "<name> [1]", with the last match
         * winning. A second pass matches "<name>1" and overrides the first: it prefers a profile
         * named exactly `name`. For example, "Tank", "Tank1" and "Tank2" give (true, "Tank"). With
         * no match the result is (false, "").
         */
        fun profilesAreDamageTable(name: String, profiles: List<ProfileVO>): Pair<Boolean, String> {
            var status: Pair<Boolean, String> = Pair(false, "")
            profiles.forEach {
                if (it.name.contains("$name 1") || it.name.contains("$name [1]")) {
                    status = Pair(true, it.name)
                }
            }
            profiles.forEach {
                if (it.name.contains("${name}1")) {
                    var nameOfFirstProfile = it.name
                    profiles.firstOrNull {
                        it.name == name
                    }?.let {
                        nameOfFirstProfile = it.name
                    }
                    status = Pair(true, nameOfFirstProfile)
                }
            }
            return status
        }
    }
}
