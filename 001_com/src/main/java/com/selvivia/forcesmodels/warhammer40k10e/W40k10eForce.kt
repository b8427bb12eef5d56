/*
 * Builds a 40k tenth-edition force model from a parsed roster and renders it as a text summary.
 * The constructor flattens every nested force, picks the detachment name and rules and the battle
 * size from the first force that carries those selections, and wraps each force in a
 * W40k10eDetachment. It then totals points, reads command points and power from the roster costs,
 * and gathers weapon trait text. getRosterSummary reads all of this state, so it only gives
 * complete output once the constructor has finished.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RosterSummaryDetail
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SubdivisionInterface
import com.selvivia.forcesmodels.briefRosterSummary
import com.selvivia.forcesmodels.mediumRosterSummary
import com.selvivia.forcesmodels.warhammer40k.DetachmentSelectionNames

class W40k10eForce(override val roster: RosterVO) : ForceInterface, GameSystemIdentifiableInterface {
    override val gameSystem: GameSystem = GameSystem.warhammer40k10thEdition
    /**
     * Assigned once in init, in the order of the flattened force list, and always holds
     * W40k10eDetachment instances, which the detachments getter relies on.
     */
    override val subdivisions: List<SubdivisionInterface>
    /**
     * Sum of every detachment's points, so nested forces count as well as top-level ones.
     */
    override var primaryCost: Int = 0
    /**
     * Power from the roster costs; stays null if the cost is absent or its value does not parse.
     */
    override var secondaryCost: Int? = null
    /**
     * Command points from the roster costs; stays null if the cost is absent or its value does not
     * parse.
     */
    override var tertiaryCost: Int? = null

    // Dictionary of weapon traits and their descriptions
    var weaponTraitInfoDictionary: MutableMap<String, String> = mutableMapOf()

    // Detachment-specific properties
    var detachmentName: String? = null
    var detachmentRules: List<RuleInterface> = emptyList()

    // Battle size selection
    var battleSizeSelection: SelectionVO? = null

    override fun name(): String {
        return this.roster.name
    }

    /**
     * The steps run in a fixed order: subdivisions must be assigned before the cost loop and
     * populateInfoDictionaries, because both read them through the detachments getter.
     */
    init {
        // Collect all ForceVOs recursively (including nested forces)
        val allForces = roster.forces?.flatMap { collectForcesRecursively(it) } ?: listOf()

        // Parse detachment info from the force that has the detachment selection
        val detachmentForceWithDetachment = allForces.firstOrNull { force ->
            force.selections?.any { selection ->
                DetachmentSelectionNames.matches(selection.name)
            } ?: false
        }
        // The first force in pre-order that holds a matching selection is the one parsed.
        if (detachmentForceWithDetachment != null) {
            parseDetachmentInfo(detachmentForceWithDetachment)
        } else {
            roster.forces?.firstOrNull()?.let { parseDetachmentInfo(it) }
        }

        // Parse battle size from the force that has the battle size selection
        val forceWithBattleSize = allForces.firstOrNull { force ->
            force.selections?.any { selection ->
                selection.name == Keys.Warhammer40k10e.Selections.battleSizeSelectionName
            } ?: false
        }
        if (forceWithBattleSize != null) {
            parseBattleSize(forceWithBattleSize)
        } else {
            roster.forces?.firstOrNull()?.let { parseBattleSize(it) }
        }

        // Create detachments from all forces
        subdivisions = allForces.map { W40k10eDetachment(it) }

        // Calculate total primary cost from detachments
        for (detachment in detachments) {
            // For example, detachments worth 1000 and 995 points give a primaryCost of 2000
            // plus... that is, 1995.
            primaryCost += detachment.points
        }

        // Parse roster costs (Command Points, Power)
        val costs = roster.costs ?: arrayListOf()
        for (cost in costs) {
            // This name is trimmed before comparison but the power name below is not, so a power
            // cost name with surrounding spaces is not matched.
            if (cost.name.trim() == Keys.Warhammer40k9e.Costs.commandPointsKey) {
                try {
                    // Going through Float allows decimal text: "2.0" gives 2 and "1.5" truncates
                    // to 1. Text that does not parse is swallowed and leaves the earlier value.
                    tertiaryCost = cost.value.toFloat().toInt()
                } catch (ex: Throwable) { }
                // Skips the power check, since a cost already matched as command points cannot
                // also be power.
                continue
            }
            if (cost.name == Keys.Warhammer40k9e.Costs.powerKey) {
                try {
                    secondaryCost = cost.value.toFloat().toInt()
                } catch (ex: Throwable) { }
            }
        }

        // Must come after subdivisions is assigned, because it walks the detachments' units.
        populateInfoDictionaries()
    }

    val detachments: List<W40k10eDetachment>
        get() {
            // This unchecked cast holds only because init fills subdivisions exclusively with
            // W40k10eDetachment objects.
            return this.subdivisions as List<W40k10eDetachment>
        }

    /**
     * Builds a trait name to description map across all weapons of all units.
     */
    private fun populateInfoDictionaries() {
        for (detachment in this.detachments) {
            for (unit in detachment.units) {
                val w40kUnit = unit as W40k10eUnit
                for (weapon in w40kUnit.allWeapons) {
                    // Collect weapon keyword traits from keywordRules
                    for (keywordRule in weapon.keywordRules) {
                        // When two weapons share a trait name, the one visited later overwrites
                        // the earlier description.
                        weaponTraitInfoDictionary[keywordRule.name] = keywordRule.value
                    }
                }
            }
        }
    }

    /**
     * Stores the first child selection of a detachment selection as the detachment name and its
     * rules. A force with no selections returns without changing anything.
     */
    private fun parseDetachmentInfo(force: ForceVO) {
        val selections = force.selections ?: return

        for (selection in selections) {
            if (DetachmentSelectionNames.matches(selection.name)) {
                // Only the first child selection is read; any further children are ignored.
                val detachmentSelection = selection.selections?.firstOrNull()
                if (detachmentSelection != null) {
                    this.detachmentName = detachmentSelection.name
                    val rules = mutableListOf<RuleInterface>()
                    detachmentSelection.rules?.forEach { ruleVO ->
                        rules.add(
                            GenericRule(ruleVO, GameSystem.warhammer40k10thEdition)
                        )
                    }
                    // This replaces the list instead of appending to it, so if several selections
                    // match, the last one processed decides both the name and the rules.
                    this.detachmentRules = rules
                }
            }
        }
    }

    /**
     * Stores the battle size selection object itself, not its name. If several selections match,
     * the last one wins.
     */
    private fun parseBattleSize(force: ForceVO) {
        val selections = force.selections ?: return

        for (selection in selections) {
            if (selection.name == Keys.Warhammer40k10e.Selections.battleSizeSelectionName) {
                this.battleSizeSelection = selection
            }
        }
    }

    /**
     * Brief and Medium delegate to shared summary helpers; any other detail level builds the full
     * text report below.
     */
    override fun getRosterSummary(detail: RosterSummaryDetail): String {
        if (detail == RosterSummaryDetail.Brief) {
            return briefRosterSummary(this)
        } else if (detail == RosterSummaryDetail.Medium) {
            return mediumRosterSummary(this)
        }

        val sb = StringBuilder()

        // Header
        sb.appendLine("=== WARHAMMER 40,000 ROSTER ===")
        // Both the faction and the battalion come only from the first top-level force, even when
        // the roster has more.
        val faction = this.roster.forces?.firstOrNull()?.catalogueName ?: "Unknown"
        sb.appendLine("Army: $faction")
        val battalion = this.roster.forces?.firstOrNull()?.name
        // The name is left out when it is null, blank, or the literal placeholder "unnamed".
        if (!battalion.isNullOrBlank() && battalion != "unnamed") {
            sb.appendLine("Battalion: $battalion")
        }

        // Subfaction if found
        val subfaction = this.detachments.firstOrNull()?.subfaction
        // The subfaction is taken from the first detachment only.
        if (subfaction != null) {
            sb.appendLine("Subfaction: ${subfaction.name}")
        }

        // Detachment
        if (detachmentName != null) {
            sb.appendLine("Detachment: $detachmentName")
        }

        // Points
        sb.appendLine("Points: $primaryCost pts")

        // Other costs
        if (secondaryCost != null) {
            sb.appendLine("Power Level: $secondaryCost")
        }
        if (tertiaryCost != null) {
            sb.appendLine("Command Points: $tertiaryCost CP")
        }

        // Detachment Rules
        if (detachmentRules.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("=== DETACHMENT RULES ===")
            for (rule in detachmentRules) {
                sb.appendLine("${rule.name}: ${rule.value}")
            }
        }

        // Units grouped by Detachment (subdivision)
        for (detachment in this.detachments) {
            sb.appendLine()
            sb.appendLine("=== ${detachment.name} ===")

            for (unit in detachment.units) {
                val w40kUnit = unit as W40k10eUnit
                sb.appendLine("• ${w40kUnit.name} (${w40kUnit.points} pts)")

                // Model composition
                val allModels = w40kUnit.baseModels + w40kUnit.extraModels
                if (allModels.isNotEmpty()) {
                    // Models are counted by name. For example, three "Intercessor" and one
                    // "Sergeant" render as "3 Intercessor, Sergeant".
                    val modelCounts = allModels.groupingBy { it.name }.eachCount()
                    val modelDescriptions = modelCounts.entries.map { (name, count) ->
                        if (count > 1) "$count $name" else name
                    }
                    sb.appendLine("  Models: ${modelDescriptions.joinToString(", ")}")
                }

                // Stats (from first model profile)
                val firstModel = allModels.firstOrNull()
                // Stats are printed for the first model only, and that model comes from the base
                // models before the extra models.
                val profile = firstModel?.modelProfile
                if (profile != null) {
                    val statsBuilder = StringBuilder()
                    statsBuilder.append("M:${profile.movement} ")
                    // Weapon skill and ballistic skill are omitted when empty, while the other
                    // stats are always printed, even if empty.
                    if (profile.weaponSkill.isNotEmpty()) {
                        statsBuilder.append("WS:${profile.weaponSkill} ")
                    }
                    if (profile.ballisticSkill.isNotEmpty()) {
                        statsBuilder.append("BS:${profile.ballisticSkill} ")
                    }
                    statsBuilder.append("T:${profile.toughness} ")
                    statsBuilder.append("W:${profile.wounds} ")
                    statsBuilder.append("Ld:${profile.leadership} ")
                    statsBuilder.append("Sv:${profile.save}")
                    val invuln = firstModel?.invulnerableSaveAbility
                    if (invuln != null) {
                        // The invulnerable save text is cut to its first 20 characters.
                        statsBuilder.append(" (Invuln: ${invuln.value.take(20)})")
                    }
                    sb.appendLine("  Stats: ${statsBuilder.toString()}")
                }

                // Weapons (just key info)
                val weapons = w40kUnit.allWeapons.take(3) // Only show first 3
                if (weapons.isNotEmpty()) {
                    sb.appendLine("  Weapons:")
                    for (weapon in weapons) {
                        val weaponStats = StringBuilder()
                        weaponStats.append("    - ${weapon.name}: ")
                        if (weapon.range.isNotEmpty()) {
                            weaponStats.append("${weapon.range} ")
                        }
                        weaponStats.append("A:${weapon.attacks} ")
                        if (weapon.weaponSkill.isNotEmpty()) {
                            weaponStats.append("WS:${weapon.weaponSkill} ")
                        }
                        // Unlike the other weapon fields, ballisticsSkill can be null, so a null
                        // check is needed here.
                        if (!weapon.ballisticsSkill.isNullOrEmpty()) {
                            weaponStats.append("BS:${weapon.ballisticsSkill} ")
                        }
                        weaponStats.append("S:${weapon.strength} ")
                        weaponStats.append("AP:${weapon.armourPenetration} ")
                        weaponStats.append("D:${weapon.damage}")
                        if (weapon.keywordRules.isNotEmpty()) {
                            // Only the first two trait names are listed; their descriptions appear
                            // in the weapon abilities section.
                            val keywords = weapon.keywordRules.take(2).joinToString(", ") { it.name }
                            weaponStats.append(" [$keywords]")
                        }
                        sb.appendLine(weaponStats.toString())
                    }
                }

                // Key abilities (first 3)
                val abilities = w40kUnit.allAbilities.take(3)
                if (abilities.isNotEmpty()) {
                    sb.appendLine("  Abilities:")
                    for (ability in abilities) {
                        val abilityText = ability.value.take(200) // First 200 chars
                        // The ellipsis appears only when text was actually dropped. A
                        // 250-character ability prints 200 characters followed by "...", while one
                        // of exactly 200 characters prints in full with no ellipsis.
                        val ellipsis = if (ability.value.length > 200) "..." else ""
                        sb.appendLine("    - ${ability.name}: $abilityText$ellipsis")
                    }
                }
            }
        }

        // Weapon traits (first 10 by name)
        if (weaponTraitInfoDictionary.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("=== WEAPON ABILITIES ===")
            // Traits are sorted alphabetically by name and then capped at 10, so the traits whose
            // names sort latest are left out.
            val sortedTraits = weaponTraitInfoDictionary.entries.sortedBy { it.key }.take(10) // Limit to 10
            for ((traitName, traitDesc) in sortedTraits) {
                sb.appendLine("$traitName: $traitDesc")
            }
        }

        return sb.toString()
    }

    /**
     * Returns a pre-order list with each parent before its children. For example, A with children
     * B and C, where B contains D, gives [A, B, D, C].
     */
    private fun collectForcesRecursively(forceVO: ForceVO): List<ForceVO> {
        val result = mutableListOf(forceVO)
        forceVO.forces?.forEach { subForce ->
            result.addAll(collectForcesRecursively(subForce))
        }
        return result
    }
}
