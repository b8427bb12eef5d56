/*
 * Builds a Warhammer Armies Project force summary from a parsed ForceVO, all within the
 * constructor. Selections typed as model or unit become WAPUnit entries. Upgrade selections become
 * units if any profile has the unit profile type; otherwise they are wrapped as W40K9eSelection,
 * which may add a unit and set the subfaction. Points are summed only after every unit is
 * collected, and rules are wrapped last.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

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
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eSelection

class WAPForceComponent(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {

    /**
     * Stays "0" when there are no units, because it is only reassigned inside the points loop.
     */
    override var primaryCost: String = "0"
    override var units: MutableList<GenericUnit>

    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName

    internal var points = 0

    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = listOf()
    override val gameSystem: GameSystem
        get() = GameSystem.warhammerArmiesProject

    override var subfaction: SelectionInterface? = null
    override var tertiaryCost: String? = null
    override var subdivisions: List<SubdivisionInterface> = listOf()

    init {
        units = force.selections?.filter {
            it.type == Keys.WarhammerArmiesProject.Selections.modelKey || it.type == Keys.WarhammerArmiesProject.Selections.unitKey
        }?.map { WAPUnit(it) }?.toMutableList() ?: mutableListOf()

        // The map result is discarded and serves as iteration. Selection types other than upgrade
        // fall through the when and add nothing here.
        force.selections?.map { selection ->
            when (selection.type) {
                Keys.WarhammerArmiesProject.Selections.upgradeKey -> {
                    selection.profiles?.let {
                        if (it.count() > 0) {
                            it.forEach { profile ->
                                if (profile.typeName == Keys.WarhammerArmiesProject.Profiles.unitKey) {
                                    units.add(WAPUnit(selection))
                                    ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                                    // Leaves this selection's lambda after the first matching
                                    // profile, so it becomes exactly one unit and is not also
                                    // stored as a selection.
                                    return@map
                                }
                            }
                        }
                    }

                    // Not a mis-typed unit: keep it as a selection, picking up its unit and subfaction if any.
                    val selectionObject = W40K9eSelection(selection)
                    selectionObject.unit?.let { units.add(it) }
                    selectionObject.subfaction?.run {
                        // When several upgrades carry a subfaction, the last one processed wins.
                        this@WAPForceComponent.subfaction = this
                    }
                    selections.add(selectionObject)
                }
            }
        }

        // Runs after both passes, so units found among upgrades count too. For example, units
        // worth 50 and 75 give points 125 and primaryCost "125".
        units.forEach {
            points += (it as WAPUnit).points
            primaryCost = points.toString()
        }

        val _rules = mutableListOf<RuleInterface>()
        // A null rules list leaves rules empty.
        force.rules?.forEach {
            _rules.add(GenericRule(it, GameSystem.warhammerArmiesProject))
        }
        rules = _rules.toList()
    }

    override fun subfactionDisplayName(): String? {
        if (subfaction == null) return null
        val selection = subfaction!!
        // A subfaction "Name" whose first child is "Child" is labelled "Name - Child"; with no
        // children it is just "Name".
        val label = if (selection.selections.firstOrNull() != null)
            selection.name + " - " + selection.selections.first().name
        else
            selection.name
        return label
    }
}
