/*
 * Builds a Trench Crusade unit from one parsed selection, all at construction time. The init block
 * collects rules from the selection and from each upgrade child, sorts their profiles into stat
 * lines, weapons, battlekit and abilities, and merges categories into keywords. It then fills the
 * two cost fields. The ability, weapon and battlekit lists are filled through private lists and
 * read back as copies. The role and group answers are derived from the finished keyword list.
 */
package com.selvivia.forcesmodels.trenchcrusade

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

class TCUnit(override val selection: SelectionVO): GenericUnit(), GameSystemIdentifiableInterface {

    override fun pinnedAbilities(): List<String> {
        return emptyList()
    }

    override fun battlefieldRoles(): List<String> {
        // Trims names, drops blank ones and sorts case-sensitively, so [" Troop", "", "Elite"]
        // becomes ["Elite", "Troop"].
        return keywords.map { it.trim() }.filter { it.isNotEmpty() }.sorted()
    }

    override fun group(): String {
        // Checks run in this order and each keyword must match in full, ignoring case, so a unit
        // with both "Elite" and "LEADER" gets "Leader", and one with none of these gets "".
        return when {
            keywords.any { it.equals("Leader", true) } -> "Leader"
            keywords.any { it.equals("Elite", true) } -> "Elite"
            keywords.any { it.equals("Skirmisher", true) } -> "Skirmisher"
            keywords.any { it.equals("Troop", true) } -> "Troop"
            else -> ""
        }
    }

    override val count: String? = null
    /**
     * Read from the selection on every access rather than copied.
     */
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override val customName: String? get() = selection.customName
    override val type: UnitType = UnitType.Single

    val customNotes: String? get() = selection.customNotes
    /**
     * "?" only lasts until the init block overwrites it with the ducat total.
     */
    override var primaryCost = "?"
    var ducats: Int = 0; get() = field
    var gloryPoints: Int = 0; get() = field
    override var secondaryCost: String? = null; get() = field
    var movement: String = ""
    var ranged: String = ""
    var melee: String = ""
    var armour: String = ""
    var base: String = ""
    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    // Getters always return a snapshot of the internal lists; the setters only store the assigned value.
    override var abilities: List<AbilityInterface> = emptyList()
        get() = mutableAbilities.toList()
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = mutableAllAbilities.toList()

    var allWeapons: List<TCWeapon> = emptyList()
        get() = mutableAllWeapons.toList()
    var allBattlekit: List<TCBattlekit> = emptyList()
        get() = mutableAllBattlekit.toList()

    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = listOf()
    override var gameSystem: GameSystem = GameSystem.trenchCrusade

    /**
     * These lists, rules, keywords and gameSystem are declared above the init block because
     * initializers run in source order; if they were declared after it, the init block would use
     * them before they are assigned.
     */
    private val mutableAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val mutableAllAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val mutableAllWeapons: MutableList<TCWeapon> = mutableListOf()
    private val mutableAllBattlekit: MutableList<TCBattlekit> = mutableListOf()

    init {
        populateUnitRules(selection)

        // A copy, so the selection's own list is untouched. A selection with no categories starts
        // it empty, so upgrade categories still become keywords.
        val allCategories = selection.categories.orEmpty().toMutableList()

        // Profiles of any other type are ignored; if there are several unit profiles, the last
        // one's characteristics win.
        selection.profiles?.forEach { profile ->
            val profileType = profile.typeName
            when {
                profileType == Keys.TrenchCrusade.Profiles.unitKey -> {
                    parseUnitProfile(profile)
                }
                profileType == Keys.TrenchCrusade.Profiles.weaponKey -> {
                    mutableAllWeapons.add(TCWeapon(profile))
                }
                profileType == Keys.TrenchCrusade.Profiles.battlekitKey -> {
                    mutableAllBattlekit.add(TCBattlekit(profile))
                }
                profileType == Keys.TrenchCrusade.Profiles.abilityKey -> {
                    // The same instance goes into both lists, so the two hold identical objects.
                    val ability = TCAbility(profile, gameSystem)
                    mutableAbilities.add(ability)
                    mutableAllAbilities.add(ability)
                }
            }
        }

        // Only direct children of the upgrade type are read; other children and deeper levels are
        // skipped. Unit-type profiles on upgrades are not parsed.
        selection.selections?.forEach { child ->
            if (child.type == Keys.TrenchCrusade.Selections.upgradeKey) {
                allCategories?.addAll(child.categories ?: emptyList())
                populateUnitRules(child)

                child.profiles?.forEach { profile ->
                    when (profile.typeName) {
                        Keys.TrenchCrusade.Profiles.weaponKey -> mutableAllWeapons.add(TCWeapon(profile))
                        Keys.TrenchCrusade.Profiles.battlekitKey -> mutableAllBattlekit.add(TCBattlekit(profile))
                        Keys.TrenchCrusade.Profiles.abilityKey -> {
                            val ability = TCAbility(profile, gameSystem)
                            mutableAbilities.add(ability)
                            mutableAllAbilities.add(ability)
                        }
                    }
                }
            }
        }

        // Keeps the first-seen order and skips exact duplicates, so categories [A, B] plus upgrade
        // categories [B, C] give keywords [A, B, C].
        allCategories?.forEach { cat ->
            if (!keywords.contains(cat.name)) {
                keywords.add(cat.name)
            }
        }

        ducats = calculateCost(selection, Keys.TrenchCrusade.Costs.ducatsKey)
        gloryPoints = calculateCost(selection, Keys.TrenchCrusade.Costs.gloryPointsKey)
        primaryCost = ducats.toString()
        // Zero glory points gives no secondary cost; ducats 45 and glory 0 give "45" and null.
        secondaryCost = if (gloryPoints > 0) gloryPoints.toString() else null
    }

    private fun parseUnitProfile(profile: ProfileVO) {
        profile.characteristics?.forEach { char ->
            when (char.name) {
                // Characteristics that are absent keep their "" default.
                Keys.TrenchCrusade.Characteristics.movementKey -> movement = char.value()
                Keys.TrenchCrusade.Characteristics.rangedKey -> ranged = char.value()
                Keys.TrenchCrusade.Characteristics.meleeKey -> melee = char.value()
                Keys.TrenchCrusade.Characteristics.armourKey -> armour = char.value()
                Keys.TrenchCrusade.Characteristics.baseKey -> base = char.value()
            }
        }
    }

    /**
     * Runs once for the unit's selection and once per upgrade child. The first rule seen for an id
     * is kept and later ones with that id are skipped.
     */
    private fun populateUnitRules(selection: SelectionVO) {
        selection.rules?.forEach { rule ->
            if (!rules.any { it.id == rule.id }) {
                rules.add(GenericRule(rule, gameSystem))
            }
        }
    }

    /**
     * Inserts at the front in the given order, so [X] plus [F1, F2] becomes [F1, F2, X]. No
     * duplicate check is made, so each call adds the abilities again.
     */
    fun addForceAbilities(abilities: List<AbilityInterface>) {
        mutableAbilities.addAll(0, abilities)
        mutableAllAbilities.addAll(0, abilities)
    }
}
