/*
 * Turns one parsed selection into a 10th-edition model, doing all the work once in the
 * constructor. It sorts the selection's profiles by type into a main characteristics profile,
 * damage-table rows, weapons and abilities, then walks the sub-selections into upgrades and nested
 * models and folds each upgrade's weapons, abilities and power into this model's lists. Order
 * matters: rules are filled before weapons append their keyword rules, and same-named weapons are
 * merged only after upgrade weapons have been added. Points are totalled last, once the upgrade
 * list is complete.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k.W40kKeywordFilter
import com.selvivia.forcesmodels.warhammer40k.W40kModel
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

class W40k10eModel(
    val selection: SelectionVO,
    private val resolver: CharacteristicResolver? = null,
) : W40kModel {

    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    /**
     * Stay 0 unless the points cost parses as a number; primaryCost keeps "?" when no points cost
     * exists and holds the raw cost text when it is not numeric.
     */
    override var points: Int = 0
    override var power: Int = 0
    override var primaryCost: String = "?"

    override var modelProfile: W40k10eModelProfile? = null
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var weapons: MutableList<W40k10eWeapon> = mutableListOf()
    override var upgrades: MutableList<W40k10eUpgrade> = mutableListOf()
    var abilities: MutableList<W40K10eAbility> = mutableListOf()
    var invulnerableSaveAbility: W40K10eAbility? = null
    override var powers: MutableList<W40KPower> = mutableListOf()
    override var keywords: MutableList<String> = mutableListOf()
    override var damageTable: MutableList<W40k10eModelProfile> = mutableListOf()
    override var subModels: MutableList<W40k10eModel> = mutableListOf()

    /**
     * The raw profile picked as the main one; after the profile loop it is wrapped into
     * modelProfile.
     */
    var profile: ProfileVO? = null

    companion object {
        /**
         * Returns:
         * * whether the profiles form a damage table,
         * * the name of the profile to be used as the main one
         */
        fun profilesAreDamageTable(name: String, profiles: List<ProfileVO>): Pair<Boolean, String> {
            // Stays (false, "") when neither naming pattern matches, so callers treat the profiles
            // as plain ones.
            var status = Pair(false, "")

            for (p in profiles) {
                val tableName = ("$name 1")
                val tableNotationName = "$name [1]"
                // For a selection named "Rhino", a profile named "Rhino 1" or "Rhino [1]" matches;
                // if several match, the last one in the list becomes the main profile name.
                if (p.name.contains(tableName) || p.name.contains(tableNotationName)) {
                    status = Pair(true, p.name)
                }
            }

            // looking for profile name T1, T2 etc
            for (p in profiles) {
                // This second pass runs after the first, so a match here overrides it: for
                // "Rhino", a profile "Rhino1" marks a table, and a profile named exactly "Rhino"
                // is preferred as the main one when present.
                val tableNumberedProfile = name + "1"
                if (p.name.contains(tableNumberedProfile)) {
                    var nameOfFirstProfile = p.name
                    profiles.find { it.name == name }?.let { profile ->
                        nameOfFirstProfile = profile.name
                    }

                    status = Pair(true, nameOfFirstProfile)
                }
            }
            return status
        }
    }

    init {
        this.populateRules(selection)
        this.selection.profiles?.let { profiles ->
            // Check if profiles are damage table
            val (containsDamageTable, damageTableFirstProfileName) = profilesAreDamageTable(selection.name, profiles)

            profiles.forEach { p ->
                when(p.typeName) {
                    Keys.Warhammer40k10e.Profiles.unitProfileTypeKey -> {
                        // With a damage table, every unit profile other than the chosen main one
                        // becomes a damage-table row.
                        if (containsDamageTable) {
                            if (p.name == damageTableFirstProfileName) {
                                profile = p
                            } else {
                                damageTable.add(W40k10eModelProfile(p, selection, resolver))
                            }
                        } else {
                            // Without a damage table the first unit profile is taken, and a later
                            // one replaces it only if it has a non-empty movement, wounds,
                            // ballistic skill or weapon skill, so the last such profile wins.
                            if (profile == null) {
                                profile = p
                            } else {
                                // A secondary profile without any characteristics is not to be used
                                val newModelProfile = W40k10eModelProfile(p, selection, resolver)
                                newModelProfile.count = selection.number.toIntOrNull()

                                if (newModelProfile.movement != "" ||
                                    newModelProfile.wounds != "" ||
                                    newModelProfile.ballisticSkill != "" ||
                                    newModelProfile.weaponSkill != "") {
                                    profile = p
                                }
                            }
                        }
                    }
                    Keys.Warhammer40k10e.Profiles.rangedWeaponsKey -> {
                        // The weapon count is set from the selection number only when that number
                        // is an integer; otherwise the weapon keeps its own default.
                        val weapon = W40k10eWeapon(p, selection, resolver)

                        val numberValue = selection.number
                        numberValue.toIntOrNull()?.let { value ->
                            weapon.count = value
                        }

                        // Relies on rules already being filled by populateRules at the top of
                        // init.
                        weapon.populateKeywordRules(rules)

                        weapons.add(weapon)
                    }
                    Keys.Warhammer40k10e.Profiles.meleeWeaponsKey -> {
                        val weapon = W40k10eWeapon(p, selection, resolver)

                        val numberValue = selection.number
                        numberValue.toIntOrNull()?.let { value ->
                            weapon.count = value
                        }

                        weapon.populateKeywordRules(rules)

                        weapons.add(weapon)
                    }
                    Keys.Warhammer40k10e.Profiles.abilitiesTypeKey -> {
                        abilities.add(W40K10eAbility(p))

                        // Special Check for invulnerableSave ability
                        if (p.name.lowercase().contains("invulnerable save")) {
                            invulnerableSaveAbility = W40K10eAbility(p)
                        }
                    }
                }

            }
        }

        // Wrapped only after the loop so that the final choice of profile is used; count is null
        // when the selection number is not an integer.
        this.profile?.let { profile ->
            val modelProfile = W40k10eModelProfile(profile, selection, resolver)
            modelProfile.count = selection.number.toIntOrNull()
            this.modelProfile = modelProfile
        }

        this.selection.selections?.let { subselections ->
            subselections.forEach { s ->
                when (s.type) {
                    Keys.Warhammer40k10e.Selections.upgradeKey -> {
                        val upgrade = W40k10eUpgrade(s, resolver)
                        this.upgrades.add(upgrade)
                        this.weapons.addAll(upgrade.weapons)
                        upgrade.abilities?.let { upgradeAbilities ->
                            (upgradeAbilities as? MutableList)?.let { list -> abilities.addAll(list.filterIsInstance<W40K10eAbility>()) }
                        }
                        upgrade.power?.let { upgradePower ->
                            powers.add(upgradePower)
                        }
                    }
                    Keys.Warhammer40k10e.Selections.modelKey -> {
                        // Builds the nested model recursively with the same resolver, so it runs
                        // this whole init for its own selection.
                        val subModel = W40k10eModel(s, resolver)
                        this.subModels.add(subModel)
                    }
                    // Sub-selections typed as a unit are handled exactly like upgrades.
                    Keys.Warhammer40k10e.Selections.unitKey -> {
                        // Check if a mislabelled upgrade
                        ForcesLog.d("Found upgrade mislabelled as type `unit`")
                        val upgrade = W40k10eUpgrade(s, resolver)
                        this.upgrades.add(upgrade)
                        this.weapons.addAll(upgrade.weapons)
                        upgrade.abilities?.let { upgradeAbilities ->
                            (upgradeAbilities as? MutableList)?.let { list -> abilities.addAll(list.filterIsInstance<W40K10eAbility>()) }
                        }
                        upgrade.power?.let { upgradePower ->
                            powers.add(upgradePower)
                        }
                    }
                }
            }
        }

        // Sort out weapons to group same named weapons with different modes
        val uniqueWeaponNames = mutableSetOf<String>()

        weapons.forEach { weapon ->
            uniqueWeaponNames.add(weapon.name)
        }

        // Each group of a name is removed and re-added at the end, so groups come out in the order
        // their names were first seen. For example, two "Bolt rifle" entries with the same range
        // and counts 3 and 2 become one entry with count 5; if their ranges differ, both are kept.
        uniqueWeaponNames.forEach { name ->
            var all = weapons.filter { it.name == name }
            weapons.removeAll { it.name == name }
            if (all.size > 1 && allHaveSameRange(all)) {
                // We merge them into one weapon with total count of all weapons

                // Merging the counts of the other weapons into the first one
                val lastWeapon = all.first()
                all.forEachIndexed { index, weapon ->
                    if (index != 0) {
                        // Counts are accumulated into the first weapon object itself, not into a
                        // copy.
                        lastWeapon.count += weapon.count
                    }
                }
                all = listOf(all.first())
            }
            weapons.addAll(all)
        }

        // Adds the model's own keywords, taken from its categories.
        W40kKeywordFilter.appendOwnKeywords(this.selection.categories, keywords)

        // Get points from costs
        val costs = this.selection.costs

        // Only the first cost with the points key is used. A value such as "85.0" is parsed as a
        // double and truncated to 85; with two upgrades worth 10 and 5, points becomes 100.
        costs?.firstOrNull { it.name == Keys.Warhammer40k10e.Costs.pointsKey }?.value?.let { pointsValueString ->
            pointsValueString.toDoubleOrNull()?.let { value ->
                val intValue = value.toInt()
                var totalPoints = intValue

                // We need to add points from all Upgrades

                // Looping through Upgrades and adding their values
                this.upgrades.forEach { upgrade ->
                    totalPoints += upgrade.points
                }

                points = totalPoints
                primaryCost = totalPoints.toString()
            } ?: run { primaryCost = pointsValueString }
        }
    }

    /**
     * Selection rules are de-duplicated by name among themselves, then the rules the model already
     * holds are appended after them without a duplicate check. From init this runs while rules is
     * still empty.
     */
    fun populateRules(selection: SelectionVO) {
        // First - populate with rules of the given selection
        val newRules = mutableListOf<RuleInterface>()
        selection.rules?.let { selectionRules ->
            for (rule in selectionRules) {
                // Only adding it if no rule with such a name is yet in the rules
                if (newRules.none { it.name == rule.name }) {
                    newRules.add(GenericRule(rule, GameSystem.warhammer40k10thEdition))
                }
            }
        }

        // Second - append the rules already held by the model
        newRules.addAll(rules)
        this.rules = newRules
    }

    /**   Scans through all weapons and returns whether or not all of them have the same range.
     *
     * @param all a list of [W40k10eWeapon] that could be worth merging into one list element
     *            with the setting of their count to be a sum of individual counts.
     */
    private fun allHaveSameRange(all: List<W40k10eWeapon>): Boolean {
        // Holds the first weapon's range, and the loop stops at the first weapon whose range
        // differs; an empty list yields true.
        var range: String? = null
        var allHaveSame = true
        for (weapon in all) {
            val currentRange = range
            if (currentRange == null) {
                range = weapon.range
            } else if (weapon.range != currentRange) {
                // If range is not identical between weapons - we quit
                allHaveSame = false
                break
            }
        }
        return allHaveSame
    }
}
