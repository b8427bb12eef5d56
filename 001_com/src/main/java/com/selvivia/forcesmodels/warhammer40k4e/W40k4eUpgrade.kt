/*
 * Builds a 4th-edition upgrade from a parsed selection. The init block sorts the selection's
 * profiles into a psychic power, weapons and abilities, and turns each leftover profile into a
 * generic child ability. It then recurses into nested selections and merges their weapons and
 * abilities into this upgrade. Relic, warlord-trait and warlord flags come from the name and
 * categories. Costs are read last, so each child upgrade's points are already final when they are
 * summed.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference

class W40k4eUpgrade(val selection: SelectionVO) : UpgradeInterface {

    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name

    override var points: Int = 0
    var powerLevel: Int = 0
    var primaryCost: String = "?"

    var warlord: Boolean = false
    var relic: Boolean = false
    var warlordTrait: Boolean = false

    /**
     * Returns true only when there is at least one ability and every ability name matches one of
     * the unit's abilities. An upgrade with no abilities gives false, and the first unmatched name
     * returns false straight from the forEach lambda.
     */
    fun onlyContainsDuplicateAbilities(of: W40k4eUnit): Boolean {
        var foundAll = false
        abilities.forEach { upgradeAbility ->
            of.allAbilities.find { it.name == upgradeAbility.name }?.let {
                foundAll = true
            } ?: run {
                return false
            }
        }

        return foundAll
    }


    /**
     * The getter returns a fresh list built from _weapons, so callers cannot change this upgrade's
     * weapon list through it.
     */
    var weapons: List<W40k4eWeapon> = listOf()
        get() { return _weapons.toList() }

    var childUpgrades: MutableList<W40k4eUpgrade> = mutableListOf()
    var childAbilities: List<GenericFlexibleAbility> = listOf()
        get() { return _childAbilities.toList() }

    var power: W40k4ePower? = null
    override var abilities: MutableList<AbilityInterface> = mutableListOf()
    private var _weapons: MutableList<W40k4eWeapon> = mutableListOf()
    private var _childAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

    override var gameSystem: GameSystem = GameSystem.warhammer40k4thEdition

    override val debugDescription: String
        get() = super<UpgradeInterface>.debugDescription

    override val _rules: MutableList<RuleInterface> = mutableListOf()
    override val rules: List<RuleInterface>
        get() {
            return _rules.toList()
        }

    init {
        populateRules(selection)

        val allProfiles: MutableSet<ProfileVO> = selection.profiles?.toMutableSet() ?: mutableSetOf()
        val allPowerProfiles: MutableList<ProfileVO> = mutableListOf()

        selection.profiles?.find { it.typeName == Keys.Warhammer40k4e.Profiles.psychicPowerKey}?.let {
            this.power = W40k4ePower(it)
            allPowerProfiles.add(it)
        }

        val allWeaponProfiles: List<ProfileVO> = selection.profiles?.filter {
            it.typeName in listOf(Keys.Warhammer40k4e.Profiles.weaponProfileTypeKey, Keys.Warhammer40k4e.Profiles.meleeWeaponProfileTypeKey)
        } ?: listOf()

        _weapons = allWeaponProfiles.map { profile ->
            var w = W40k4eWeapon(profile)
            // Every weapon takes the selection's number as its count, and a non-numeric number
            // falls back to 1.
            w.count = selection.number.toIntOrNull() ?: 1
            w
        }.toMutableList()

        val allAbilityProfiles: List<ProfileVO> = selection.profiles?.filter {
            it.typeName in listOf(Keys.Warhammer40k4e.Profiles.abilityKey, Keys.Warhammer40k4e.Profiles.abilitiesTypeKey)
        } ?: listOf()
        allAbilityProfiles.forEach { abilities.add(W40K4eAbility(it)) }

        if (isRelic(name)) {
            relic = true
        } else if (name.lowercase().contains("warlord trait")) {
            warlordTrait = true
        }

        selection.categories?.find { it.name == Keys.Warhammer40k4e.Categories.warlordCategoryKey }?.let {
            warlord = true
        }

        // otherProfiles only holds profiles taken from allProfiles, so the difference leaves
        // exactly the profiles no earlier step claimed. Each of these becomes a child ability, and
        // the list is then sorted by name.
        val otherProfiles = (allPowerProfiles + allWeaponProfiles + allAbilityProfiles).toSet()
        val unhandledProfiles = symmetricDifference(otherProfiles, allProfiles)
        unhandledProfiles.forEach {
            _childAbilities.add(GenericFlexibleAbility(it, GameSystem.warhammer40k4thEdition))
        }
        _childAbilities = _childAbilities.sortedBy { it.name }.toMutableList()

        // Children are built before the costs below are read, so their points are complete when
        // they are added. Their weapons and abilities are flattened into this upgrade's own lists.
        selection.selections?.forEach {
            val selectionUpgrade = W40k4eUpgrade(it)
            childUpgrades.add(selectionUpgrade)
            _weapons.addAll(selectionUpgrade.weapons)
            abilities.addAll(selectionUpgrade.abilities)
        }

        // This runs after merging, so the relic flag also reaches weapons inherited from children.
        // The copied list still holds the same weapon objects.
        weapons.forEach {
            it.isRelic = relic
        }

        val powerCost = selection.costs?.find { it.name == Keys.Warhammer40k4e.Costs.powerKey }
        val pointCost = selection.costs?.find { it.name == Keys.Warhammer40k4e.Costs.pointsKey }

        // The decimal part is dropped, so "2.5" adds 2.
        powerCost?.value?.toDoubleOrNull()?.let {
            this.powerLevel += it.toInt()
        }

        // Points are this selection's cost plus each child's points. For example, "15.0" with
        // children worth 5 and 10 gives 30 and primaryCost "30". A non-numeric value leaves points
        // at 0, and with no points cost at all primaryCost stays "?".
        pointCost?.value?.let { pointValue ->
            pointValue.toDoubleOrNull()?.toInt()?.let { pv ->
                var ptValue: Int = pv
                childUpgrades.forEach {
                    ptValue += it.points
                }

                this.points = ptValue
                this.primaryCost = ptValue.toString()
            } ?: run {
                // This reverts to the exact string for cases like 'See Below'
                this.primaryCost = pointValue
            }
        }
    }

    override fun populateRules(selection: SelectionVO) {
        super<UpgradeInterface>.populateRules(selection)
    }

    /**
     * Any name containing "relic" counts unless it also contains "relic shield". The second check
     * still accepts such names when they contain "relic:", so "Relic: Relic Shield" gives true.
     */
    private fun isRelic (name: String): Boolean {
        val nameLowercased = name.lowercase()

        if (nameLowercased.contains("relic") && !nameLowercased.contains("relic shield")) {
            return true
        }

        if (nameLowercased.contains("relic:")) {
            return true
        }

        return false
    }

}
