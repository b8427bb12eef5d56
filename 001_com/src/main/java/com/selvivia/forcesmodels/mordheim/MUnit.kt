/*
 * Builds one Mordheim unit from a parsed roster selection, doing all of its work during
 * construction. The init block gathers rules, stat values, weapons, armour and spells from the
 * primary selection, from its model and upgrade children, and from upgrades nested one level
 * inside upgrades. Categories from those same selections become keywords without duplicates, and
 * the costs are totalled recursively over the whole selection tree. The keywords then drive
 * battlefieldRoles and group. The ability lists are read as copies of private lists, which only
 * addForceAbilities fills.
 */
package com.selvivia.forcesmodels.mordheim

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

class MUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val type = UnitType.Single
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override var gameSystem: GameSystem = GameSystem.mordheim
    override val count: String?
        get() = when (selection.type) {
            // A count is reported only when the selection's type matches the unit key; model,
            // upgrade or any other type yields null.
            Keys.Mordheim.Selections.unitKey -> selection.number
            else -> null
        }
    override val customName: String? get() = selection.customName
    val customNotes: String? get() = selection.customNotes

    // Costs
    var goldCrowns: Int = 0
    var warbandRating: Int = 0
    /**
     * The init block always overwrites this with the gold crown total, so "?" is only the value
     * before construction finishes.
     */
    override var primaryCost: String = "?"
    /**
     * This stays null unless the summed warband rating is above zero.
     */
    override var secondaryCost: String? = null

    // Profile stat fields
    var movement: String = ""
    var weaponSkill: String = ""
    var ballisticSkill: String = ""
    var strength: String = ""
    var toughness: String = ""
    var wounds: String = ""
    var initiative: String = ""
    var attacks: String = ""
    var leadership: String = ""

    /**
     * The getter ignores the backing field and returns a fresh copy of _abilities, so changes to
     * the returned list never reach the internal one.
     */
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _allAbilities.toList()
    var allWeapons: List<MWeapon> = emptyList()
        get() = _allWeapons.toList()
    var allArmor: List<MArmor> = emptyList()
        get() = _allArmor.toList()
    var allSpells: List<MSpell> = emptyList()
        get() = _allSpells.toList()

    /**
     * populateUnitRules fills this and skips any rule whose id is already present.
     */
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false

    override var keywords: MutableList<String> = mutableListOf()
    /**
     * Nothing in this class adds entries, so the map stays empty.
     */
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = emptyList()

    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allWeapons: MutableList<MWeapon> = mutableListOf()
    private val _allArmor: MutableList<MArmor> = mutableListOf()
    private val _allSpells: MutableList<MSpell> = mutableListOf()

    init {
        // Populate rules from the primary selection
        populateUnitRules(selection)

        // When the primary selection has no category list, this starts empty and child
        // categories are still collected.
        val allCategories = selection.categories.orEmpty().toMutableList()

        // Profiles on the primary selection (characteristics, weapons, armour, spells)
        selection.profiles?.forEach { profile ->
            when (profile.typeName) {
                Keys.Mordheim.Profiles.modelKey -> parseModelProfile(profile)
                // The boolean passed to MWeapon is true for ranged profiles and false for
                // hand-to-hand ones.
                Keys.Mordheim.Profiles.rangedWeaponKey -> _allWeapons.add(MWeapon(profile, true))
                in Keys.Mordheim.Profiles.hthWeaponKeys -> _allWeapons.add(MWeapon(profile, false))
                in Keys.Mordheim.Profiles.armorKeys -> _allArmor.add(MArmor(profile))
                Keys.Mordheim.Profiles.magicKey -> _allSpells.add(MSpell(profile))
            }
        }

        // Walk the selections of the primary selection
        selection.selections?.forEach { childSelection ->
            when (childSelection.type) {
                // Model children contribute every profile kind, including the characteristic
                // profile, so their stats override the primary selection's.
                Keys.Mordheim.Selections.modelKey -> {
                    populateUnitRules(childSelection)
                    allCategories?.addAll(childSelection.categories ?: emptyList())
                    childSelection.profiles?.forEach { profile ->
                        when (profile.typeName) {
                            Keys.Mordheim.Profiles.modelKey -> parseModelProfile(profile)
                            Keys.Mordheim.Profiles.rangedWeaponKey -> _allWeapons.add(MWeapon(profile, true))
                            in Keys.Mordheim.Profiles.hthWeaponKeys -> _allWeapons.add(MWeapon(profile, false))
                            in Keys.Mordheim.Profiles.armorKeys -> _allArmor.add(MArmor(profile))
                            Keys.Mordheim.Profiles.magicKey -> _allSpells.add(MSpell(profile))
                        }
                    }
                }
                // Upgrade children skip model profiles, so an upgrade can add gear, spells, rules
                // and keywords but never changes the stat line.
                Keys.Mordheim.Selections.upgradeKey -> {
                    allCategories?.addAll(childSelection.categories ?: emptyList())
                    populateUnitRules(childSelection)
                    childSelection.profiles?.forEach { profile ->
                        when (profile.typeName) {
                            Keys.Mordheim.Profiles.rangedWeaponKey -> _allWeapons.add(MWeapon(profile, true))
                            in Keys.Mordheim.Profiles.hthWeaponKeys -> _allWeapons.add(MWeapon(profile, false))
                            in Keys.Mordheim.Profiles.armorKeys -> _allArmor.add(MArmor(profile))
                            Keys.Mordheim.Profiles.magicKey -> _allSpells.add(MSpell(profile))
                        }
                    }
                    // Only upgrade-typed selections one level down are read here. Deeper
                    // selections, and the children of model selections, add no rules, profiles or
                    // categories, though sumCost still counts their costs.
                    childSelection.selections?.forEach { innerUpgrade ->
                        if (innerUpgrade.type == Keys.Mordheim.Selections.upgradeKey) {
                            populateUnitRules(innerUpgrade)
                            allCategories?.addAll(innerUpgrade.categories ?: emptyList())
                            innerUpgrade.profiles?.forEach { profile ->
                                when (profile.typeName) {
                                    Keys.Mordheim.Profiles.rangedWeaponKey -> _allWeapons.add(MWeapon(profile, true))
                                    in Keys.Mordheim.Profiles.hthWeaponKeys -> _allWeapons.add(MWeapon(profile, false))
                                    in Keys.Mordheim.Profiles.armorKeys -> _allArmor.add(MArmor(profile))
                                    Keys.Mordheim.Profiles.magicKey -> _allSpells.add(MSpell(profile))
                                }
                            }
                        }
                    }
                }
            }
        }

        // Add categories as keywords
        allCategories?.forEach { category ->
            if (!keywords.contains(category.name)) {
                // The duplicate check is exact and case-sensitive and keeps the first-seen order.
                // "Heroes" appearing twice is added once, but "Heroes" and "heroes" are both kept.
                keywords.add(category.name)
            }
        }

        // Costs, summed over this selection and all its descendants
        goldCrowns = sumCost(selection, Keys.Mordheim.Costs.goldCrownsTypeId, Keys.Mordheim.Costs.goldCrownsKey)
        // For example, a warrior costing 35 with a child costing 10 and a grandchild costing 5
        // gives 50.
        warbandRating = sumCost(selection, Keys.Mordheim.Costs.warbandRatingTypeId, Keys.Mordheim.Costs.warbandRatingKey)
        primaryCost = goldCrowns.toString()
        // A rating of zero or below leaves secondaryCost null.
        if (warbandRating > 0) secondaryCost = warbandRating.toString()
    }

    override fun pinnedAbilities(): List<String> = emptyList()

    override fun battlefieldRoles(): List<String> {
        // Entries are trimmed and blanks are dropped, then sorted in case-sensitive string order,
        // so "Zealot" comes before "animal". Duplicates that only become equal after trimming are
        // both kept.
        return keywords.map { it.trim() }.filter { it.isNotEmpty() }.sorted()
    }

    override fun group(): String {
        // The first matching branch wins, so a unit with both "Stash" and "Heroes" is grouped as
        // "Heroes". Matching ignores case but not surrounding spaces, so " Heroes" falls through
        // to "".
        return when {
            keywords.any { it.equals("Heroes", ignoreCase = true) } -> "Heroes"
            keywords.any { it.equals("Henchmen", ignoreCase = true) } -> "Henchmen"
            keywords.any { it.equals("Hired Swords", ignoreCase = true) } -> "Hired Swords"
            keywords.any { it.equals("Dramatis Personae", ignoreCase = true) } -> "Dramatis Personae"
            keywords.any { it.equals("Stash", ignoreCase = true) } -> "Stash"
            else -> ""
        }
    }

    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    // MARK: - Cost aggregation

    /** Cost of this selection plus every descendant selection. */
    private fun sumCost(sel: SelectionVO, typeId: String, name: String): Int {
        // A cost matched by typeId takes precedence, and a match by name is only the fallback.
        // Only the first matching cost entry on a selection is used.
        val own = sel.costs?.firstOrNull { it.typeId == typeId }
            ?: sel.costs?.firstOrNull { it.name == name }
        // The value is parsed as a double and truncated, so "12.7" gives 12 and a missing or
        // unparseable value gives 0.
        val value = own?.value?.toDoubleOrNull()?.toInt() ?: 0
        // The recursion covers every depth of nested selections, unlike the init walk, which stops
        // at upgrades inside upgrades.
        val childSum = sel.selections?.sumOf { sumCost(it, typeId, name) } ?: 0
        return value + childSum
    }

    // MARK: - Parsing

    private fun parseModelProfile(profile: ProfileVO) {
        // Characteristics with unrecognised names are ignored, and any stat missing from the
        // profile keeps its previous value.
        profile.characteristics?.forEach { characteristic ->
            when (characteristic.name) {
                Keys.Mordheim.Characteristics.movementKey -> movement = characteristic.value()
                Keys.Mordheim.Characteristics.weaponSkillKey -> weaponSkill = characteristic.value()
                Keys.Mordheim.Characteristics.ballisticSkillKey -> ballisticSkill = characteristic.value()
                Keys.Mordheim.Characteristics.strengthKey -> strength = characteristic.value()
                Keys.Mordheim.Characteristics.toughnessKey -> toughness = characteristic.value()
                Keys.Mordheim.Characteristics.woundsKey -> wounds = characteristic.value()
                Keys.Mordheim.Characteristics.initiativeKey -> initiative = characteristic.value()
                Keys.Mordheim.Characteristics.attacksKey -> attacks = characteristic.value()
                Keys.Mordheim.Characteristics.leadershipKey -> leadership = characteristic.value()
            }
        }
    }

    // MARK: - Rule population

    private fun populateUnitRules(selection: SelectionVO) {
        selection.rules?.forEach { rule ->
            if (rules.none { it.id == rule.id }) {
                rules.add(GenericRule(rule, gameSystem))
            }
        }
    }

    fun addForceAbilities(abilities: List<AbilityInterface>) {
        // New abilities go in front of the existing ones. With [A] present, adding [F1, F2] gives
        // [F1, F2, A], and then adding [G] gives [G, F1, F2, A].
        _abilities.addAll(0, abilities)
        _allAbilities.addAll(0, abilities)
    }
}
