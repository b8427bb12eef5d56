/*
 * Builds a unit model from one parsed roster selection, doing all parsing in its constructor. The
 * init block gathers rules and profiles from the selection and from its direct upgrade-typed child
 * selections. It routes each profile by type name into stat fields, the weapon list or the ability
 * lists, then merges category names into keywords. Finally it sums mineral and gas costs over the
 * whole selection tree. The ability and weapon getters copy the private lists, and the group and
 * role queries read keywords only after init has filled them.
 */
package com.selvivia.forcesmodels.starcraft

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

class SCUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override val count: String? = null
    val customNotes: String? get() = selection.customNotes
    override val customName: String? get() = selection.customName
    override val type = UnitType.Single

    var minerals = 0
    var gas = 0
    override var primaryCost = "?"
    override var secondaryCost: String? = null

    var shield: String = ""
    var speed: String = ""
    var evade: String = ""
    var armour: String = ""
    var hp: String = ""
    var size: String = ""
    var supply: String = ""
    var squadSupply: String? = null

    private val _abilities = mutableListOf<AbilityInterface>()
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _allWeapons = mutableListOf<SCWeapon>()

    // Getters always return a snapshot of the parsed lists; assigned values are kept but not read back.
    override var abilities: List<AbilityInterface> = listOf()
        get() { return _abilities.map { it }.toList() }
    override var allAbilities: List<AbilityInterface> = listOf()
        get() { return _allAbilities.map { it }.toList() }
    var allWeapons: List<SCWeapon> = listOf()
        get() { return _allWeapons.map { it }.toList() }

    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    /**
     * Init casts this to MutableList to append category names, so the initial value must be a
     * mutable list.
     */
    override var keywords: List<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf<String, List<String>>()
    override var children: List<GenericUnit> = listOf()
    override fun pinnedAbilities(): List<String> = emptyList()
    /**
     * Keywords are trimmed, blanks and Flying are dropped, and the rest are sorted; for example
     * ["Core ", "Flying", ""] gives ["Core"].
     */
    override fun battlefieldRoles(): List<String> =
        keywords.map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("Flying", ignoreCase = true) }
            .sorted()
    /**
     * The first match in this fixed order wins, ignoring case, so a unit with both Core and Hero
     * returns "Hero"; with no match it returns an empty string.
     */
    override fun group(): String {
        return when {
            keywords.any { it.equals("Hero", ignoreCase = true) }   -> "Hero"
            keywords.any { it.equals("Elite", ignoreCase = true) }  -> "Elite"
            keywords.any { it.equals("Support", ignoreCase = true) }-> "Support"
            keywords.any { it.equals("Core", ignoreCase = true) }   -> "Core"
            keywords.any { it.equals("Tactical", ignoreCase = true) } -> "Tactical"
            else                                                     -> ""
        }
    }
    fun isFlyer(): Boolean = keywords.any { it.equals("Flying", ignoreCase = true) }
    override fun hasTrait() = false
    override fun hasRelic() = false
    override fun hasMountTrait() = false
    override var gameSystem = GameSystem.starcraft

    init {
        populateUnitRules(selection)
        // The categories are copied so that upgrade categories can be appended without changing
        // the selection's own list.
        val allCats = selection.categories.orEmpty().toMutableList()
        selection.profiles?.forEach { sweepProfile(it) }
        // Only direct children of the upgrade type add rules, profiles and categories; deeper
        // nesting is not walked here, though sumCost walks every depth.
        selection.selections?.filter { it.type == Keys.Starcraft.Selections.upgradeKey }?.forEach { upg ->
            allCats?.addAll(upg.categories ?: listOf())
            populateUnitRules(upg)
            upg.profiles?.forEach { sweepProfile(it) }
        }
        // Names already present are skipped by an exact, case-sensitive comparison.
        allCats?.forEach { cat ->
            if (!keywords.contains(cat.name)) (keywords as MutableList<String>).add(cat.name)
        }
        minerals = sumCost(selection, Keys.Starcraft.Costs.mineralsTypeId, Keys.Starcraft.Costs.mineralsKey)
        gas = sumCost(selection, Keys.Starcraft.Costs.gasTypeId, Keys.Starcraft.Costs.gasKey)
        primaryCost = minerals.toString()
        // When gas is zero, secondaryCost stays null.
        secondaryCost = if (gas > 0) gas.toString() else null
    }

    private fun sweepProfile(profile: ProfileVO) {
        // Type names that match no branch are ignored. Weapons go only to allWeapons, while rule
        // profiles go to both ability lists.
        when (profile.typeName) {
            Keys.Starcraft.Profiles.unitKey -> parseUnitProfile(profile)
            Keys.Starcraft.Profiles.assaultWeaponKey,
            Keys.Starcraft.Profiles.combatWeaponKey -> SCWeapon(profile).also { _allWeapons.add(it) }
            Keys.Starcraft.Profiles.rulesMovementKey,
            Keys.Starcraft.Profiles.rulesAnyKey,
            Keys.Starcraft.Profiles.rulesAssaultKey,
            Keys.Starcraft.Profiles.rulesCombatKey
                -> SCAbility(profile, gameSystem).also {
                _abilities.add(it); _allAbilities.add(it)
            }
            Keys.Starcraft.Profiles.squadKey -> parseSquadProfile(profile)
        }
    }

    private fun parseUnitProfile(profile: ProfileVO) {
        // Unknown characteristic names are ignored, and a later unit profile with the same
        // characteristic overwrites the earlier value.
        profile.characteristics?.forEach {
            when (it.name) {
                Keys.Starcraft.Characteristics.shieldKey -> shield = it.value()
                Keys.Starcraft.Characteristics.speedKey  -> speed  = it.value()
                Keys.Starcraft.Characteristics.evadeKey  -> evade  = it.value()
                Keys.Starcraft.Characteristics.armourKey -> armour = it.value()
                Keys.Starcraft.Characteristics.hpKey     -> hp     = it.value()
                Keys.Starcraft.Characteristics.sizeKey   -> size   = it.value()
                Keys.Starcraft.Characteristics.supplyKey -> supply = it.value()
            }
        }
    }

    private fun parseSquadProfile(profile: ProfileVO) {
        // This stays null when the profile has no supply characteristic; a later squad profile
        // replaces the value.
        squadSupply = profile.characteristics?.firstOrNull {
            it.name == Keys.Starcraft.Characteristics.supplyKey
        }?.value()
    }

    private fun populateUnitRules(selection: SelectionVO) {
        // Rules are deduplicated by id across the selection and its upgrades, so the first
        // occurrence wins.
        selection.rules?.forEach { rule ->
            if (rules.none { it.id == rule.id })
                (rules as MutableList).add(GenericRule(rule, gameSystem))
        }
    }

    // Cost is looked up by type id, then by name; nested selections are added recursively.
    private fun sumCost(sel: SelectionVO, typeId: String, name: String): Int {
        // A type id match takes precedence over a name match. The value is parsed as a double and
        // truncated, so "12.5" becomes 12; a missing or unparsable value counts as 0.
        val own = (sel.costs?.firstOrNull { it.typeId == typeId }
            ?: sel.costs?.firstOrNull { it.name == name })?.value?.toDoubleOrNull()?.toInt()
            ?: 0
        // Recursion covers every nesting depth; for example, own 50 plus children worth 25 and 0
        // gives 75.
        val children = sel.selections?.sumOf { sumCost(it, typeId, name) } ?: 0
        return own + children
    }
}
