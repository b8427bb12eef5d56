/*
 * Turns a parsed force into a detachment. Model and unit selections become units, upgrade
 * selections become either units or generic selections, and force rules are wrapped as generic
 * rules. All units are gathered before their points are summed into points and primaryCost, so the
 * order of steps in init matters. The subfaction comes from whichever upgrade selection last
 * exposes one.
 */
package com.selvivia.forcesmodels.warhammer40k9e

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

class W40k9eDetachment @Throws(Exception::class) constructor(override var force: ForceVO):
    SubdivisionInterface,
    GameSystemIdentifiableInterface
{
    val id
        get() = force.id

    override val name
        get() = force.name

    override val type: String
        get() = force.catalogueName

    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null

    override var subfaction: SelectionInterface? = null

    override var units: MutableList<GenericUnit>
    override var rules: List<RuleInterface> = listOf()
    override val selections: MutableList<SelectionInterface> = mutableListOf()

    override val gameSystem: GameSystem = GameSystem.warhammer40k9thEdition

    var points: Int = 0

    override var subdivisions: List<SubdivisionInterface> = listOf()

    // For a subfaction named "A" whose first child selection is "B", this yields "A - B". Without
    // child selections it yields just "A", and it yields null when no subfaction is set.
    override fun subfactionDisplayName(): String? =
        subfaction?.let { subfaction ->
            if (subfaction.selections.isNotEmpty())
            {
                return "${subfaction.name} - ${subfaction.selections.first().name}"
            }

            return subfaction.name
        }

    init
    {
        // Selections of neither model nor unit type are dropped here. A null selection list yields
        // an empty mutable list, so the upgrade pass below can still append units.
        units = force.selections?.filter { selection ->
            return@filter ((selection.type == Keys.Warhammer40k9e.Selections.modelKey) || (selection.type == Keys.Warhammer40k9e.Selections.unitKey))
        }?.map{ selection ->
            return@map W40k9eUnit(selection)
        }?.toMutableList() ?: mutableListOf()

        force.selections?.forEach { sel ->
            if (sel.type == Keys.Warhammer40k9e.Selections.upgradeKey)
            {
                var skipUpgrade = false

                // An upgrade carrying at least one profile of the unit profile type is added as a
                // unit and is not also wrapped as a selection.
                if (sel.profiles != null && (sel.profiles?.count() ?: 0) > 0 && sel.profiles!!.any { x -> return@any x.typeName == Keys.Warhammer40k9e.Profiles.unitProfileTypeKey })
                {
                    // This horrific fraud is a unit but filed as an upgrade.
                    skipUpgrade = true
                    units.add(W40k9eUnit(sel))
                    ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                }

                if (!skipUpgrade)
                {
                    val gsSel = W40K9eSelection(sel)

                    // A wrapped upgrade can still contribute a unit and a subfaction while also
                    // being kept in selections.
                    gsSel.unit?.let{
                        units.add(it)
                    }

                    gsSel.subfaction?.let{
                        subfaction = it
                    }

                    selections.add(gsSel)
                }
            }
        }

        // Each unit is cast to W40k9eUnit to read its points, and primaryCost is rewritten on
        // every pass. With units costing 100 and 50 it ends as "150"; with no units it stays "0".
        units.forEach { unit ->
            points = points.plus( (unit as W40k9eUnit).points)
            primaryCost = points.toString()
        }

        val rules: MutableList<RuleInterface> = mutableListOf()
        force.rules?.forEach {
            rules.add(GenericRule(it, GameSystem.warhammer40k9thEdition))
        }
        this.rules = rules.toList()
    }
}
