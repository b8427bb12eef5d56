/*
 * Wraps a parsed force as a detachment. Its constructor sorts the force's selections into units
 * and upgrade selections, picks up a subfaction, totals unit points and wraps the force's rules.
 * Id, name and type are read from the force on every access. Units, selections, subfaction,
 * points, costs and rules are filled once during init, after the property initializers declared
 * above it have run.
 */
package com.selvivia.forcesmodels.warhammer40k4e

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

class W40k4eDetachment(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {

    val id: String
        get() = force.id

    override val name: String
        get() = force.name

    override val type: String
        get() = force.catalogueName

    /**
     * Joins the subfaction's name with its first selection's name. For example, a subfaction "A"
     * whose first selection is "B" gives "A - B". With no selections the result is just "A", and
     * it is null when no subfaction was found.
     */
    override fun subfactionDisplayName(): String? {
        val s = subfaction ?: return null

        return if(s.selections.firstOrNull() != null)
            s.name + " - " + s.selections.first().name
        else
            s.name
    }

    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    /**
     * Set during init by each upgrade selection that reports a subfaction, so the last such
     * selection wins.
     */
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit>
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = listOf()
    override val gameSystem: GameSystem = GameSystem.warhammer40k4thEdition

    override var subdivisions: List<SubdivisionInterface> = listOf()

    /**
     * Running total of unit points built in init; the owning force sums these across detachments.
     */
    var points: Int = 0

    init {
        units = force.selections?.filter {
            it.type == Keys.Warhammer40k4e.Selections.modelKey ||
                it.type == Keys.Warhammer40k4e.Selections.unitKey }
            ?.map { W40k4eUnit(it) }?.toMutableList() ?: mutableListOf()

        // Upgrades are handled in a second pass, so any units found here are appended after the
        // model and unit selections.
        force.selections?.forEach {
            if(it.type == Keys.Warhammer40k4e.Selections.upgradeKey) {
                var foundInvalidType = false
                if(it.profiles != null && it.profiles!!.size > 0) {
                    if(it.profiles!!.firstOrNull { // We're looking for a unit profile for this upgrade. In the BS roster that means we're misinterpreting a unit as being an upgrade.
                            it.typeName == Keys.Warhammer40k4e.Profiles.unitProfileTypeKey // Unit profile
                        } != null) {
                        // The `upgrade` was actually a unit, so no selection is created for it.
                        foundInvalidType = true
                        units.add(W40k4eUnit(it))
                        ForcesLog.d( "\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                    }
                }

                if(!foundInvalidType) {
                    // Each remaining upgrade is kept as a selection, and it may also contribute a
                    // unit and the detachment's subfaction.
                    val selection = W40K4eSelection(it)
                    selection.unit?.let { unit ->
                        units.add(unit)
                    }
                    selection.subfaction?.let {sf ->
                        this.subfaction = sf
                    }

                    this.selections.add(selection)
                }
            }
        }

        // Points
        units.forEach { u ->
            points += (u as W40k4eUnit).points
            // Rewritten on every pass, so it ends as the full total; for example, units of 50 and
            // 75 points give "125". With no units the loop never runs and it stays "0".
            this.primaryCost = points.toString()
        }

        val detachmentRules = mutableListOf<RuleInterface>()
        // Each force rule is wrapped for this edition; a null rule list leaves the rules empty.
        force.rules?.forEach { detachmentRules.add(GenericRule(it, GameSystem.warhammer40k4thEdition)) }
        this.rules = detachmentRules.toList()
    }
}
