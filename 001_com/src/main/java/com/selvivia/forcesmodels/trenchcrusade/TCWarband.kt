/*
 * Builds a Trench Crusade warband from a parsed force. Model selections become TCUnit objects and
 * force rules become GenericRule objects. The constructor then adds up unit ducats and glory
 * points into the cost fields. Rules must be collected before the unit loop, because each unit is
 * given a copy of them.
 */
package com.selvivia.forcesmodels.trenchcrusade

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

class TCWarband(override var force: ForceVO): SubdivisionInterface, GameSystemIdentifiableInterface {
  val id get() = force.id
  override val name get() = force.name
  override val type get() = force.catalogueName
  override var primaryCost = "0"
  override var secondaryCost: String? = null
  override var tertiaryCost: String? = null
  override var subfaction: SelectionInterface? = null
  override var units: List<GenericUnit>
  override val selections = mutableListOf<SelectionInterface>()
  override var rules = mutableListOf<RuleInterface>()
  override fun subfactionDisplayName(): String? = null
  override val gameSystem = GameSystem.trenchCrusade

  var ducats = 0
  var gloryPoints = 0

  override var subdivisions = listOf<SubdivisionInterface>()
  val warbandAbilities = mutableListOf<AbilityInterface>()

  init {
    // Only selections whose type matches the model key become units. A null selection list gives
    // no units, so primaryCost stays "0".
    units = force.selections
      ?.filter { it.type == Keys.TrenchCrusade.Selections.modelKey }
      ?.map { TCUnit(it) }
      ?.toMutableList()
      ?: mutableListOf()

    force.rules?.forEach { rules.add(GenericRule(it, gameSystem)) }

    // Apply warband rules/abilities to units
    units.forEach {
      // The cast holds because every element was created as a TCUnit above.
      val unit = it as TCUnit
      ducats += unit.ducats
      gloryPoints += unit.gloryPoints
      // Rules
      unit.rules.addAll(rules.reversed())

      if (warbandAbilities.isNotEmpty()) {
        unit.addForceAbilities(warbandAbilities)
      }
    }

    primaryCost = ducats.toString()
    // Units costing 30 and 45 ducats, with 0 and 2 glory, give "75" and "2". With no glory, the
    // secondary cost is null rather than "0".
    secondaryCost = if (gloryPoints > 0) {
      gloryPoints.toString()
    } else {
      null
    }
  }
}
