/*
 * Builds a Warcry fighter from a parsed roster selection: the constructor walks the selection's
 * profiles, then its upgrade-type child selections, then the collected categories, filling stats,
 * weapons, damage tables, upgrades, keywords, rules, abilities and battle group before pricing the
 * unit. Rules and abilities come from populateWarcryRules, which runs once for the selection
 * itself and once per upgrade and deduplicates by rule id. Abilities live in private lists that
 * are exposed as copies, and addForceAbilities prepends abilities after construction. The
 * keyword-based methods derive roles and a group label from the collected category names.
 */
package com.selvivia.forcesmodels.warcry

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.RuleVO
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

@StabilityInferred(parameters = 0)
class WCUnit(
    override val selection: SelectionVO
): GenericUnit(), GameSystemIdentifiableInterface {

    /**
     * These three read through to the selection on every access rather than caching a value.
     */
    override val id                                                                                   get() = selection.id
    override val name                                                                                 get() = selection.name
    override val customName                                                                           get() = selection.customName
    override val count:                  String?                                                      = null
    override val type:                   UnitType                                                     = UnitType.Single
    /**
     * Stays 0 until the end of init, which sets it from the points cost.
     */
    var points                                                                     :          Int       = 0
    /**
     * Holds "?" until init replaces it with points as text, e.g. 120 becomes "120".
     */
    override var primaryCost:            String                                                       = "?"
    override val secondaryCost                                                    :     String?        = null
    val customNotes:                 String?                                                       get() = selection.customNotes
    var movement:                    String                                                       = ""
    var wounds:                      String                                                       = ""
    var toughness:                   String                                                       = ""
    var upgrades:                    MutableList<WCUpgrade>                                       = mutableListOf()
    /**
     * Keeps only WCAbility entries, so abilities of other types added through addForceAbilities
     * are left out.
     */
    val wcAbilities:                 List<WCAbility>                                              get() = _abilities.filterIsInstance<WCAbility>()
    /**
     * Each read returns a fresh copy of _abilities, so callers cannot change the unit's list
     * through it.
     */
    override var abilities: List<AbilityInterface>                                                = emptyList()
                                                                                                  get() = _abilities.toList()
                                                                                                  set(value) { field = value }
    var damageTable:   List<WCDamageTable>                                                        = emptyList()
                                                                                                  get() = _damageTable.toList()
                                                                                                  set(value) { field = value }
    override var rules: MutableList<RuleInterface>                                                = mutableListOf()
    override var isChief:   Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    override var keywords:  MutableList<String>                                                   = mutableListOf()
    override val keywordGroups: MutableMap<String, List<String>>                                  = mutableMapOf()
    override var children: List<GenericUnit>                                                      = listOf()
    override var gameSystem: GameSystem                                                           = GameSystem.warcry
    /**
     * Set during init from the first upgrade name, or failing that the first category name, that
     * WCBattleGroup.fromCategoryName maps; afterwards only updateBattleGroup changes it.
     */
    var battleGroup: WCBattleGroup? = null
        private set
    /**
     * Every add to _abilities in this class also goes to _allAbilities, so both lists hold the
     * same entries in the same order.
     */
    override var allAbilities: List<AbilityInterface>                                             = emptyList()
                                                                                                  get() = _allAbilities.toList()
                                                                                                  set(value) { field = value }
    /**
     * Holds the weapon profiles of the selection first, followed by each upgrade's weapons in
     * upgrade order.
     */
    var allWeapons: List<WCWeapon>                                                                = emptyList()
                                                                                                  get() = _allWeapons.toList()
                                                                                                  set(value) { field = value }

    private val _abilities:              MutableList<AbilityInterface>                            = mutableListOf()
    private val _allAbilities:           MutableList<AbilityInterface>                            = mutableListOf()
    private val _damageTable:            MutableList<WCDamageTable>                               = mutableListOf()
    private val _allWeapons:             MutableList<WCWeapon>                                    = mutableListOf()
    /**
     * Must be set by the end of the profile and upgrade scans; otherwise the characteristics read
     * in init throws UninitializedPropertyAccessException.
     */
    private lateinit var selectionUnitProfile: ProfileVO



    init {
        // The selection's own rules are processed before any upgrade's, so its ids are seen first
        // when duplicates are dropped.
        populateWarcryRules( selection)

        // A mutable copy lets upgrade categories be appended; a null category list starts it
        // empty.
        val allCategories = selection.categories.orEmpty().toMutableList()
        // If several model profiles exist, the last one wins; profiles with any other type name
        // are ignored.
        selection.profiles?.forEach { profile ->
            if (profile.typeName == Keys.Warcry.Profiles.modelKey)
                selectionUnitProfile = profile
            else if (profile.typeName == Keys.Warcry.Profiles.weaponKey)
                _allWeapons.add(WCWeapon(profile))
            else if (profile.typeName == Keys.Warcry.Profiles.damagePointsAllocatedKey) {
                val dt = WCDamageTable(profile)
                _damageTable.add(dt)
            }
        }

        // The lambda parameter shadows the selection property, so inside this block selection
        // means the child; children of other types are skipped entirely.
        selection.selections?.forEach { selection ->
            if (selection.type == Keys.Warcry.Selections.upgradeKey) {
                // Only the first upgrade whose name maps fixes the battle group, and categories
                // are consulted only if no upgrade name matched.
                if (battleGroup == null) {
                    ForcesLog.d("[WCUnit] Checking selection '${selection.name}' for Battle Group")
                    battleGroup = WCBattleGroup.fromCategoryName(selection.name)
                    if (battleGroup != null) {
                        ForcesLog.d("[WCUnit] Found Battle Group from selection: $battleGroup")
                    }
                }
                
                val upgrade = WCUpgrade(selection)
                upgrades.add(upgrade)
                _allWeapons.addAll(upgrade.weapons)
                allCategories?.addAll(selection.categories ?: listOf())

                // Upgrade rules merge into the same rules and abilities lists, so an id already
                // present from the selection or an earlier upgrade is skipped.
                populateWarcryRules( selection)

                // Fallback used only when the selection had no model profile: the first model
                // profile of the earliest upgrade that has one is taken.
                if (!::selectionUnitProfile.isInitialized) {
                    for (profile in selection.profiles ?: listOf()) {
                        if (profile.typeName == Keys.Warcry.Profiles.modelKey) {
                            selectionUnitProfile = profile
                            break
                        }
                    }
                }
            }
        }

        // A null characteristics list throws here; characteristics with other names are ignored,
        // and values are kept as strings.
        selectionUnitProfile.characteristics!!.forEach { characteristic ->
            when(characteristic.name) {
                Keys.Warcry.Characteristics.movementKey    ->    movement     = characteristic.value()
                Keys.Warcry.Characteristics.woundsKey      ->    wounds       = characteristic.value()
                Keys.Warcry.Characteristics.toughnessKey   ->    toughness    = characteristic.value()
                else                                               ->         {  }
            }
        }

        if (allCategories != null) {
            // Keywords are not deduplicated, so a category listed on both the selection and an
            // upgrade is added twice.
            for (category in allCategories) {
                keywords.add(category.name)
                if (battleGroup == null) {
                    ForcesLog.d("[WCUnit] Checking category '${category.name}' for Battle Group")
                    battleGroup = WCBattleGroup.fromCategoryName(category.name)
                    if (battleGroup != null) {
                        ForcesLog.d("[WCUnit] Found Battle Group from category: $battleGroup")
                    }
                }
            }
        }
        // primaryCost mirrors the points total as text.
        points = this.calculateCost( selection, Keys.Warcry.Costs.pointsKey)
        primaryCost = points.toString()
    }

    /**
     * The setter is private, so this is the only way to replace or clear (null) the battle group
     * after construction.
     */
    fun updateBattleGroup(newBattleGroup: WCBattleGroup?) {
        battleGroup = newBattleGroup
    }

    override fun pinnedAbilities(): List<String> { return emptyList() }

    /**
     * Trims each keyword, drops any containing the listed substrings, and sorts the rest, e.g. ["
     * Chaos ", "Fighters", "Heroic"] gives ["Chaos"].
     */
    override fun battlefieldRoles(): List<String> {
        val trimmedStrings = keywords.map {
            return@map it.trim()
        }

        return trimmedStrings
            .filterNot { it.contains("(1 to 3)") || it.contains("Hero") || it.contains("Fighters") || it.contains("Monsters") }
            .sorted()
    }

    /**
     * Exact, untrimmed membership checks in a fixed order; the first match wins and no match gives
     * an empty string.
     */
    override fun group(): String {
        var str = ""
        if (keywords.contains(" Hero") ) {
            str = "Hero"
        } else if (keywords.contains("Fighters") ) {
            str = "Fighter"
        } else if (keywords.contains("Monsters") ) {
            str = "Monster"
        } else if (keywords.contains("Thralls") ) {
            str = "Thrall"
        }
        return str
    }

    override fun hasTrait(): Boolean { return false }
    override fun hasRelic(): Boolean { return false }
    override fun hasMountTrait(): Boolean { return false }

    /**
     * Inserts at index 0 of both lists, keeping the given order ahead of existing abilities; ids
     * are not checked for duplicates here.
     */
    fun addForceAbilities(abilities: List<AbilityInterface>) {
        _abilities.addAll(0, abilities)
        _allAbilities.addAll(0, abilities)
    }

    /**
     * Two passes: the first sorts the selection's rules into abilities or plain rules, and the
     * second sweeps the whole rules list, dropping headers and moving ability-named entries into
     * the ability lists.
     */
    private fun populateWarcryRules(selection: SelectionVO) {
        // Extract Warcry abilities from rules (tactics)
        var selRules = selection.rules
        // With null rules the first pass is skipped, but the second pass over the existing rules
        // list still runs.
        if (selRules != null) {
            for (rule in selRules) {
                // Skip section headers
                if ((rule.name.startsWith("[-") && rule.name.endsWith("-]")) ||
                    (rule.name.startsWith("----") && rule.name.endsWith("----"))) {
                    // Header names such as "[-Abilities-]" or "----Notes----" are neither rules
                    // nor abilities.
                    continue
                }

                // Check if this is an ability (Double, Triple, Quad, Reaction or a dice symbol)
                if (rule.name.contains("[Double]", ignoreCase = true) ||
                    rule.name.contains("[Triple]", ignoreCase = true) ||
                    rule.name.contains("[Quad]", ignoreCase = true) ||
                    rule.name.contains("[Reaction]", ignoreCase = true) ||
                    rule.name.contains("\u2680") || rule.name.contains("\u2681") ||
                    rule.name.contains("\u2682") || rule.name.contains("\u2683") ||
                    rule.name.contains("\u2684") || rule.name.contains("\u2685")) {
                    // Check if we already have this ability (by ID)
                    if (!_abilities.any { it.id == rule.id }) {
                        // An ability is created only for an id not already in _abilities, so the
                        // first occurrence of an id is the one kept.
                        val wcAbility = WCAbility(rule, gameSystem)
                        _abilities.add(wcAbility)
                        _allAbilities.add(wcAbility)
                    }
                } else {
                    // Regular rule - check if we already have this rule (by ID)
                    if (!rules.any { it.id == rule.id })
                        // Plain rules are also deduplicated by id against the accumulated rules
                        // list.
                        rules.add( GenericRule(rule, gameSystem))
                }
            }
        }

        // Also check existing rules in the rules list that might be abilities
        val rulesToConvert = mutableListOf<RuleInterface>()
        // Matches are collected first and removed after the loop, because removing from rules
        // inside its own forEach would throw ConcurrentModificationException.
        val rulesToRemove = mutableListOf<RuleInterface>()

        rules.forEach { rule ->
            // Skip section headers - remove them from the rules list
            if ((rule.name.startsWith("[-") && rule.name.endsWith("-]")) ||
                (rule.name.startsWith("----") && rule.name.endsWith("----"))) {
                rulesToRemove.add(rule)
                return@forEach
            }

            val isAbility = rule.name.contains("[Double]", ignoreCase = true) ||
                rule.name.contains("[Triple]", ignoreCase = true) ||
                rule.name.contains("[Quad]", ignoreCase = true) ||
                rule.name.contains("[Reaction]", ignoreCase = true) ||
                rule.name.contains("\u2680") || rule.name.contains("\u2681") ||
                rule.name.contains("\u2682") || rule.name.contains("\u2683") ||
                rule.name.contains("\u2684") || rule.name.contains("\u2685")

            // A rule counts as an ability when its name has a bracketed action tag or any of the
            // six dice-face characters, e.g. "Charge [Double]".
            if (isAbility) {
                rulesToConvert.add(rule)
            }
        }

        // Remove section headers from rules list
        rulesToRemove.forEach { rule ->
            rules.remove(rule)
        }

        // Convert ability rules to WCAbility
        rulesToConvert.forEach { rule ->
            rules.remove(rule)
            // Only add if not already in abilities (by ID)
            if (!_abilities.any { it.id == rule.id }) {
                val vo = RuleVO()
                // Only GenericRule exposes the underlying RuleVO that WCAbility needs, so any
                // other ability-named rule is removed from rules without being added as an
                // ability.
                if (rule is GenericRule) {
                    val wcAbility = WCAbility(rule.rule, gameSystem)
                    _abilities.add(wcAbility)
                    _allAbilities.add(wcAbility)
                }
            }
        }
    }
}
