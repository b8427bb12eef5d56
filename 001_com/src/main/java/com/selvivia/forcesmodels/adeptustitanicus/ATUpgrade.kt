/*
 * Turns one SelectionVO into an upgrade node. A weapon profile produces an ATWeapon built from the
 * whole selection, and each child selection becomes a nested ATUpgrade, built recursively. The
 * node's points are its own points cost plus the totals of its children, which have already been
 * computed.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

class ATUpgrade(val selection: SelectionVO)
    : UpgradeInterface
{
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override var points: Int = 0
    var primaryCost: String = "?"
    var weapon: ATWeapon? = null
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    override val rules: List<RuleInterface>
        get() = _rules.toList()
    override val _rules: MutableList<RuleInterface> = mutableListOf()
    var childUpgrades = mutableListOf<ATUpgrade>()

    override var gameSystem = GameSystem.adeptusTitanicus

    private val _abilities = mutableListOf<AbilityInterface>()

    init
    {
        populateRules(selection)
        // process profiles
        selection.profiles?.forEach {
            when (it.typeName)
            {
                Keys.AdeptusTitanicus.Profiles.weaponKey -> {
                    weapon = ATWeapon(selection)
                }
            }
        }
        // process selections
        selection.selections?.forEach {
            // Children are built before the costs are read, so their totals are ready when they
            // are summed below.
            val upgrade = ATUpgrade(it)
            this.childUpgrades.add(upgrade)
        }
        // process costs
        selection.costs?.firstOrNull { it.name == Keys.AdeptusTitanicus.Costs.pointsKey }?.let {
            // The value is parsed as a Double and then truncated, so "12.5" gives 12. If parsing
            // fails, points stays 0, primaryCost stays "?" and the children's points are not
            // added. For example, an own cost of 10 with children worth 5 and 3 gives 18.
            val pointsCost = it.value.toDoubleOrNull()?.toInt()
            pointsCost?.let {
                this.points = it
                childUpgrades.forEach {
                    this.points += it.points
                }
                this.primaryCost = points.toString()
            }
        }
    }
}
