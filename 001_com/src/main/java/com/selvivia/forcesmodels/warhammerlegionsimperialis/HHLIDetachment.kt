/*
 * Builds one detachment from a parsed force by recursively wrapping its nested forces as child
 * detachments and turning its unit- and model-typed selections into HHLIUnit objects. It totals
 * those units' points and break points, then copies the totals into the string cost fields.
 * Force-level rules are wrapped as GenericRule and appended to the rules list.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class HHLIDetachment(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
    val id = force.id
    override val name = force.name
    override val type = force.catalogueName
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: List<GenericUnit>
    override val selections: List<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = mutableListOf()
    override val gameSystem = GameSystem.warhammerLegionsImperialis
    
    var points: Int = 0
    var breakPoint: Double = 0.0
    override var subdivisions: List<SubdivisionInterface> = emptyList()

    init {
        force.forces?.let {
            // Each nested force becomes its own detachment, and so on downward; child totals are
            // not added into this detachment's points.
            subdivisions = it.map { f -> HHLIDetachment(f) }
        }

        // Selections of any other type are dropped, and a null selection list gives no units.
        units = (force.selections?.filter { sel ->
            sel.type == Keys.WarhammerLegionsImperialis.Selections.unitKey ||
            sel.type == Keys.WarhammerLegionsImperialis.Selections.modelKey
        } ?: emptyList()).map { HHLIUnit(it) }.toMutableList()
        
        // Every unit built above is an HHLIUnit, so the check passes each time. points sums as Int
        // and breakPoint as Double.
        units.forEach {
            if(it is HHLIUnit) {
                points += it.points
                breakPoint += it.breakPoint
            }
        }
        
        primaryCost = points.toString()
        // Example: break points 1.5 and 2 give "3.5", while a total of 0 leaves tertiaryCost null.
        tertiaryCost = if (breakPoint > 0) breakPoint.toString() else null
        
        // The cast holds because rules starts as mutableListOf and is not reassigned before this
        // point.
        force.rules?.forEach {
            (rules as MutableList).add(GenericRule(it, GameSystem.warhammerLegionsImperialis))
        }
    }

    override fun subfactionDisplayName(): String? = subfaction?.name
}
