/*
 * Builds an upgrade model from one parsed selection. Its profiles are sorted by type into an
 * optional psychic power, weapons and abilities, and every other profile becomes a child ability,
 * sorted by name. Child selections are built recursively, and their weapons and abilities are
 * merged into this upgrade. The relic and warlord-trait flags come from the name, and the warlord
 * flag comes from a category. Points are this selection's own cost plus each direct child's
 * points.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference

class W40k9eUpgrade(val selection: SelectionVO) : UpgradeInterface {
    override val id: String
        get() = this.selection.id
    override val name: String
        get() = this.selection.name

    override var points: Int = 0
    var powerLevel = 0
    /**
     * Stays "?" when the selection has no points cost.
     */
    var primaryCost: String = "?"
    var warlord: Boolean = false
    var relic: Boolean = false
    var warlordTrait: Boolean = false

    var weapons: List<W40k9eWeapon> = emptyList()
        get() = _weapons.toList()
    var power: W40KPower? = null

    override var abilities: MutableList<AbilityInterface> = mutableListOf()
    override val _rules: MutableList<RuleInterface> = mutableListOf()
    override val rules: List<RuleInterface>
        get() = _rules.toList()

    var childUpgrades: MutableList<W40k9eUpgrade> = mutableListOf()

    var childAbilities: List<GenericFlexibleAbility> = emptyList()
        get() = _childAbilities.toList()

    override var gameSystem: GameSystem = GameSystem.warhammer40k9thEdition

    private var _weapons: MutableList<W40k9eWeapon> = mutableListOf()
    private var _childAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

    init {
        /** All selection rules. */
        populateRules(selection)
        val allProfiles = selection.profiles?.toMutableSet() ?: mutableSetOf()
        val powerProfiles = mutableListOf<ProfileVO>()
        val psychicPowerProfile = selection.profiles?.firstOrNull { it.typeName == Keys.Warhammer40k9e.Profiles.psychicPowerKey }
        psychicPowerProfile?.also {
            power = W40KPower(it)
            powerProfiles.add(it)
        }
        val weaponProfiles = selection.profiles?.filter {
            it.typeName == Keys.Warhammer40k9e.Profiles.weaponProfileTypeKey
        } ?: emptyList()

        _weapons = weaponProfiles.map { profile -> W40k9eWeapon(profile).also {
            // Every weapon gets the selection's number as its count, and text that is not an
            // integer gives 1.
            it.count = selection.number.toIntOrNull() ?: 1
        } }.toMutableList()

        val abilityProfiles = selection.profiles?.filter {
            it.typeName == Keys.Warhammer40k9e.Profiles.abilityKey || it.typeName == Keys.Warhammer40k9e.Profiles.abilitiesTypeKey
        } ?: emptyList()
        abilityProfiles.forEach { abilities.add(W40K9eAbility(it)) }

        fun isRelic(name: String): Boolean {
            val nameLC = name.lowercase()
            // The second check lets an explicit prefix win over the shield exclusion: "Relic
            // Shield" gives false, but "Relic: Relic Shield" gives true.
            if (nameLC.contains("relic") && !nameLC.contains("relic shield")) return true
            if (nameLC.contains("relic:")) return true
            return false
        }

        // Check if we're a relic:
        if (isRelic(name)) {
            this.relic = true
        } else if (name.lowercase().contains("warlord trait")) {
            this.warlordTrait = true
        }

        /** Check if we're a warlord. */
        val warlordCategory = selection.categories?.find { it.name == Keys.Warhammer40k9e.Categories.warlordCategoryKey }
        if (warlordCategory != null) {
            warlord = true
        }

        // Every categorised profile was taken from selection.profiles, so the categorised set lies
        // within allProfiles.
        val allOtherProfiles = symmetricDifference(
            (powerProfiles + weaponProfiles + abilityProfiles).toSet(), allProfiles)

        allOtherProfiles.forEach { profile ->
            _childAbilities.add(GenericFlexibleAbility(profile, GameSystem.warhammer40k9thEdition))
        }
        _childAbilities = _childAbilities.sortedBy{ it.name }.toMutableList()

        /** For any child selections, collect and append the weapons and abilities. */
        selection.selections?.forEach {
            // Each child is fully built, including its own children, before it is merged. Its
            // weapons and abilities therefore already carry everything from deeper levels.
            val upgrade = W40k9eUpgrade(it)

            childUpgrades.add(upgrade)

            _weapons.addAll(upgrade.weapons)
            abilities.addAll(upgrade.abilities)
        }

        // Mark all weapons as a relic if we're a relic:
        weapons.forEach { it.isRelic = this.relic }

        /** Finally populate Cost, Points and Power Level. */
        val powerCost = selection.costs?.firstOrNull{ it.name == Keys.Warhammer40k9e.Costs.powerKey }
        val pointsCost = selection.costs?.firstOrNull{ it.name == Keys.Warhammer40k9e.Costs.pointsKey }

        // The value is parsed as a double and truncated, so "5.0" gives 5.
        powerCost?.value?.toDoubleOrNull()?.also { powerLevel += it.toInt() }

        // Points are only set when the value is numeric. For example, "10.0" with children worth 5
        // and 15 gives 30 and primaryCost "30". Otherwise primaryCost keeps the raw text, and
        // points stays 0 without any child points.
        pointsCost?.value?.also { value ->
            value.toDoubleOrNull()?.also {
                var ptsTotal = it.toInt()

                // Add the direct children's points to our own.
                childUpgrades.forEach {
                    ptsTotal += it.points
                }

                points = ptsTotal
                primaryCost = points.toString()
            } ?: run { this.primaryCost = value }
        }
    }

    /** Whether every ability of this upgrade also appears, by name, among the unit's abilities. */
    fun onlyContainsDuplicateAbilities(of: W40k9eUnit): Boolean {
        // Starting from false means an upgrade with no abilities returns false. The first ability
        // whose name is missing from the unit stops the loop with false.
        var foundAll: Boolean = false
        for (ability in abilities) {
            // Look for an ability with the same name on the unit.
            val otherForce = of.allAbilities.find { it.name == ability.name }
            if (otherForce == null) {
                foundAll = false
                break
            } else {
                foundAll = true
            }
        }
        return foundAll
    }

}
