/*
 * Builds a detachment model from a parsed force: child forces become nested detachments, model and
 * unit selections become units, and upgrade selections are either reclassified as units or wrapped
 * as selections that may supply a unit or the subfaction. All of this happens in the constructor
 * in a fixed order, because the points total reads from units and child detachments and is only
 * correct once both lists are complete. Rules are wrapped last, and the subfaction is shown
 * through a display helper that joins it with its first child selection.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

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

class WHH2eDetachment(force: ForceVO, version: HHVersion = HHVersion.SECOND_EDITION): SubdivisionInterface, GameSystemIdentifiableInterface {
    val id: String get() = force.id
    override val name: String get() = force.name
    override val type: String get() = force.catalogueName
    override var primaryCost: String = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit>
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = listOf()
    override val gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition
    /**
     * Holds this detachment's own unit points plus every child detachment's points; parent
     * detachments and the owning force read it after construction, so it must be final by the end
     * of init.
     */
    internal var points: Int = 0
    override var force: ForceVO

    override var subdivisions: List<SubdivisionInterface> = listOf()
    val version: HHVersion

    init {
        this.force = force
        this.version = version
        if (force.forces != null) {
            // Each child is fully constructed, including its own points total, before this
            // detachment sums the children further down.
            subdivisions = force.forces!!.map {
                WHH2eDetachment(it, version)
            }.toMutableList()
        }
        units = force.selections?.filter { it.type == Keys.WarhammerTheHorusHeresy.Selections.modelKey || it.type == Keys.WarhammerTheHorusHeresy.Selections.unitKey }?.map { WHH2eUnit(it, version) }?.toMutableList() ?: mutableListOf()

        force.selections?.forEach {
            if (it.type == Keys.WarhammerTheHorusHeresy.Selections.upgradeKey) {
                var foundInvalidType = false
                // The child-selection check in the else branch runs only when the upgrade has no
                // profiles, so an upgrade with profiles but none of the unit type stays an
                // upgrade.
                if (it.profiles?.isNotEmpty() == true) {
                    //an upgrade carrying a unit profile is taken as a unit
                    if (it.profiles?.any { p -> p.typeName.trim() == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey} == true) {
                        foundInvalidType = true
                        units.add(WHH2eUnit(it, version))
                        ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                    }
                }
                else {
                    if (it.selections?.isNotEmpty() == true) {
                        //check again for the pattern of a unit hidden in an upgrade's `type`
                        val matchingItem = it.selections?.firstOrNull { s -> s.profiles?.any { p -> p.typeName.trim() == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey } == true }
                        if (matchingItem != null) {
                            foundInvalidType = true
                            // The whole upgrade is wrapped as the unit, not just the child
                            // selection that carried the unit profile.
                            units.add(WHH2eUnit(it, version))
                            ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                        }
                    }
                }

                if (!foundInvalidType) {
                    //if we _didn't_ find that we are wrongfully capturing a unit in an upgrade then let's proceed as though this is an upgrade
                    val addableItem = WHH2eSelection(it)
                    addableItem.unit?.let {u -> units.add(u) }
                    // If several upgrades carry a subfaction, the last one processed wins.
                    addableItem.subfaction?.let { s -> subfaction = s }
                    selections.add(addableItem)
                }
            }
        }

        //Compute points costs
        units.forEach { u ->
            val wu = u as WHH2eUnit
            // Example: units of 100 and 150 points plus one child detachment of 200 give 450,
            // which is stored as "450" in primaryCost.
            points += wu.points
        }
        subdivisions.forEach {
            val wd = it as WHH2eDetachment
            points += wd.points
        }
        primaryCost = points.toString()

        val rules: MutableList<RuleInterface> = mutableListOf()
        force.rules?.forEach {
            rules.add(GenericRule(it, GameSystem.warhammerTheHorusHeresy2ndEdition))
        }
        this.rules = rules.toList()
    }

    override fun subfactionDisplayName(): String? {
        if (this.subfaction == null) return null
        // Example: a subfaction named A whose first child selection is named B shows as "A - B";
        // with no child selections it shows just A.
        return if (this.subfaction!!.selections.firstOrNull() != null)
            "${this.subfaction!!.name} - ${this.subfaction!!.selections.first().name}"
        else
            this.subfaction!!.name
    }
}
