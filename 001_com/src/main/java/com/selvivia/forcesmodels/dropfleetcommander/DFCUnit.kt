package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class DFCUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface
{
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override val count: String?
        get() = selection.number?.let { if ((it.toIntOrNull() ?: 1) > 1) it else null }
    override val customName: String? get() = selection.customName
    val customNotes: String? get() = selection.customNotes

    override val type: UnitType = UnitType.Single

    override var primaryCost: String = "?"
    override var secondaryCost: String? = null

    /** Points cost of the unit. */
    var points: Int = 0

    /** All ships found in this unit's selection tree. */
    var ships: List<DFCShip> = emptyList(); get() = _ships.toList()
    // The public ships getter returns a copy of this list, so callers cannot change the collected
    // ships.
    private val _ships = mutableListOf<DFCShip>()

    /** Admiral level – empty if the unit has no admiral profile. */
    var admiralLevel: String = ""

    /** Admiral special – empty if the unit has no admiral profile. */
    var admiralSpecial: String = ""

    /** Admiral abilities parsed from the unit's profiles. */
    var admiralAbilities: List<DFCAbility> = emptyList(); get() = _admiralAbilities.toList()
    private val _admiralAbilities = mutableListOf<DFCAbility>()

    /** Raw feature profiles (for reference). */
    var features: List<ProfileVO> = emptyList(); get() = _features.toList()
    private val _features = mutableListOf<ProfileVO>()

    // Reads always come from _admiralAbilities, so a value assigned here is not what callers get
    // back.
    override var abilities: List<AbilityInterface> = emptyList(); get() = _admiralAbilities.toList()
    override var allAbilities: List<AbilityInterface> = emptyList(); get() = _admiralAbilities.toList()
    override var rules: MutableList<RuleInterface> = arrayListOf()
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    override var keywords: MutableList<String> = arrayListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = emptyList()
    override var gameSystem: GameSystem = GameSystem.dropfleetCommander

    init
    {
        // Collect top‑level categories for later use
        val allCategories = selection.categories?.toMutableList() ?: mutableListOf()

        // If this selection itself holds a ship / space‑station profile, capture it directly.
        shipProfile(selection)?.let { _ships.add(DFCShip(selection = selection, profile = it)) }

        // Selection‑level profiles (admiral / feature / ability)
        selection.profiles?.forEach { parseProfile(it) }

        // Collect rules
        collectRules(selection)

        // Recurse into child selections
        selection.selections?.forEach { collectFrom(it, allCategories) }

        // Flatten categories to keywords
        allCategories.forEach {
            // Keywords keep first-seen order and are de-duplicated by exact name.
            if (!keywords.contains(it.name)) keywords.add(it.name)
        }

        // Points cost
        points = calculateCost(selection, Keys.DropfleetCommander.Costs.pointsKey)
        // primaryCost mirrors points as text, so it reads "0" when no cost is found.
        primaryCost = points.toString()
    }

    // region Parsing

    private fun collectFrom(child: SelectionVO, allCategories: MutableList<CategoryVO>)
    {
        // Rules are gathered at every node visited, before the ship check ends the descent.
        collectRules(child)

        // Categories for this node
        allCategories.addAll(child.categories ?: emptyList())

        // If this node holds a ship / space‑station profile, capture it, collect
        // all rules nested below it and stop descending.
        shipProfile(child)?.let { prof ->
            _ships.add(DFCShip(selection = child, profile = prof))
            // This also calls collectRules on the child again. The id check in collectRules skips
            // the rules already added.
            collectRulesRecursively(child)
            // This is a non-local return from collectFrom out of the inline let. Profiles and
            // child selections below a ship are not parsed, and their categories are not
            // collected. Only their rules are gathered.
            return
        }

        // No ship here – parse profiles and recurse further to catch nested fleet groups.
        child.profiles?.forEach { parseProfile(it) }
        child.selections?.forEach { collectFrom(it, allCategories) }
    }

    private fun parseProfile(profile: ProfileVO)
    {
        // Profile types other than these three are ignored.
        when (profile.typeName)
        {
            Keys.DropfleetCommander.Profiles.admiralKey ->
            {
                profile.characteristics?.forEach { ch ->
                    when (ch.name)
                    {
                        // If a characteristic name repeats, the last value read wins.
                        Keys.DropfleetCommander.Characteristics.levelKey   -> admiralLevel   = ch.value()
                        Keys.DropfleetCommander.Characteristics.specialKey -> admiralSpecial = ch.value()
                        else -> {}
                    }
                }
            }

            Keys.DropfleetCommander.Profiles.admiralAbilityKey ->
            {
                // Missing cost or effect characteristics leave these as empty strings.
                var cost = ""
                var effect = ""
                profile.characteristics?.forEach { ch ->
                    when (ch.name)
                    {
                        Keys.DropfleetCommander.Characteristics.costKey   -> cost   = ch.value()
                        Keys.DropfleetCommander.Characteristics.effectKey -> effect = ch.value()
                        else -> {}
                    }
                }
                // An admiral ability seen at more than one node is stored once per profile id.
                // Later copies are ignored.
                if (_admiralAbilities.none { it.id == profile.id })
                    _admiralAbilities.add(DFCAbility(id = profile.id, name = profile.name, cost = cost, effect = effect))
            }

            Keys.DropfleetCommander.Profiles.featureKey ->
            {
                // Features are not de-duplicated, so a profile reached twice is listed twice.
                _features.add(profile)
            }
        }
    }

    private fun collectRules(node: SelectionVO)
    {
        node.rules?.forEach { rule ->
            if (rules.none { it.id == rule.id })
                rules.add(GenericRule(rule, gameSystem))
        }
    }

    /** Recursively collect rules from a node and all of its descendants. */
    private fun collectRulesRecursively(node: SelectionVO) {
        collectRules(node)
        node.selections?.forEach { collectRulesRecursively(it) }
    }

    // endregion

    // region Category helpers

    fun isAdmiral(): Boolean =
        admiralLevel.isNotBlank() ||
            keywords.any { it.equals(Keys.DropfleetCommander.Categories.admiralsKey, ignoreCase = true) }

    /** Total ships across the whole unit (accounts for ship counts). */
    fun shipCount(): Int = ships.sumOf { it.count }

    /** Battlefield role keywords = all categories except the group key. */
    override fun battlefieldRoles(): List<String> =
        keywords
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != Keys.DropfleetCommander.Categories.groupKey }
            .sorted()

    /**
     * Fleet group classification label.
     * Priority: Admiral > Colossal > Heavy > Medium > Light > Payload > Space Station
     */
    override fun group(): String =
        listOf(
            Keys.DropfleetCommander.Categories.admiralsKey,
            Keys.DropfleetCommander.Categories.colossalGroupsKey,
            Keys.DropfleetCommander.Categories.heavyGroupsKey,
            Keys.DropfleetCommander.Categories.mediumGroupsKey,
            Keys.DropfleetCommander.Categories.lightGroupsKey,
            Keys.DropfleetCommander.Categories.payloadGroupsKey,
            Keys.DropfleetCommander.Categories.spaceStationsKey
        ).firstOrNull { tier -> keywords.any { it.equals(tier, ignoreCase = true) } } ?: ""

    override fun pinnedAbilities(): List<String> = emptyList()

    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    // endregion

    companion object
    {
        /** Returns the first ship/space-station profile found directly on this selection, if any. */
        fun shipProfile(selection: SelectionVO): ProfileVO? =
            selection.profiles?.firstOrNull {
                // Profiles are checked in their stored order, and the first ship or space-station
                // profile found wins.
                it.typeName == Keys.DropfleetCommander.Profiles.shipKey ||
                it.typeName == Keys.DropfleetCommander.Profiles.spaceStationKey
            }
    }

}
