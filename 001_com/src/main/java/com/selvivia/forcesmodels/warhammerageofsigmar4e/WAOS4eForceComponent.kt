/*
 * Builds an Age of Sigmar 4e force from a parsed ForceVO. All work happens in the init block:
 * nested forces become child components first, then selections are sorted into units, lores, a
 * battle formation subfaction and plain selections, and finally points are totalled. The totals
 * include the children's totals, so the whole force tree is summed bottom-up. After construction,
 * subfactionDisplayName reads the subfaction set during init.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

@Suppress("KotlinConstantConditions")
class WAOS4eForceComponent @Throws(Exception::class) constructor(override var force: ForceVO) : SubdivisionInterface {
    override var primaryCost = "0"
    override var secondaryCost: String? = null
    override var tertiaryCost: String? = null

    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit> = mutableListOf()
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()

    override val gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar4thEdition

    internal var points: Int
    internal var destinyPoints: Int

    // WAOS4e-specific additions
    override var subdivisions: List<SubdivisionInterface> = emptyList()
    var manifestationLore: WAOS4eSelection? = null
    var spellLore: WAOS4eSelection? = null
    var prayerLore: WAOS4eSelection? = null

    init {
        // Parse select subdivisions and units from ForceVO selections
        subdivisions = force.forces?.map { WAOS4eForceComponent(it) }?.toMutableList() ?: mutableListOf()

        units = force.selections?.filter {
            (it.type == Keys.WarhammerAgeOfSigmar.Selections.modelKey)
                    || (it.type == Keys.WarhammerAgeOfSigmar.Selections.unitKey)
        }?.map { WAOS4eUnit(it) }?.toMutableList() ?: mutableListOf()

        // Add non-compliant units listed as "upgrade" types
        // (ie. needing to be moved up to units list)
        force.selections?.forEach {
            // Only selections typed as upgrade reach this branch. Model and unit types were
            // already turned into units above.
            if (it.type == Keys.WarhammerAgeOfSigmar.Selections.upgradeKey) {
                var isInvalid = false

                // Broken
                if ((it.profiles != null) && (it.profiles?.size!! > 0)) {
                    val profiles = it.profiles
                    val invalidProfile =
                        profiles?.firstOrNull { p -> p.typeName == Keys.WarhammerAgeOfSigmar.Profiles.unitKey }
                    // A selection carrying any unit-typed profile is added as a unit here.
                    // isInvalid then stops the terrain, endless spell and plain-selection branches
                    // from adding or storing it a second time.
                    invalidProfile?.run {
                        isInvalid = true
                        units.add(WAOS4eUnit(it))
                        ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                    }
                }
                // Terrain
                if (WAOS4eUnit.isTerrain(it)) {
                    if (!isInvalid) units.add(WAOS4eUnit(it))
                }
                // Endless Spell
                else if (WAOS4eUnit.isEndlessSpell(it)) {
                    if (!isInvalid) units.add(WAOS4eUnit(it))
                } else if (!isInvalid) {
                    // This can only be true if we have valid data
                    val sel = WAOS4eSelection(it)
                    // For the battle formation, the subfaction is its first child selection, not
                    // the formation itself. With no children, subfaction keeps its previous value.
                    if (it.name == Keys.WarhammerAgeOfSigmar4e.Selections.battleFormationName) {
                        it.selections?.firstOrNull()?.let { formationSelection ->
                            subfaction = WAOS4eSelection(
                                formationSelection
                            )
                        }
                    } else if (it.name == Keys.WarhammerAgeOfSigmar4e.Selections.manifestationLoreName) {
                        manifestationLore = sel
                    } else if (it.name == Keys.WarhammerAgeOfSigmar4e.Selections.spellLoreName) {
                        spellLore = sel
                    } else if (it.name == Keys.WarhammerAgeOfSigmar4e.Selections.prayerLoreName) {
                        prayerLore = sel
                    } else {
                        // Any upgrade whose name matches none of the special names lands in the
                        // generic selections list.
                        selections.add(sel)
                    }
                }
            }
        }

        force.rules?.forEach {
            rules.add(GenericRule(it, GameSystem.warhammerAgeOfSigmar))
        }

        points = 0
        destinyPoints = 0

        for (unit in units) {
            // At this point units holds only WAOS4eUnit instances built in this block, so the cast
            // succeeds.
            unit as WAOS4eUnit
            points += unit.points
        }

        for (sub in subdivisions) {
            // subdivisions was filled only with WAOS4eForceComponent above, so the cast succeeds.
            sub as WAOS4eForceComponent
            points += sub.points
        }

        for (unit in units) {
            unit as WAOS4eUnit
            destinyPoints += unit.destinyPoints
        }

        for (sub in subdivisions) {
            sub as WAOS4eForceComponent
            destinyPoints += sub.destinyPoints
        }

        primaryCost = points.toString()
        // A zero destiny total yields null rather than "0". For example, units with 0 and 0
        // destiny points give a null secondaryCost.
        secondaryCost = if (destinyPoints != 0) destinyPoints.toString() else null
    }

    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName

    override fun subfactionDisplayName(): String? {
        // Returns null when no subfaction was found during init.
        val baseName = subfaction?.name ?: return null
        val subselectionStrings = subfaction?.selections?.map { filteredSubselectionName(it) } ?: mutableListOf()

        // With subfaction "X" and child names "1.A" and "2.B", the result is "X - A, B". With no
        // children, it is just "X".
        val result = if (subselectionStrings.size > 0) {
            "$baseName - ${subselectionStrings.joinToString(separator = ", ")}"
        } else baseName

        return result
    }

    private fun filteredSubselectionName(selection: SelectionInterface): String {
        // replace strips every occurrence anywhere in the name, not just a leading prefix. For
        // example, "Rule 1.5" becomes "Rule 5".
        return selection.name.replace("1.", "")
            .replace("2.", "")
            .replace("3.", "")
    }
}
