/*
 * Turns one parsed roster selection into an upgrade, doing all its work in the init block at
 * construction. Its profiles are sorted by type into a psychic power, weapons and abilities, and
 * profiles that none of these filters took become child abilities sorted by name. Nested
 * selections are then walked: a child with a unit profile, or of model type, becomes a model, and
 * every other child is built recursively as a child upgrade whose models, weapons and abilities
 * are copied up into this one. Points are totalled last, after every child upgrade has worked out
 * its own.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference
import com.selvivia.forcesmodels.warhammer40k.W40kUpgrade
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

class W40k11eUpgrade(val selection: SelectionVO, private val resolver: CharacteristicResolver? = null) :
    W40kUpgrade {
    override var points: Int = 0
    override var primaryCost: String = "?"

    override var warlord: Boolean = false
    override var relic: Boolean = false
    override var warlordTrait: Boolean = false
    override var models = mutableListOf<W40k11eModel>()
    override var weapons = mutableListOf<W40k11eWeapon>()
    override var power: W40KPower? = null
    override var abilities = mutableListOf<AbilityInterface>()
    override val _rules = mutableListOf<RuleInterface>()
    override var childUpgrades = mutableListOf<W40k11eUpgrade>()
    /**
     * Reads return a fresh copy of _childAbilities, so callers can't change the list built during
     * init.
     */
    override var childAbilities: List<GenericFlexibleAbility> = listOf()
        get() = _childAbilities.toList()

    override var gameSystem: GameSystem = GameSystem.warhammer40k11thEdition

    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override val rules: List<RuleInterface>
        get() = _rules.toList()

    override fun populateRules(selection: SelectionVO) {
        super.populateRules(selection)
    }

    /**
     * Initializers and init blocks run in source order, so this must stay above the init block,
     * which fills it.
     */
    private var _childAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

    init {
        // Runs before the weapons are built, because each weapon is given the rules collected
        // here.
        populateRules(selection)
        val unparsedProfiles = selection.profiles?.toMutableSet() ?: mutableSetOf<ProfileVO>()

        // Abilities, Weapons, and Psychic power profiles can be isolated from Upgrades, so parse them here, at this level
        var allAbilityProfiles: List<ProfileVO> = listOf()
        var allWeaponProfiles: List<ProfileVO> = listOf()
        var allPowerProfiles: MutableList<ProfileVO> = mutableListOf()

        // Assume there's only one available power per model
        selection.profiles?.firstOrNull { it.typeName == Keys.Warhammer40k10e.Profiles.psychicPowerKey }
            ?.let { powerProfile ->
                this.power = W40KPower(powerProfile)
                // Recorded so the power profile counts as parsed and is kept out of the leftover
                // child abilities.
                allPowerProfiles.add(powerProfile)
            }
        allWeaponProfiles += selection.profiles?.filter { it.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey || it.typeName == Keys.Warhammer40k10e.Profiles.meleeWeaponsKey }
            ?: listOf()
        this.weapons = allWeaponProfiles.map { weaponProfile ->
            W40k11eWeapon(weaponProfile, selection, resolver).apply {
                this.populateKeywordRules(rules)
                // A non-numeric number on the selection, such as "two", gives a count of 1, and
                // "3" gives 3.
                this.count = selection.number.toIntOrNull() ?: 1
            }
        }.toMutableList()
        allAbilityProfiles = selection.profiles?.filter { it.typeName == Keys.Warhammer40k10e.Profiles.abilityKey || it.typeName == Keys.Warhammer40k10e.Profiles.abilitiesTypeKey }
            ?: listOf()

        allAbilityProfiles.forEach { ability ->
            abilities.add(W40K11eAbility(ability))
        }

        if (name.lowercase().contains("warlord trait")) {
            this.warlordTrait = true
        }

        selection.categories?.firstOrNull { it.name == Keys.Warhammer40k10e.Categories.warlordCategoryKey }?.let {
            this.warlord = true
        }

        // All parsed profiles come from selection.profiles, so comparing the two sets leaves only
        // the profiles that no filter above matched.
        val allParsedKeys = (allPowerProfiles + allWeaponProfiles + allAbilityProfiles).toSet()
        val finalKeys = allParsedKeys.symmetricDifference(unparsedProfiles)

        for (item in finalKeys) {
            // This bundles up any leftover profiles which have not yet been parsed into a grab-bag Ability profile group
            this._childAbilities.add(
                GenericFlexibleAbility(item,
                    GameSystem.warhammer40k11thEdition
                )
            )
        }
        // Sorting by name keeps the order of the leftover abilities independent of the order the
        // profiles arrived in.
        this._childAbilities = this._childAbilities.sortedBy { it -> it.name }.toMutableList()


        selection.selections?.forEach { sel ->
            var foundInvalidType = false

            // Handle "upgrade" selections that are actually just duplicated Units
            sel.profiles?.let { profiles ->
                if (profiles.isNotEmpty()) {
                    // Only the first profile of unit type is checked; one such profile is enough
                    // to treat the whole child as a model.
                    val profile = profiles.firstOrNull { it.typeName == Keys.Warhammer40k10e.Profiles.unitProfileTypeKey}
                    if (
                        profile != null
                    ) {
                        // When the child carries a unit profile, it is parsed as a model rather
                        // than as an upgrade.
                        foundInvalidType = true
                        val model = W40k11eModel(sel, resolver)
                        models.add(model)
                        ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                    }
                }
            }


            if (!foundInvalidType)
            {
                if (sel.type == Keys.Warhammer40k10e.Selections.modelKey) {
                    val model = W40k11eModel(sel, resolver)
                    models.add(model)
                } else {
                    // The child upgrade is built in full by its own init, so its points and parsed
                    // parts are ready for the lines below. Its child abilities are not copied up.
                    val upgrade = W40k11eUpgrade(sel, resolver)
                    childUpgrades.add(upgrade)
                    models.addAll(upgrade.models)
                    weapons.addAll(upgrade.weapons)
                    abilities.addAll(upgrade.abilities)
                }
            }
        }

        // Runs after the child weapons are merged in, so those weapons take this upgrade's relic
        // flag too.
        weapons.forEach { it.isRelic = this.relic }

        selection.costs?.firstOrNull { it.name == Keys.Warhammer40k10e.Costs.pointsKey }
            ?.value?.let { str ->
                str.toDoubleOrNull()?.let { flNum ->
                    var allPoints = flNum.toInt() // initializing with the static point cost
                    // Example: a cost of "15.0" with child upgrades of 5 and 10 points gives 15 +
                    // 5 + 10 = 30, which is stored in both points and primaryCost.
                    childUpgrades.forEach { upgrade -> allPoints += upgrade.points }
                    this.points = allPoints
                    this.primaryCost = allPoints.toString()
                } ?: run {
                    // Non-numeric costs such as "d6 points" are shown as they are
                    this.primaryCost = str
                }
            }
    }

    override val debugDescription: String get() {
        // Names W40kUpgrade explicitly to call that interface's own implementation.
        return super<W40kUpgrade>.debugDescription
    }
}
