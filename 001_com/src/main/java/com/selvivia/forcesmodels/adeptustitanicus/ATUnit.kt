/*
 * Builds an Adeptus Titanicus unit model from one parsed SelectionVO, and all of that work happens
 * in the init block. Engine profiles become ATEngine objects. Each child selection becomes an
 * ATUpgrade tree, which is walked depth-first to gather weapons and abilities with unique names.
 * The categories set at most one of the Titan, Knight or Maniple flags and fill the keywords, and
 * battlefieldRoles and group then read those flags.
 */
package com.selvivia.forcesmodels.adeptustitanicus

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class ATUnit(override var selection: SelectionVO)
    : GenericUnit()
{
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override val customName: String?
        get() = selection.customName
    val customNotes: String?
        get() = selection.customNotes
    override val type = UnitType.Single
    override val count: String? = null
    var points: Int = 0
    override val primaryCost: String
    override val secondaryCost: String? = null
    var upgrades: MutableList<ATUpgrade> = mutableListOf()
    /**
     * The getter ignores the backing field and returns a new copy of _engines on every read, so
     * callers cannot change the unit's own list.
     */
    var engines: List<ATEngine> = listOf()
        get() = _engines.toList()
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    var isTitan: Boolean = false
    var isKnight: Boolean = false
    var isManiple: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    override fun pinnedAbilities(): List<String>
    {
        return listOf()
    }
    /**
     * Flags are checked in the order Knight, Titan, Maniple, so the result holds at most one role;
     * if more than one flag were set, Knight wins.
     */
    override fun battlefieldRoles(): List<String>
    {
        var roles = mutableListOf<String>()
        if (isKnight)
        {
            return listOf("Knight")
        }
        if (isTitan)
        {
            return listOf("Titan")
        }
        if (isManiple)
        {
            return listOf("Maniple")
        }
        return listOf()
    }
    override fun group(): String
    {
        // This joins with the default ", " separator, so with at most one role the result is that
        // role's name, or an empty string when no flag is set.
        return battlefieldRoles().joinToString()
    }
    override fun hasRelic(): Boolean
    {
        return false
    }
    override fun hasTrait(): Boolean
    {
        return false
    }
    override fun hasMountTrait(): Boolean
    {
        return false
    }
    var weapons: List<ATWeapon> = listOf()
        get() = _weapons.toList()
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = listOf()
    override var gameSystem = GameSystem.adeptusTitanicus

    val childSelections: List<SelectionVO>
        get() = selection.selections?.toList() ?: listOf()

    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()
    var allWeapons: MutableList<ATWeapon> = mutableListOf()

    private var primaryCategory: CategoryVO? = null
    /**
     * These backing lists are declared above init so they are already created when init fills
     * them; if moved below init, they would still be unset while init runs.
     */
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _abilities = mutableListOf<AbilityInterface>()
    private val _weapons = mutableListOf<ATWeapon>()
    private val _engines = mutableListOf<ATEngine>()

    init
    {
        populateRules(selection)
        // process profiles
        selection.profiles?.forEach {
            if (it.typeName == Keys.AdeptusTitanicus.Profiles.engineKey) {
                val engine = ATEngine(it)
                _engines.add(engine)
            }
        }
        selection.selections?.forEach {
            val upgrade = ATUpgrade(it)
            this.upgrades.add(upgrade)
            collectWeaponsAndAbilities(upgrade)
        }
        // process categories
        this.selection.categories?.let {
            // Only a category whose primary field is the string "true" counts as primary. Titan is
            // checked against that primary category, Knight against any category, and Maniple
            // against the primary one again.
            this.primaryCategory = it.firstOrNull { it.primary == "true" }
            if (this.primaryCategory?.name == Keys.AdeptusTitanicus.Categories.titanKey) {
                this.isTitan = true
            }
            else {
                val knightCategory = it.firstOrNull { it.name == Keys.AdeptusTitanicus.Categories.knightKey }
                if (knightCategory != null) {
                    this.isKnight = true
                }
                else if (this.primaryCategory?.name == Keys.AdeptusTitanicus.Categories.manipleKey) {
                    this.isManiple = true
                }
            }
            it.forEach {
                this.keywords.add(it.name)
            }
        }
        this.points = calculateCost(this.selection, Keys.AdeptusTitanicus.Costs.pointsKey)
        // primaryCost is a val, so it has to be assigned here in init, after points has been
        // worked out.
        this.primaryCost = this.points.toString()
    }

    private fun appendAbilityIfUnique(ability: AbilityInterface) {
        // The name is compared with the abilities collected so far, so the first ability with a
        // given name is kept and later ones with the same name are dropped.
        val ai = this.allAbilities.firstOrNull { it.name == ability.name }
        if (ai != null) {
            return
        }
        this._allAbilities.add(ability)
    }

    private fun collectWeaponsAndAbilities(upgrade: ATUpgrade) {
        // Abilities are taken only from upgrades that carry a weapon, but child upgrades are
        // always descended into, so a weapon nested at any depth is still found.
        if (upgrade.weapon != null) {
            this._weapons.add(upgrade.weapon!!)
            this.allWeapons.add(upgrade.weapon!!)
            upgrade.abilities.forEach {
                this.appendAbilityIfUnique(it)
            }
        }
        upgrade.childUpgrades.forEach {
            collectWeaponsAndAbilities(it)
        }
    }
}
