/*
 * Builds one army-list unit from a parsed SelectionVO, doing all parsing once in the init block.
 * That block gathers rules, creates HHLIModel objects either from a unit-level detachment profile
 * or from child selections (directly, or nested inside upgrade selections), and keeps other
 * upgrade children as HHLIUpgrade objects. It then totals points, reads the break point and sets
 * role flags and keywords from categories. The allWeapons and allDetachmentProfiles lists are
 * recomputed from models and upgrades on each read, so later edits to those lists show up there.
 * Points, costs and flags are not recomputed after construction.
 */
package com.selvivia.forcesmodels.warhammerlegionsimperialis

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

// Regex to strip non-printable and non-space whitespace characters from cost/name strings
private val COST_WHITESPACE_REGEX = Regex("[\\p{C}\\p{Z}&&[^ ]]")

class HHLIUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {

    override val id: String = selection.id
    override val name: String = selection.name
    override val count: String? = null
    // Only a selection whose type equals the unit key is Multiple; model and every other selection
    // type become Single.
    override val type: UnitType = if (selection.type == Keys.WarhammerLegionsImperialis.Selections.unitKey) UnitType.Multiple else UnitType.Single
    var points: Int = 0
    var breakPoint: Double = 0.0
    // The init block always replaces this with points.toString(), so a unit with no matching cost
    // shows "0", not "?".
    override var primaryCost: String = "?"
    override var secondaryCost: String? = null // Break Point

    var models: MutableList<HHLIModel> = mutableListOf()
    var upgrades: MutableList<HHLIUpgrade> = mutableListOf()

    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var abilities: List<AbilityInterface> = listOf()
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mapOf()
    override var children: List<GenericUnit> = listOf()
    override var allAbilities: List<AbilityInterface> = listOf()
    override var gameSystem: GameSystem = GameSystem.warhammerLegionsImperialis

    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    var isTraitor: Boolean = false
    var isHQ: Boolean = false
    var isCore: Boolean = false
    var isSupport: Boolean = false
    var isAirSupport: Boolean = false
    var isVehicle: Boolean = false
    var isKnight: Boolean = false
    var isInfantry: Boolean = false
    var isTitan: Boolean = false

    override val customName: String?
        get() = selection.customName

    override fun pinnedAbilities(): List<String> {
        return emptyList()
    }

