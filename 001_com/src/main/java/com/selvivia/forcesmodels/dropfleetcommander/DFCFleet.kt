/*
 * Builds a Drop Fleet Commander fleet from a parsed force, all at construction time. The init
 * block turns each non-configuration selection into a DFCUnit and each force rule into a
 * GenericRule. It then adds the unit points into the fleet total and appends the force rules to
 * every unit. The rules list must be filled before the unit loop runs, or units would receive no
 * force rules.
 */
package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class DFCFleet(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
    // Core Fields
    val id: String   get() = force.id
    override val name: String get() = force.name
    override val type: String get() = force.catalogueName

    override var primaryCost: String = "0"
    override var secondaryCost: String? = null //DFC has no secondary cost
    override var tertiaryCost: String? = null

    // Format
    override var subfaction: SelectionInterface? = null
    override fun subfactionDisplayName(): String? = null

    // Content
    override var units: List<GenericUnit>
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()

    // GameSystem Fields
    override val gameSystem = GameSystem.dropfleetCommander
    override var subdivisions: List<SubdivisionInterface> = listOf()

    var points: Int = 0
        get() = field

    init {
        // A null selection list gives an empty unit list, so points and primaryCost stay at zero.
        units = force.selections?.filterNot { isConfiguration(it) }
            ?.map { DFCUnit(it) }?.toMutableList() ?: mutableListOf()

        force.rules?.forEach {
            rules.add(GenericRule(it, gameSystem))
        }

        // Sum unit points into the fleet total and append the force-level
        // rules to every unit's rule list.
        units.forEach { unit ->
            points += (unit as DFCUnit).points
            // Every unit gets the same fleet rule objects, in reverse order, after its own rules.
            // The cast holds because init builds every element as a DFCUnit.
            unit.rules.addAll(rules.reversed())
        }

        // For example, units worth 30 and 45 give a primaryCost of "75".
        primaryCost = points.toString()
    }

    // Configuration and game selections are not units
    private fun isConfiguration(selection: SelectionVO): Boolean {
        val categories: List<String> = selection.categories?.map { it.name } ?: emptyList()
        // A selection is excluded if any of its categories names the configuration or game key.
        // Null categories count as no match, so the selection is kept as a unit.
        return categories.any { it == Keys.DropfleetCommander.Categories.configurationKey || it == Keys.DropfleetCommander.Categories.gameKey }
    }

}
