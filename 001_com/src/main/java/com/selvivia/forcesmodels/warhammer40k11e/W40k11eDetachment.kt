package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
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

/**
 * One force of a 11th edition list. Construction builds its Detachment info, units, upgrade
 * selections, points, rules and leader links from the wrapped ForceVO.
 */
class W40k11eDetachment @Throws(Exception::class) constructor(override var force: ForceVO) : SubdivisionInterface, GameSystemIdentifiableInterface {
    override var primaryCost = "0"
    override var tertiaryCost: String? = null
    override var subfaction: SelectionInterface? = null
    override var units: MutableList<GenericUnit>
    override val selections: MutableList<SelectionInterface> = mutableListOf()
    override var rules: List<RuleInterface> = listOf()
    override val gameSystem = GameSystem.warhammer40k11thEdition

    val id: String
        get() = force.id

    override val name: String
        get() = force.name

    override val type: String
        get() = force.catalogueName

    internal var points = 0
    override var subdivisions: List<SubdivisionInterface> = listOf()

    /**
     * Rules of the Detachment choices found under the Detachment selections.
     * Populated by [parseDetachmentInfo].
     */
    var detachmentRules: List<RuleInterface> = listOf()

    /**
     * Parsed Detachment entries (name + Detachment Points). Populated by
     * [parseDetachmentInfo] from the nested children of the Detachment
     * selections.
     */
    var detachmentEntries: List<DetachmentEntry> = listOf()

    /**
     * Names of the parsed Detachment entries, leaving out blank ones.
     */
    override val detachmentNames: List<String>
        get() = detachmentEntries.map { it.name }.filter { it.isNotBlank() }

    override fun subfactionDisplayName(): String? {
        if (detachmentEntries.isEmpty()) return null

        // One entry gives "Detachment: A", and two give "Detachments: A, B".
        val label = if (detachmentEntries.size > 1) {
            "Detachments"
        } else {
            "Detachment"
        }
        val value = detachmentEntries.joinToString(separator = ", ") { it.name }

        return "$label: $value"
    }

    /**
     * Parse Detachment info out of the force's top-level selections. For each
     * selection named in [DETACHMENT_SELECTION_NAMES], its children become the
     * Detachment entries, the first child becomes the subfaction and the rules
     * of all children become the Detachment rules.
     */
    private fun parseDetachmentInfo() {
        // Entries and rules are assigned, not appended, so when several selections match, the last
        // non-empty one wins.
        force.selections?.forEach { selection ->
            if (selection.name in DETACHMENT_SELECTION_NAMES) {
                val detachmentContainers = selection.selections.orEmpty()
                if (detachmentContainers.isNotEmpty()) {
                    detachmentEntries = entriesFrom(detachmentContainers)
                    // Never null here, because the list was just checked to be non-empty.
                    val detachment = detachmentContainers.firstOrNull()
                    if (detachment != null) {
                        subfaction = W40K11eSelection(detachment)
                        val rules = mutableListOf<RuleInterface>()
                        detachmentContainers.forEach { container ->
                            container.rules?.forEach { rule: RuleVO ->
                                rules.add(GenericRule(rule, GameSystem.warhammer40k11thEdition))
                            }
                        }
                        detachmentRules = rules
                    }
                }
            }
        }
    }

