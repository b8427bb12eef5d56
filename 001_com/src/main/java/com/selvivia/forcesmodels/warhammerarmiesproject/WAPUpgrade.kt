/*
 * Turns one parsed selection into an upgrade model, doing all the work in its initializer. Its
 * profiles are sorted by type name into one spell, weapons and abilities, and the profiles that
 * symmetricDifference yields against those classified ones become child abilities sorted by name.
 * Each nested selection is built recursively as a child WAPUpgrade whose weapons and abilities are
 * appended to this one's. Only after that are the relic flag stamped on weapons and the points
 * total computed, since both depend on the children being present.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility

class WAPUpgrade(val selection: SelectionVO) : UpgradeInterface {

    //region parsing-relata
    override var points: Int = 0
    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    //endregion

    //region exposed properties
    override val rules: List<RuleInterface>
        get() = _rules.toList()
    /**
     * Stays "?" when the selection has no points cost; holds the summed points as text when the
     * cost parses as a number, otherwise the raw cost text.
     */
    var primaryCost = "?"
    var general: Boolean = false
    var relic: Boolean = false
    var warlordTrait: Boolean = false
    var spell: WAPSpell? = null

    var weapons: List<WAPWeapon> = listOf()
        get() = this._weapons.toList()
        set(value) {
            field = value
        }
    var childAbilities: List<GenericFlexibleAbility> = listOf()
        get() = _childAbilities.toList()
        set(value) {
            field = value
        }
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
        set(value) {
            field = value
        }
    //endregion

    //region data storage
    override val _rules = mutableListOf<RuleInterface>()
    var childUpgrades = mutableListOf<WAPUpgrade>()
    //endregion

    override var gameSystem = GameSystem.warhammerArmiesProject

    //region associated helpers
    private var _abilities = mutableListOf<AbilityInterface>()
    private var _weapons = mutableListOf<WAPWeapon>()
    private var _childAbilities = mutableListOf<GenericFlexibleAbility>()
    //endregion

    init {
        populateRules(selection)

        val profiles = selection.profiles
        val allProfiles = profiles?.toMutableSet() ?: mutableSetOf()
        val allPowerProfiles = mutableListOf<ProfileVO>()

        // Only the first spell-typed profile becomes the spell and is added to allPowerProfiles;
        // any further spell profiles are left out of that list.
        selection.profiles?.firstOrNull {
            it.typeName == Keys.WarhammerArmiesProject.Profiles.spellKey
        }?.let {
            spell = WAPSpell(it)
            allPowerProfiles.add(it)
        }
        val allWeaponProfiles = selection.profiles?.filter {
            it.typeName == Keys.WarhammerArmiesProject.Profiles.weaponProfileTypeKey
        } ?: listOf()
        _weapons = allWeaponProfiles.map {
            val weapon = WAPWeapon(it)
            // Every weapon of this selection takes the selection's number as its count, falling
            // back to 1 when the text is not an integer, e.g. "3" gives 3 but "2.5" gives 1.
            weapon.count = selection.number.toIntOrNull() ?: 1
            weapon
        }.toMutableList()
        val allAbilityProfiles = selection.profiles?.filter {
            it.typeName == Keys.WarhammerArmiesProject.Profiles.abilityKey || it.typeName == Keys.WarhammerArmiesProject.Profiles.abilitiesTypeKey
        } ?: listOf()
        allAbilityProfiles.forEach {
            _abilities.add(W40K9eAbility(it))
        }

        // Relic is checked first, so a name matching both the relic and the warlord-trait tests is
        // flagged as relic only.
        if (this.isRelicName(name)) {
            relic = true
        } else if (name.lowercase().contains("warlord trait")) {
            warlordTrait = true
        }

        if (selection.name == Keys.WarhammerArmiesProject.Selections.generalKey) {
            general = true
        }

        // The classified profiles are passed with every profile to symmetricDifference, and each
        // profile it returns becomes a generic ability tagged with the 9th edition game system
        // rather than this one, then sorted by name.
        _childAbilities = mutableListOf<GenericFlexibleAbility>().run {
            val otherProfiles = (allPowerProfiles + allWeaponProfiles + allAbilityProfiles).toSet()
            symmetricDifference(otherProfiles, allProfiles).forEach {
                this.add(GenericFlexibleAbility(it, GameSystem.warhammer40k9thEdition))
            }
            this.sortedBy {
                it.name
            }.toMutableList()
        }
        // Children are built before the points are summed, so each child's points are already
        // final when the cost block below adds them.
        selection.selections?.forEach {
            val childUpgrade = WAPUpgrade(it)
            childUpgrades.add(childUpgrade)
            this._weapons.addAll(childUpgrade.weapons)
            this._abilities.addAll(childUpgrade.abilities)
        }
        // Runs after the child weapons were merged, so this upgrade's relic flag overwrites the
        // flag on its children's weapon objects too; the getter copies the list but not the weapon
        // objects.
        weapons.forEach {
            it.isRelic = relic
        }
        val costs = selection.costs
        val pointsCost = costs?.firstOrNull {
            it.name == Keys.Warhammer40k9e.Costs.pointsKey
        }
        // Points are this selection's own cost truncated to Int plus every child's points, e.g.
        // "12.5" with children worth 5 and 3 gives 20 and primaryCost "20". A non-numeric cost is
        // kept as primaryCost while points stays 0; a missing cost or null value changes neither.
        pointsCost?.let { cost ->
            cost.value?.let { costValue ->
                costValue.toDoubleOrNull()?.let {
                    var pointsConverting = it.toInt()
                    this.childUpgrades.forEach { upgrade ->
                        pointsConverting += upgrade.points
                    }
                    this.points = pointsConverting
                    this.primaryCost = pointsConverting.toString()
                } ?: kotlin.run {
                    this.primaryCost = costValue
                }
            }
        }
    }

    private fun isRelicName(name: String): Boolean {
        val nameLowercased = name.lowercase()
        return when {
            // A name containing "relic shield" counts as a relic only if it also contains
            // "relic:", e.g. "Relic Shield" gives false but "Relic: Blade" gives true.
            nameLowercased.contains("relic") && !nameLowercased.contains("relic shield") -> {
                true
            }
            nameLowercased.contains("relic:") -> {
                true
            }
            else -> {
                false
            }
        }
    }
}
