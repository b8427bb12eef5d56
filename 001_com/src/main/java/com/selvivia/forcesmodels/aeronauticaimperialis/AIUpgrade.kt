/*
 * Wraps a parsed selection as an upgrade: it sorts the selection's profiles into one optional
 * weapon and a list of abilities, wraps each nested selection as a child upgrade, then totals
 * points from its own cost plus the children's. Children are built recursively before the cost
 * step, so their points are already final when added.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

class AIUpgrade(val selection  : SelectionVO) : UpgradeInterface {
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override var points: Int = 0
    /**
     * Returns a new list via toList(), so callers cannot change the backing list.
     */
    override val rules: List<RuleInterface> get() = _rules.toList()
    override var abilities: MutableList<AbilityInterface> = mutableListOf()
    override val _rules = mutableListOf<RuleInterface>()
    var weapon : AIWeapon? = null
    var primaryCost = "?"
    var childUpgrades = mutableListOf<AIUpgrade>()
    override var gameSystem : GameSystem = GameSystem.aeronauticaImperialis
    init {
        populateRules(this.selection)
        this.selection.profiles?.forEach {
            if (it.typeName == Keys.AeronauticaImperialis.Profiles.weaponUpgradeKey) {
                // The weapon reads the whole selection, not this profile; a later weapon profile
                // replaces an earlier one.
                weapon = AIWeapon(this.selection)
            } else if (it.typeName == Keys.AeronauticaImperialis.Profiles.aircraftUpgradeKey ||
                    it.typeName == Keys.AeronauticaImperialis.Profiles.aceAbilityKey) {
                abilities.add(AIAbility(it))
            } else if (it.typeName == Keys.AeronauticaImperialis.Profiles.abilitiesKey) {
                abilities.add(AIAbility(it))
            }
        }
        this.selection.selections?.forEach {
            childUpgrades.add(AIUpgrade(it))
        }
        // Only the first points cost counts. A value like "15.0" truncates to 15, and children
        // worth 5 and 10 bring it to 30. With no parsable cost, points stay 0, primaryCost stays
        // "?" and children are not added.
        this.selection.costs?.firstOrNull { it.name == Keys.AeronauticaImperialis.Costs.pointsKey }?.let {
            if (it.value.toDoubleOrNull() != null) {
                this.points = it.value.toDoubleOrNull()!!.toInt()
                childUpgrades.forEach {
                    this.points += it.points
                }
                primaryCost = this.points.toString()
            }
        }
    }
}
