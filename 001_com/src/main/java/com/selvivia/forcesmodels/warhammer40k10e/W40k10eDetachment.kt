/*
 * Builds a 10th-edition detachment model from a parsed force, doing all parsing once in init. It
 * first picks the detachment choice and its rules. It then turns model, unit and upgrade
 * selections into units and selections, sums unit points into primaryCost, wraps the force rules
 * and links leaders with their bodyguards. Only id, name and type read through to force, so
 * changes to force after construction do not reach the other fields.
 */
package com.selvivia.forcesmodels.warhammer40k10e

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
import com.selvivia.forcesmodels.warhammer40k.DetachmentSelectionNames
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments

@StabilityInferred(parameters = 0)
class W40k10eDetachment @Throws(Exception::class) constructor(override var force: ForceVO)
    : SubdivisionInterface, GameSystemIdentifiableInterface {

    val id: String
        get() = force.id
    override val name: String
        get() = force.name
    override val type: String
        get() = force.catalogueName

    /**
     * Only the units loop overwrites this, so a force with no units keeps "0".
     */
    override var primaryCost: String = "0"

    override var tertiaryCost: String? = null

    override var subfaction: SelectionInterface? = null

    override var units: MutableList<GenericUnit>
    override val selections = mutableListOf<SelectionInterface>()

    override var rules: List<RuleInterface> = listOf()
    override val gameSystem = GameSystem.warhammer40k10thEdition

    override var subdivisions: List<SubdivisionInterface> = listOf()

    var detachmentRules: List<RuleInterface> = listOf()

    /**
     * Returns null when no subfaction was found, otherwise the subfaction name behind a fixed
     * label.
     */
    override fun subfactionDisplayName(): String? {
        return subfaction?.let {
            "Detachment: ${it.name}"
        }
    }

    internal var points: Int = 0

    init {
        // Runs before the upgrade loop, so an upgrade selection carrying its own subfaction can
        // replace the detachment chosen here.
        parseDetachmentInfo()

        units = force.selections?.filter {
            it.type == Keys.Warhammer40k10e.Selections.modelKey ||
                    it.type == Keys.Warhammer40k10e.Selections.unitKey
        }?.map { W40k10eUnit(it) }?.toMutableList() ?: mutableListOf()

        force.selections?.forEach { upgradeSelection ->
            when (upgradeSelection.type) {
                // Only upgrade-typed selections are handled here; model and unit selections were
                // already converted above.
                Keys.Warhammer40k9e.Selections.upgradeKey -> {
                    var foundInvalidType = false
                    // An upgrade holding any unit-type profile is treated as a unit and is not
                    // also kept as a selection.
                    if ((upgradeSelection.profiles?.size ?: 0) > 0) {
                        upgradeSelection.profiles?.let { subProfiles ->
                            if (subProfiles.any { profile -> profile.typeName == Keys.Warhammer40k9e.Profiles.unitProfileTypeKey }) {
                                foundInvalidType = true
                                units.add(W40k10eUnit(upgradeSelection))
                                ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                            }
                        }
                    }

                    if (!foundInvalidType) {
                        val selection = W40K10eSelection(upgradeSelection)

                        // A selection may yield its own unit, which joins the list so its points
                        // are counted below.
                        selection.unit?.let { unit -> units.add(unit) }

                        // The last upgrade that carries a subfaction wins.
                        if (null != selection.subfaction) {
                            subfaction = selection.subfaction
                        }
                        selections.add(selection)
                    }
                }
            }
        }

        // Points add onto the running total; units worth 100 and 85 give points 185 and
        // primaryCost "185".
        units.forEach {
            points += (it as W40k10eUnit).points
            primaryCost = points.toString()
        }

        rules = force.rules?.map {
            GenericRule(it, GameSystem.warhammer40k10thEdition)
        } ?: listOf()

        // Link leaders and their bodyguard units in both directions.
        // Units are typed as GenericUnit, so we downcast to W40k10eUnit.
        force.selections?.let { topSiblings ->
            val attachmentIndex = LeaderAttachments.buildIndex(topSiblings)

            if (!attachmentIndex.isEmpty) {
                // Units are keyed by id, so if two share an id only the last is kept.
                val unitsById = units
                    .mapNotNull { it as? W40k10eUnit }
                    .associateBy { it.id }

                for ((_, unit) in unitsById) {
                    // Leader ids with no matching unit are dropped by mapNotNull rather than
                    // failing.
                    attachmentIndex.bodyguardIdToLeaders[unit.id]?.let { attachedIds ->
                        unit.attachedLeaders =
                            attachedIds.mapNotNull { unitsById[it.id] }
                    }
                    // A leader records its host's custom name, falling back to the plain name when
                    // none is set.
                    attachmentIndex.leaderIdToBodyguard[unit.id]?.let { hostVo ->
                        unit.attachedToUnitName = hostVo.customName ?: hostVo.name
                    }
                }
            }
        }
    }

    /**
     * For each selection whose name the detachment matcher accepts, its first child becomes the
     * subfaction and that child's rules become detachmentRules; with several matches, the last one
     * wins.
     */
    private fun parseDetachmentInfo() {
        force.selections?.forEach { selection ->
            if (DetachmentSelectionNames.matches(selection.name)) {
                selection.selections?.forEach { detachment ->
                    // In here, we can get what is selected
                }

                selection.selections?.firstOrNull()?.let { detachment ->
                    subfaction = W40K10eSelection(detachment)
                    val rules = mutableListOf<RuleInterface>()
                    detachment.rules?.forEach {
                        rules.add(GenericRule(it, GameSystem.warhammer40k10thEdition))
                    }
                    detachmentRules = rules
                }
            }
        }

        if (null == subfaction) {
        }
    }
}
