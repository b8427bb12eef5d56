/*
 * Builds a Warcry warband from a parsed force. Each model-type selection becomes a WCUnit, and
 * force rules are sorted into force abilities or generic rules. Every unit then receives those
 * rules and abilities, and its points are summed into the warband total. The remaining methods
 * read battle-group assignments off the units. Units must exist before rules and abilities are
 * handed out, and primaryCost is only correct after the final recalculation.
 */
package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class WCWarband(force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
    override var force: ForceVO = force
    override var subdivisions: List<SubdivisionInterface> = listOf()
    val id: String
        get() = this.force.id

    override val name: String
        get() = this.force.name

    override val type: String
        get() = this.force.catalogueName

    override var subfaction: SelectionInterface? = null

    override var units: MutableList<GenericUnit>

    override val selections: MutableList<SelectionInterface> = mutableListOf()

    override var rules: MutableList<RuleInterface> = mutableListOf()

    override val gameSystem = GameSystem.warcry

    var points: Int = 0

    override var primaryCost: String = points.toString()
    override var tertiaryCost: String? = null

    val forceAbilities: MutableList<AbilityInterface> = mutableListOf()

    init {

        // Selections of any other type are skipped, and a null selection list leaves units empty.
        units = force.selections?.filter { it.type == Keys.Warcry.Selections.modelKey }
            ?.map { WCUnit(it) }
            ?.toMutableList() ?: mutableListOf()

        primaryCost = "" + points

        force.rules?.let { rules ->
            for (rule in rules) {
                // Names wrapped as "[-...-]" or "----...----" are dropped entirely and become
                // neither a rule nor an ability.
                if ((rule.name.startsWith("[-") && rule.name.endsWith("-]"))
                    || (rule.name.startsWith("----") && rule.name.endsWith("----"))
                )
                    continue

                // A name such as "Rampage [double]" matches case-insensitively and becomes a
                // WCAbility. A name containing any of these six Unicode characters also matches,
                // and everything else becomes a GenericRule.
                if (rule.name.contains("[Double]", ignoreCase = true)
                    || rule.name.contains("[Triple]", ignoreCase = true)
                    || rule.name.contains("[Quad]", ignoreCase = true)
                    || rule.name.contains("[Reaction]", ignoreCase = true)
                    || rule.name.contains("\u2680")
                    || rule.name.contains("\u2681")
                    || rule.name.contains("\u2682")
                    || rule.name.contains("\u2683")
                    || rule.name.contains("\u2684")
                    || rule.name.contains("\u2685")
                ) {
                    val ability = WCAbility(rule, GameSystem.warcry)
                    forceAbilities.add(ability)
                } else {
                    this.rules.add(GenericRule(rule, GameSystem.warcry))
                }
            }
        }

        for( unit in units ) {
            // The cast holds for the units built above, which are all WCUnit.
            val wcunit = unit as WCUnit
            points += wcunit.points

            // Each unit gets the full warband rule list appended, in the reverse of the order the
            // rules were read.
            wcunit.rules.addAll(rules.reversed())

            if( forceAbilities.isNotEmpty() )
                wcunit.addForceAbilities( forceAbilities )
        }

        // Recomputed after the loop: for units worth 120 and 95 points this gives points 215 and
        // primaryCost "215", whereas the earlier assignment held "0".
        primaryCost = "" + points
    }

    override fun subfactionDisplayName(): String? {
        return null
    }

    /**
     * Group units by their assigned battle group.
     * Units with null battleGroup are keyed under null.
     */
    fun groupByBattleGroup(): Map<WCBattleGroup?, List<WCUnit>> =
        units.filterIsInstance<WCUnit>().groupBy { it.battleGroup }

    /**
     * Get all units assigned to a specific battle group.
     */
    fun unitsInBattleGroup(battleGroup: WCBattleGroup): List<WCUnit> =
        units.filterIsInstance<WCUnit>().filter { it.battleGroup == battleGroup }

    /**
     * Get units not yet assigned to any battle group.
     */
    fun unassignedUnits(): List<WCUnit> =
        units.filterIsInstance<WCUnit>().filter { it.battleGroup == null }

    /**
     * Count units per battle group.
     */
    fun battleGroupCounts(): Map<WCBattleGroup, Int> =
        WCBattleGroup.values().associateWith { bg -> unitsInBattleGroup(bg).size }

    /**
     * Total points in a specific battle group.
     */
    fun pointsInBattleGroup(battleGroup: WCBattleGroup): Int =
        unitsInBattleGroup(battleGroup).sumOf { it.points }
}