    // Roles come out in this fixed order whatever the category order, and a unit may get several;
    // with no flags set the list is empty.
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()
        if (isHQ) roles.add("HQ")
        if (isCore) roles.add("Core")
        if (isSupport) roles.add("Support")
        if (isAirSupport) roles.add("Air Support")
        if (isKnight) roles.add("Knight")
        if (isTitan) roles.add("Titan")
        if (isVehicle) roles.add("Vehicle")
        if (isTraitor) roles.add("Traitor")
        if (isInfantry) roles.add("Infantry")
        return roles
    }

    override fun group(): String {
        // Group by primary army role: Titan, Infantry, or other
        return when {
            // The first true flag wins, so a unit flagged both Infantry and HQ groups as Infantry.
            // Vehicle and Traitor never choose a group, so a unit with only those flags falls to
            // "Other".
            isTitan -> "Titan"
            isInfantry -> "Infantry"
            isHQ -> "HQ"
            isCore -> "Core"
            isKnight -> "Knight"
            isSupport -> "Support"
            isAirSupport -> "Air Support"
            else -> "Other"
        }
    }

    override fun hasTrait(): Boolean {
        return false
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    override fun hasRelic(): Boolean {
        return false
    }

    // The getter ignores the stored value and returns a new list copied from models on each read,
    // so callers cannot change models through it.
    var allModels: List<HHLIModel> = emptyList()
        get() = models.toList()

    // Model weapons come first, then upgrade weapons, rebuilt from the current lists on every
    // access.
    var allWeapons: List<HHLIWeapon> = emptyList()
        get() = models.flatMap { it.weapons } + upgrades.flatMap { it.weapons }

    var allUpgrades: List<HHLIUpgrade> = emptyList()
        get() = upgrades.toList()

    // Models without a detachment profile are dropped, so the summary methods only see models that
    // have one.
    var allDetachmentProfiles: List<HHLIModelProfile> = emptyList()
        get() = models.mapNotNull { it.detachmentProfile }

    // The order matters: models and upgrades must be filled before the log below reads allWeapons,
    // and costs are read from the raw selection, independent of model parsing.
    init {
        ForcesLog.d("[HHLIUnit] Initializing unit: ${selection.name} (type=${selection.type})")

        // Parse unit-level rules
        parseRules(selection)

        // Check for unit-level profiles (single model with upgrades case)
        selection.profiles?.forEach { profileVO ->
            ForcesLog.d("[HHLIUnit]   Found profile at unit level: ${profileVO.name} (type=${profileVO.typeName})")
            // Each unit-level detachment profile adds another model built from the same selection,
            // so two such profiles give two identical models; any other profile type is ignored.
            when (profileVO.typeName) {
                Keys.WarhammerLegionsImperialis.Profiles.detachmentProfileTypeKey -> {
                    // Single model case - create model directly from unit selection
                    models.add(HHLIModel(selection))
                    ForcesLog.d("[HHLIUnit]     Created model from unit-level profile")
                }
                Keys.WarhammerLegionsImperialis.Profiles.weaponProfileTypeKey -> {
                    // Unit-level weapon profiles are not handled here
                }
                Keys.WarhammerLegionsImperialis.Profiles.specialRulesTypeKey -> {
                    // Already parsed rules above
                }
            }
        }

        // Handle Division Detachment structure - iterate through child selections
        ForcesLog.d("[HHLIUnit]   models.isEmpty()=${models.isEmpty()}, childSelections count=${selection.selections?.size ?: 0}")
        // Child selections are skipped entirely once a unit-level model exists, so such a unit
        // keeps an empty upgrades list even if it has upgrade children.
        if (models.isEmpty()) {
            selection.selections?.forEach { childSelection ->
                ForcesLog.d("[HHLIUnit]     Child selection: ${childSelection.name} (type=${childSelection.type})")
                when (childSelection.type) {
                    Keys.WarhammerLegionsImperialis.Selections.modelKey -> {
                        ForcesLog.d("[HHLIUnit]       Creating model from child selection")
                        models.add(HHLIModel(childSelection))
                        // Each model's rules are appended to the unit's rules with no
                        // de-duplication, so a rule carried by three models appears three times.
                        parseRules(childSelection)
                    }
                    Keys.WarhammerLegionsImperialis.Selections.upgradeKey -> {
                        // Check if this upgrade contains model selections (squad-type units)
                        val hasNestedModels = childSelection.selections?.any { nestedSelection ->
                            nestedSelection.type == Keys.WarhammerLegionsImperialis.Selections.modelKey
                        } ?: false

                        // If any nested child is a model, only the model children are taken, and
                        // the upgrade's other nested children are not kept as upgrades.
                        if (hasNestedModels) {
                            // Extract models from nested selections
                            ForcesLog.d("[HHLIUnit]       Squad-type upgrade detected, extracting nested models")
                            childSelection.selections?.forEach { nestedSelection ->
                                if (nestedSelection.type == Keys.WarhammerLegionsImperialis.Selections.modelKey) {
                                    ForcesLog.d("[HHLIUnit]         Creating model from nested selection: ${nestedSelection.name}")
                                    models.add(HHLIModel(nestedSelection))
                                    parseRules(nestedSelection)
                                }
                            }
                        } else {
                            // Regular weapon/equipment upgrade
                            upgrades.add(HHLIUpgrade(childSelection))
                        }
                    }
                }
            }
        }

        ForcesLog.d("[HHLIUnit]   Final models count: ${models.size}, weapons count: ${allWeapons.size}, rules count: ${rules.size}")

        // Calculate points: base unit cost + sum of all child costs (models + upgrades + weapons)
        val baseCost = selection.costs?.firstOrNull { cost ->
            val trimmedName = cost.name.replace(COST_WHITESPACE_REGEX, "").trim()
            // The name is compared after removing control characters and every separator except
            // the ordinary space, then trimming, so "pts" followed by a no-break space still
            // matches. The value is parsed as a double and truncated, so "12.5" gives 12 and
            // unparsable text gives 0.
            trimmedName == "pts" || trimmedName == "points"
        }?.value?.toDoubleOrNull()?.toInt() ?: 0

        // Only direct children are summed, not grandchildren. A non-numeric number counts as 1.
        // Example: base 50, one child costing 10 with number "3" gives 50 + 30 = 80 points.
        val childCosts = selection.selections?.sumOf { childSelection ->
            val childPoints = childSelection.costs?.firstOrNull { cost ->
                val trimmedName = cost.name.replace(COST_WHITESPACE_REGEX, "").trim()
                trimmedName == "pts" || trimmedName == "points"
            }?.value?.toDoubleOrNull()?.toInt() ?: 0
            // Multiply by quantity if present
            val quantity = childSelection.number.toIntOrNull() ?: 1
            childPoints * quantity
        } ?: 0

        points = baseCost + childCosts
        ForcesLog.d("[HHLIUnit]   Points: unit=$baseCost + children=$childCosts = $points")

        // Every cost entry is scanned, so if several are named Break Point the last one wins; an
        // unparsable value sets 0.0.
        selection.costs?.forEach { cost ->
            val trimmedName = cost.name.replace(COST_WHITESPACE_REGEX, "").trim()
            if (trimmedName == "Break Point") {
                breakPoint = cost.value.toDoubleOrNull() ?: 0.0
            }
        }
        ForcesLog.d("[HHLIUnit]   Break point: $breakPoint")

        primaryCost = points.toString()
        // A zero or negative break point leaves the secondary cost null; 3.0 is shown as "3.0"
        // because it is the Double's own string form.
        secondaryCost = if (breakPoint > 0) breakPoint.toString() else null

        // Parse keywords from categories
        selection.categories?.forEach { categoryVO ->
            // Add all categories as keywords
            keywords.add(categoryVO.name)

            // The first five keys must match the category name exactly. Other names are checked by
            // case-insensitive substring, and only the first matching key in the chain is set. So
            // a name containing both the vehicle and titan keys sets only isVehicle.
            when (categoryVO.name) {
                Keys.WarhammerLegionsImperialis.Categories.hqKey -> isHQ = true
                Keys.WarhammerLegionsImperialis.Categories.coreKey -> isCore = true
                Keys.WarhammerLegionsImperialis.Categories.supportKey -> isSupport = true
                Keys.WarhammerLegionsImperialis.Categories.airSupportKey -> isAirSupport = true
                Keys.WarhammerLegionsImperialis.Categories.traitorKey -> isTraitor = true
                // Check for Vehicle/Knight/Infantry/Titan in the category name to catch all variants
                else -> {
                    if (categoryVO.name.contains(Keys.WarhammerLegionsImperialis.Categories.vehicleKey, ignoreCase = true)) {
                        isVehicle = true
                    } else if (categoryVO.name.contains(Keys.WarhammerLegionsImperialis.Categories.knightKey, ignoreCase = true)) {
                        isKnight = true
                    } else if (categoryVO.name.contains(Keys.WarhammerLegionsImperialis.Categories.infantryKey, ignoreCase = true)) {
                        isInfantry = true
                    } else if (categoryVO.name.contains(Keys.WarhammerLegionsImperialis.Categories.titanKey, ignoreCase = true)) {
                        isTitan = true
                    }
                }
            }
        }
    }

    // This parameter shadows the unit's own selection, so rules come from whichever selection is
    // passed in. They are appended to the shared rules list.
    private fun parseRules(selection: SelectionVO) {
        selection.rules?.forEach { ruleVO ->
            rules.add(GenericRule(ruleVO, GameSystem.warhammerLegionsImperialis))
        }
    }

    // HHLI-specific helper methods

    fun movementSummary(): String {
        // Get all unique movement values, sorted by distance (highest first)
        return allDetachmentProfiles
            .map { it.movement }
            .filter { it.isNotEmpty() }
            .toSet()
            .sortedByDescending { it.replace("\"", "").toIntOrNull() ?: 0 }
            .joinToString("/")
    }

    // As with movement above, duplicates are removed with toSet before sorting. Values that are
    // not numbers sort as 0 and go last. Example: "3", "1", "3" gives "3/1". No profiles gives an
    // empty string.
    fun woundsSummary(): String {
        // Get all unique wounds values, sorted numerically descending
        return allDetachmentProfiles
            .map { it.wounds }
            .filter { it.isNotEmpty() }
            .toSet()
            .sortedByDescending { it.toIntOrNull() ?: 0 }
            .joinToString("/")
    }

    // Sorted ascending after stripping "+", so "4+" and "3+" give "3+/4+"; unparsable values sort
    // as 99 and end up last.
    fun saveSummary(): String {
        // Get all unique save values, sorted numerically
        return allDetachmentProfiles
            .map { it.save }
            .filter { it.isNotEmpty() }
            .toSet()
            .sortedBy { it.replace("+", "").toIntOrNull() ?: 99 }
            .joinToString("/")
    }
}
