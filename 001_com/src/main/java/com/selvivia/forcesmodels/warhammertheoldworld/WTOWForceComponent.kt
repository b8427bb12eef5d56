/*
 * Turns one parsed force into an Old World subdivision. Units come from model and unit selections,
 * and from upgrades that carry a unit or model profile. Other upgrades and all mounts become
 * WTOWSelection entries, and an upgrade may also set the subfaction. The init block then sums unit
 * points, copies the force rules and wraps nested forces recursively, adding their points. The
 * total is stored in primaryCost as text.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys.WarhammerTheOldWorld
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

internal class WTOWForceComponent(
    override var force: ForceVO
) : SubdivisionInterface, GameSystemIdentifiableInterface {
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null

    override val gameSystem: GameSystem = GameSystem.warhammerTheOldWorld

    val id: String
        get() = this.force.id

    override val name: String
        get() = this.force.name

    override val type: String
        get() = this.force.catalogueName

    override var subfaction: SelectionInterface? = null

    override var rules: List<RuleInterface> = listOf()
    /**
     * Only direct selections typed as model or unit are wrapped here; upgrades are examined in
     * init.
     */
    override var units: MutableList<GenericUnit> = this.force.selections?.filter {
        it.type == WarhammerTheOldWorld.Selections.modelKey ||
                it.type == WarhammerTheOldWorld.Selections.unitKey
    }?.map { WTOWUnit(it) }?.toMutableList<GenericUnit>() ?: mutableListOf()
    override var subdivisions: List<SubdivisionInterface> = listOf()

    override val selections: MutableList<SelectionInterface> = mutableListOf()

    override fun subfactionDisplayName(): String? {
        // This is null without a subfaction; otherwise it is the subfaction's name with its first
        // child selection appended, e.g. "A - B".
        return this.subfaction?.let {
            if (it.selections.firstOrNull() != null) {
                "${it.name} - ${it.selections.first().name}"
            } else {
                it.name
            }
        }
    }

    /**
     * Total points for this component, nested components included; WTOWForce reads it to build its
     * cost.
     */
    internal var points: Int = 0

    init {
        this.force.selections?.forEach { selection ->
            when (selection.type) {
                WarhammerTheOldWorld.Selections.upgradeKey -> {
                    // Upgrades carrying a unit or model profile are treated as units
                    var foundInvalidType = false
                    selection.profiles?.let { profiles ->
                        if (profiles.isNotEmpty()) {
                            profiles.firstOrNull {
                                it.typeName == WarhammerTheOldWorld.Profiles.unitKey ||
                                        it.typeName == WarhammerTheOldWorld.Profiles.modelKey
                            }?.let {
                                // Only the first matching profile counts, so one upgrade adds at
                                // most one unit, and the flag keeps that upgrade out of the
                                // selections list.
                                foundInvalidType = true
                                this.units.add(
                                    WTOWUnit(selection)
                                )
                            }
                        }
                    }
                    if (!foundInvalidType) {
                        val wtowSelection = WTOWSelection(selection)
                        wtowSelection.unit?.let {
                            this.units.add(it)
                        }
                        // A later upgrade with a subfaction replaces one set by an earlier
                        // upgrade.
                        if (wtowSelection.subfaction != null) {
                            this.subfaction = wtowSelection.subfaction
                        }
                        selections.add(wtowSelection)
                    }
                }
                WarhammerTheOldWorld.Selections.mountKey -> {
                    selections.add(WTOWSelection(selection))
                }
            }
        }

        this.units.forEach {
            // The cast expects every unit, including those taken from WTOWSelection.unit, to be a
            // WTOWUnit.
            this.points += (it as WTOWUnit).points
        }

        // Written here for components without nested forces; it is rewritten below when nested
        // forces exist.
        this.primaryCost = this.points.toString()

        val rules: MutableList<RuleInterface> = mutableListOf()
        force.rules?.forEach {
            rules.add(GenericRule(it, GameSystem.warhammerTheOldWorld))
        }
        this.rules = rules.toList()

        // Nested forces become sub-components whose points are added to this one
        this.force.forces?.let { forces ->
            this.subdivisions = forces.map {
                WTOWForceComponent(it)
            }

            // Each child has already totalled its own points in its init, so units of 100 and 50
            // plus a child of 80 give 230.
            this.subdivisions.forEach {
                this.points += (it as WTOWForceComponent).points
            }

            this.primaryCost = this.points.toString()
        }
    }
}
