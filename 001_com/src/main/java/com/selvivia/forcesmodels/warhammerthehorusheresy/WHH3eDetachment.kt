/*
 * Turns a parsed force into a detachment model and does all the work in init, in a fixed order.
 * Nested forces become child detachments, and model- and unit-typed selections become units.
 * Upgrade selections are then either recovered as units, when they carry a unit profile, or
 * wrapped as selections that may add a unit and set the subfaction. Points are summed from the
 * units and the finished children, and the force's rules are wrapped last. subfactionDisplayName
 * reads the subfaction chosen during that pass.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

@StabilityInferred(parameters = 0)
class WHH3eDetachment(force : ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
  override val gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition
  /**
   * Replaced at the end of init with the summed points.
   */
  override var primaryCost: String = "0"
  override var tertiaryCost: String? = null

  override var subfaction: SelectionInterface? = null
  override var force: ForceVO = force

  override var units: List<GenericUnit> = listOf()
  override var subdivisions: List<SubdivisionInterface> = listOf()
  override val selections: MutableList<SelectionInterface> = mutableListOf()
  override var rules: List<RuleInterface> = listOf()

  /** Total points of this subdivision */
  internal var points = 0


  val id: String get() = force.id
  override val name: String get() = force.name.trim()
  override val type: String get() = force.catalogueName.trim()


  init {
    if (force.forces != null) {
      subdivisions = force.forces?.map { WHH3eDetachment(it) }?.toMutableList() ?: listOf()
    }

    if (force.selections != null) {
      // Only model- and unit-typed selections become units here; upgrade-typed ones go through the
      // loop below.
      units = force.selections?.filter {
        (it.type == Keys.WarhammerTheHorusHeresy.Selections.modelKey) || (it.type == Keys.WarhammerTheHorusHeresy.Selections.unitKey)
      }?.map {
        WHH3eUnit(it)
      }?.toMutableList() ?: mutableListOf()
    }
      else {
        units = mutableListOf()
      }

    // Check for mislabeled units
    force.selections?.let {
      it.forEach { upgradeSelection ->
        if (upgradeSelection.type == Keys.WarhammerTheHorusHeresy.Selections.upgradeKey) {
          // Marks an upgrade already added as a unit, so it is not also wrapped as a selection.
          var continueIterating = false
          // Sub-selections are only inspected when the upgrade has no profiles of its own
          val profiles = upgradeSelection.profiles
          // When the upgrade has profiles, it matches on a profile's trimmed typeName, as the
          // sub-selection branch below does.
          if (profiles != null && profiles.size > 0) {
            profiles.firstOrNull { profile ->
              profile.typeName.trim() == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey
            }?.let {
              continueIterating = true
              (units as MutableList<GenericUnit>).add(WHH3eUnit(upgradeSelection))
              ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
            }
          } else {
            upgradeSelection.selections?.let {
              if (it.size > 0) {
                // One sub-selection with any profile of the unit type is enough, and then the
                // whole upgrade, not that sub-selection, becomes the unit.
                it.firstOrNull { selection ->
                  selection.profiles?.let {
                    (it.size > 0) && it.any { profile ->
                      profile.typeName.trim() == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey
                    }
                  } ?: false
                }?.let {
                  continueIterating = true
                  (units as MutableList<GenericUnit>).add(WHH3eUnit(upgradeSelection))
                  ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                }
              }
            }
          }

          if (!continueIterating) {
            val selection = WHH3eSelection(upgradeSelection)
            selection.unit?.let {(units as MutableList<GenericUnit>).add(it)}
            // When several upgrades supply a subfaction, the last one in selection order wins.
            selection.subfaction?.let { subfaction = it }
            (selections as MutableList<SelectionInterface>).add(selection)
          }
        }
      }
    }

    for (unit in units) {
      // For example, units worth 100 and 75 plus a child detachment of 50 give 225.
      points += (unit as WHH3eUnit).points
    }

    for (subdivision in subdivisions) {
      points += (subdivision as WHH3eDetachment).points
    }

    primaryCost = points.toString()

    val rulesToAdd: MutableList<RuleInterface> = mutableListOf()

    // A null rules list leaves rules empty; each rule is tagged with this edition.
    force.rules?.forEach {
      rulesToAdd.add(GenericRule(it, GameSystem.warhammerTheHorusHeresy3rdEdition))
    }

    rules = rulesToAdd.toList()
  }

  override fun subfactionDisplayName(): String? {
    return if (subfaction == null) {
      null
    } else {
      var history = ""
      val selection = subfaction!!

      // A subfaction named A whose first sub-selection is B shows as "A - B"; with no
      // sub-selections it shows as just "A".
      history += if (selection.selections.firstOrNull() == null) {
        selection.name
      } else {
        selection.name.plus(
          " - ".plus(
            selection.selections.first().name
          )
        )
      }

      return history
    }
  }
}
