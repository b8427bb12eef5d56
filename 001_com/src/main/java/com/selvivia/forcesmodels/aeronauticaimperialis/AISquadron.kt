/*
 * Builds an Aeronautica Imperialis subdivision from a parsed ForceVO. At construction it turns the
 * force's model and unit selections into AIUnit objects, sums their points into the primary cost,
 * and wraps each force rule as a GenericRule. Id, name and type are read live from the held force,
 * while units, cost and rules are computed once in init and are not recomputed if force is
 * reassigned later.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.bsparse.vo.ForceVO

class AISquadron (force : ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {

    val id : String
        get() {
            return this.force.id
        }

    override val name: String
        get() {
            return this.force.name
        }

    override val type: String
        get() {
            return this.force.catalogueName
        }

    override fun subfactionDisplayName(): String? {
        return null
    }

    override val gameSystem: GameSystem = GameSystem.aeronauticaImperialis

    override var force: ForceVO = force

    var points : Int = 0

    override var primaryCost : String = "0"
    override var tertiaryCost : String? = null

    override var subfaction: SelectionInterface? = null
    override var units: List<GenericUnit> = mutableListOf()

    override val selections: List<SelectionInterface> = mutableListOf()

    override var subdivisions: List<SubdivisionInterface> = listOf()
        get() {
            return this._subdivisions.toList()
        }
        set(value) {
            field = value
        }

    private var _subdivisions: MutableList<SubdivisionInterface> = mutableListOf()

    override val effectiveName: String
        get() = super.effectiveName

    override val detachmentNames: List<String>
        get() = super.detachmentNames

    override var rules: List<RuleInterface> = listOf()

    init {


        // Only selections whose type is the model or unit key become units; a null selections list
        // gives an empty mutable list.
        this.units = this.force.selections?.filter { selectionVO -> selectionVO.type == Keys.AeronauticaImperialis.Selections.modelKey || selectionVO.type == Keys.AeronauticaImperialis.Selections.unitKey }?.map { selectionVO -> AIUnit(selectionVO) }?.toMutableList() ?: mutableListOf()

        for(unit in units){
            // The cast holds because every unit was built as an AIUnit just above; for example,
            // units worth 40 and 25 give 65 points and a primaryCost of "65".
            this.points += (unit as AIUnit).points
        }

        this.primaryCost = this.points.toString()

        // ESTABLECER LAS REGLAS

        var newRules : MutableList<RuleInterface> = mutableListOf()

        // A null rules list yields no rules rather than failing.
        for(rule in this.force.rules ?: listOf()){
            newRules.add(GenericRule(rule, GameSystem.aeronauticaImperialis))
        }

        this.rules = newRules.toList()

    }
}
