/*
 * Wraps one ForceVO as a Bushido warband: init turns each non-configuration selection into a
 * BushidoUnit, converts the force's rules to GenericRule, appends those rules in reverse to every
 * unit and totals unit rice. Units, rules and rice are fixed at construction, while name and type
 * read force on each access.
 */
package com.selvivia.forcesmodels.bushido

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

class BushidoWarband(override var force: ForceVO) :
    SubdivisionInterface, GameSystemIdentifiableInterface
{
    val id get() = force.id
    override val name: String get() = force!!.name
    override val type get() = force!!.catalogueName

    override var primaryCost = "0"
    override var secondaryCost: String? = null
    override var tertiaryCost: String? = null

    override var subfaction: SelectionInterface? = null
    override fun subfactionDisplayName(): String? = null

    override val selections: List<SelectionInterface> = mutableListOf()
    override var units: MutableList<GenericUnit>

    override var rules: MutableList<RuleInterface> = mutableListOf()
    override val gameSystem get() = GameSystem.bushido
    override var subdivisions: List<SubdivisionInterface> = emptyList()

    // Must stay declared before init, which adds each unit's rice to it.
    var rice = 0

    init {
        // Any selection tagged "Filters" is the warband's configuration
        // record rather than a model, so it is left out of the units.
        units = force.selections
            ?.filterNot { isConfiguration(it) }
            ?.map{ BushidoUnit(it) }?.toMutableList() ?: mutableListOf()

        force.rules?.forEach {
            rules.add(GenericRule(it, gameSystem))
        }

        for (unit in units)
        {
            rice = rice + (unit as BushidoUnit).rice
            // Force rules [A, B] are appended to each unit as B, A.
            unit.rules.addAll(rules.reversed())
        }
        // Units of 20 and 15 rice give "35"; no units leave "0".
        primaryCost = rice.toString()
    }

    private fun isConfiguration(selection: SelectionVO): Boolean
    {
        // Null categories count as none, so the selection is kept as a unit.
        val categories = selection.categories?.map { it.name } ?: emptyList()
        return categories.any { it == Keys.Bushido.Categories.filtersKey }
    }
}