    init {
        // Runs before upgrade selections are read, so a subfaction found on an upgrade later
        // replaces the Detachment subfaction set here.
        parseDetachmentInfo()

        // Model and unit selections are matched with the 10e keys, while upgrades below are
        // matched with the 9e keys.
        units = force.selections?.filter {
            it.type == Keys.Warhammer40k10e.Selections.modelKey || it.type == Keys.Warhammer40k10e.Selections.unitKey
        }?.map { W40k11eUnit(it) }.orEmpty().toMutableList()

        force.selections?.forEach {
            if (it.type == Keys.Warhammer40k9e.Selections.upgradeKey) {
                var foundInvalidType = false
                val profiles = it.profiles
                val p = profiles?.size ?: 0
                // An upgrade with a unit profile is added only as a unit and is kept out of
                // selections.
                if (p > 0) {
                    if (profiles?.any {
                        it.typeName == Keys.Warhammer40k9e.Profiles.unitProfileTypeKey
                    } == true) {
                        // An upgrade carrying a unit profile is really a unit
                        foundInvalidType = true
                        units.add(W40k11eUnit(it))
                        ForcesLog.d("\ud83d\ude31 parsed a unit which was mis-typed as `upgrade`")
                    }
                }

                if (!foundInvalidType) {
                    val selection = W40K11eSelection(it)
                    // A unit or subfaction found inside a wrapped upgrade is lifted up to this
                    // detachment.
                    if (selection.unit != null) {
                        units.add(selection.unit!!)
                    }
                    if (selection.subfaction != null) {
                        subfaction = selection.subfaction
                    }
                    selections.add(selection)
                }
            }
        }

        // Calculate points from units after processing
        units.forEach { unit ->
            points += (unit as W40k11eUnit).points.toInt()
            // Stays "0" when there are no units. Units worth 100 and 85 give "185". The cast
            // throws if any unit is not a W40k11eUnit.
            primaryCost = points.toString()
        }

        val rules: MutableList<GenericRule> = mutableListOf()
        force.rules?.forEach {
            rules.add(GenericRule(it, GameSystem.warhammer40k11thEdition))
        }
        // Rules come only from the force itself. Detachment rules are kept apart in
        // detachmentRules.
        this.rules = rules.toList()

        // Link leaders and their bodyguard units, matched by selection id.
        force.selections?.let { siblings ->
            val index = LeaderAttachments.buildIndex(siblings)
            // An empty index means no leader links, so the lookups are skipped.
            if (!index.isEmpty) {
                // With duplicate ids, the last unit wins. Leaders that are not among these units
                // are dropped by mapNotNull.
                val unitsById = units.filterIsInstance<W40k11eUnit>().associateBy { it.id }
                unitsById.values.forEach { unit ->
                    index.bodyguardIdToLeaders[unit.id]?.let { leaders ->
                        unit.attachedLeaders = leaders.mapNotNull { unitsById[it.id] }
                    }
                    // A leader shows its bodyguard's custom name when one is set, and falls back
                    // to the selection name.
                    index.leaderIdToBodyguard[unit.id]?.let { bodyguardVo ->
                        unit.attachedToUnitName = bodyguardVo.customName ?: bodyguardVo.name
                    }
                }
            }
        }
    }

    /**
     * Represents a parsed Detachment selection, extracting the Detachment
     * name and Detachment Points cost.
     */
    data class DetachmentEntry(
        val name: String,
        val detachmentPoints: Int
    )

    companion object {
        /**
         * Names of the selections that hold the chosen Detachments.
         */
        val DETACHMENT_SELECTION_NAMES: Set<String> = DetachmentSelectionNames.ALL

        /** Name of the primary Detachment Points cost on a Detachment subfaction. */
        private const val DETACHMENT_POINTS_COST_NAME = "Detachment Points"

        /**
         * Build [DetachmentEntry] values from Detachment selections, skipping
         * those with a blank name. A missing or unparsable Detachment Points
         * cost counts as 0.
         */
        internal fun entriesFrom(
            children: List<SelectionVO>?
        ): List<DetachmentEntry> {
            return children.orEmpty().mapNotNull { container ->
                val containerName = container.name
                if (containerName.isBlank()) {
                    null
                } else {
                    // Parsed as a double, then truncated, so "15.0" gives 15 and "15.9" gives 15.
                    // A missing cost or text such as "abc" gives 0.
                    val detachmentCost = container.costs
                        ?.firstOrNull { it.name == DETACHMENT_POINTS_COST_NAME }
                        ?.value
                        ?.toDoubleOrNull()
                        ?.toInt()
                        ?: 0
                    DetachmentEntry(
                        name = containerName,
                        detachmentPoints = detachmentCost
                    )
                }
            }
        }
    }
}
