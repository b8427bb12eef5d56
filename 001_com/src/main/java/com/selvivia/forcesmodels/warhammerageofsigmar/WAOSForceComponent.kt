/*
 * Builds a Warhammer Age of Sigmar force from a parsed ForceVO, with all the work done in the
 * constructor. Nested forces become child components, each built recursively the same way. Model-
 * and unit-typed selections become WAOSUnit entries in units. Upgrade selections are sorted into
 * units or into selections, and the last subfaction found is kept. The points of all units are
 * then summed into primaryCost, and subfactionDisplayName later reads the stored subfaction.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

class WAOSForceComponent @Throws(Exception::class) constructor(override var force: ForceVO) : SubdivisionInterface {
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit> = mutableListOf()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override val gameSystem = GameSystem.warhammerAgeOfSigmar
    override var subdivisions: List<SubdivisionInterface> = emptyList()

    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName

    internal var points: Int = 0

    init {
        subdivisions = mutableListOf()
        
        // Each child component computes its own units and points, and those points are not added
        // to this component's total.
        force.forces?.let { forces ->
            subdivisions = forces.map { WAOSForceComponent(it) }.toMutableList()
        }

        force.selections?.filter {
            it.type == Keys.WarhammerAgeOfSigmar.Selections.modelKey ||
            it.type == Keys.WarhammerAgeOfSigmar.Selections.unitKey
        }?.forEach {
            units.add(WAOSUnit(it))
        }

        // Upgrades run after model and unit selections, so any upgrades routed to units are
        // appended after those selections' units.
        force.selections?.filter {
            it.type == Keys.WarhammerAgeOfSigmar.Selections.upgradeKey
        }?.forEach {
            var foundInvalidType = false

            // An upgrade carrying a unit profile is really a unit
            if (it.profiles?.size != null && it.profiles?.size!! > 0) {
                val profileInnerUnit = it.profiles?.firstOrNull {
                    it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.unitKey
                }

                if (profileInnerUnit != null) {
                    units.add(WAOSUnit(it))
                    // This flag stops the terrain, endless spell and selection branches below from
                    // adding the same upgrade a second time.
                    foundInvalidType = true
                    ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                }
            }

            if (WAOSUnit.isTerrain(it)) {
                if (!foundInvalidType) units.add(WAOSUnit(it))
            } else if (WAOSUnit.isEndlessSpell(it)) {
                if (!foundInvalidType) units.add(WAOSUnit(it))
            } else {
                if (!foundInvalidType) {
                    val selection = WAOSSelection(it)
                    selection.subfaction?.let {
                        // When several upgrades carry a subfaction, each one overwrites the last,
                        // so the final one in selection order wins.
                        subfaction = it
                    }
                    selections.add(selection)
                }
            }
        }

        force.rules?.forEach {
            rules.add(GenericRule(it, GameSystem.warhammerAgeOfSigmar))
        }

        // Only units count toward points; upgrade selections add nothing. The cast holds because
        // this class only ever adds WAOSUnit instances. For example, units of 100 and 160 give
        // primaryCost "260".
        for (unit in units) {
            unit as WAOSUnit
            this.points += unit.points
        }

        primaryCost = "${this.points}"
    }

    override fun subfactionDisplayName(): String? {
        // With no subfaction this returns null, whatever the subselections are.
        val theSubfaction: SelectionInterface = this.subfaction ?: return null

        var displayName: String = theSubfaction.name
        // For a subfaction "X" with subselections "1. A" and "2. B", the result is "X -  A,  B",
        // because the filter keeps the space after the number. With no subselections, only the
        // name is returned.
        theSubfaction.selections.map {
            filteredSubselectionName(it)
        }.let {
            if (it.size > 0)
                displayName += " - ${it.joinToString(", ")}"
        }

        return displayName
    }

    // Strips the "1.", "2.", "3." numbering from subselection names
    private fun filteredSubselectionName(selection: SelectionInterface): String {
        var text: String = selection.name
        // Each replace removes the text anywhere in the name, not only as a prefix.
        text = text.replace("1.", "")
        text = text.replace("2.", "")
        text = text.replace("3.", "")

        return text
    }
}
