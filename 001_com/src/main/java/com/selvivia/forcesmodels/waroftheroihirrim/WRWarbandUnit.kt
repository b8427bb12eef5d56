/*
 * Builds one War of the Rohirrim model unit from a parsed selection, and all the work happens in
 * the init block. It finds the model selection and the stat profile, then copies each
 * characteristic into a string field and splits out heroic actions. Each child selection is
 * wrapped as an upgrade, and weapons and wargear are gathered from both the upgrades and the
 * selection's own profiles. Finally it maps category names to hero flags and keywords and sets the
 * points. The public list properties read from private backing lists, and this class writes to
 * those lists only during construction.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class WRWarbandUnit(override var selection: SelectionVO) : WRGenericUnit(), GameSystemIdentifiableInterface {
    override val type: UnitType = UnitType.Single
    override val id get() = selection.id
    override val name get() = selection.name
    val customNotes get() = selection.customNotes
    override val customName get() = selection.customName
    /**
     * An empty list is returned when the selection has no children, so callers need no null check.
     */
    val childSelections: List<SelectionVO> get() = selection.selections?.toList() ?: listOf()

    /**
     * The "?" default is replaced in init by the model selection's number, so count ends up null
     * when no model selection is found.
     */
    override var count: String? = "?"
    var points: Int = 0
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null

    override var movement: String = ""
    override var shoot: String = ""
    override var fight: String = ""
    override var defence: String = ""
    override var strength: String = ""
    override var attacks: String = ""
    override var wounds: String = ""
    override var courage: String = ""
    override var might: String = ""
    override var will: String = ""
    override var fate: String = ""

    /**
     * The getter ignores the stored field and returns a fresh copy of _abilities, so callers
     * cannot change the backing list through it.
     */
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    override fun pinnedAbilities(): List<String> = listOf()

    override var allShootingWeapons: List<WRShootingWeapon> = listOf()
        get() = _allShootingWeapons.toList()
    override var wargear: List<WRWargear> = listOf()
        get() = _wargear.toList()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false

    override var isEndlessSpell: Boolean = false

    override var isIncarnate: Boolean = false

    /**
     * Roles come out in this fixed order, whatever the order of the categories. For example,
     * categories "Minor Hero" then "Hero of Valour" give ["Hero of Valour", "Minor Hero"].
     */
    override fun battlefieldRoles(): List<String> {
        val output = mutableListOf<String>()
        if (isHeroOfLegend)
            output.add("Hero of Legend")
        if (isHeroOfValour)
            output.add("Hero of Valour")
        if (isHeroOfFortitude)
            output.add("Hero of Fortitude")
        if (isMinorHero)
            output.add("Minor Hero")
        if (isIndependentHero)
            output.add("Independent Hero")
        return output
    }
    /**
     * These flags are set in init from category names, which are matched in lowercase.
     */
    var isHeroOfLegend = false
    var isHeroOfValour = false
    var isHeroOfFortitude = false
    var isMinorHero = false
    var isIndependentHero = false

    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()

    override var children: List<GenericUnit> = listOf()
        get() = _children.toList()

    override var gameSystem: GameSystem = GameSystem.middleEarthWarOfTheRohirrim

    override var allUpgrades: List<WRUpgrade> = listOf()
        get() = _allUpgrades.toList()

    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()

    override var heroicActions: List<WRHeroicAction> = listOf()
        get() = _heroicActions.toList()

    // Class specific elements
    private var modelProfile: ProfileVO? = null
    /**
     * This holds either a model-type child selection or the unit's own selection, and its number
     * becomes count.
     */
    private var modelSelection: SelectionVO? = null

    // Private lists that back the public variables above
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _children: MutableList<GenericUnit> = mutableListOf()
    private val _allShootingWeapons: MutableList<WRShootingWeapon> = mutableListOf()
    private val _wargear: MutableList<WRWargear> = mutableListOf()
    private val _allUpgrades: MutableList<WRUpgrade> = mutableListOf()
    private val _heroicActions: MutableList<WRHeroicAction> = mutableListOf()

    override fun group(): String = ""
    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    init {
        // A child selection of model type is preferred. Only if there is none does the unit's own
        // selection count, and only when it is itself a model.
        modelSelection = selection.selections?.firstOrNull { it.type == Keys.WarOfTheRohirrim.Selections.modelKey }
        if(modelSelection == null && selection.type == Keys.WarOfTheRohirrim.Selections.modelKey)
            modelSelection = selection

        // The first profile that is not wargear, a shooting or ranged weapon, a power or model
        // counts is taken as the stat line. If there is none, every stat stays an empty string.
        modelProfile = selection.profiles?.firstOrNull {
            it.typeName != Keys.WarOfTheRohirrim.Profiles.wargearKey
                    && it.typeName != Keys.WarOfTheRohirrim.Profiles.shootingWeaponKey
                    && it.typeName != Keys.WarOfTheRohirrim.Profiles.powerKey
                    && it.typeName != Keys.WarOfTheRohirrim.Profiles.rangedWeaponKey
                    && it.typeName != Keys.WarOfTheRohirrim.Profiles.modelCountsKey
        }

        modelProfile?.characteristics.orEmpty().forEach { stat ->
            when (stat.name) {
                Keys.WarOfTheRohirrim.Characteristics.movementKey -> movement = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.fightKey -> fight = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.shootKey -> shoot = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.defenceKey -> defence = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.strengthKey -> strength = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.courageKey -> courage = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.attackKey -> attacks = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.woundsKey -> wounds = stat.value()

                Keys.WarOfTheRohirrim.Characteristics.mightKey -> might = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.willKey -> will = stat.value()
                Keys.WarOfTheRohirrim.Characteristics.fateKey -> fate = stat.value()
                // The value holds one action per line. Blank lines are dropped and the rest are
                // trimmed, so "A\n\n B " yields two actions, "A" and "B".
                Keys.WarOfTheRohirrim.Characteristics.heroicActionsKey ->
                    stat.value().split("\n").filter { it.isNotBlank() }.forEach { _heroicActions.add(WRHeroicAction(it.trim())) }
            }
        }

        count = modelSelection?.number

        // Every child selection becomes an upgrade, including the model selection. Shooting
        // weapons found in each upgrade are added to the unit-wide weapon list ahead of the unit's
        // own weapon profiles.
        selection.selections?.forEach {
            val upgrade = WRUpgrade(it)
            _allUpgrades.add(upgrade)
            _allShootingWeapons.addAll(upgrade.shootingWeapons)
        }

        // Both sides are lowercased so that type names still match when their casing differs.
        // Profile types other than weapons and wargear are ignored here.
        selection.profiles?.forEach {
            when (it.typeName.lowercase()) {
                Keys.WarOfTheRohirrim.Profiles.shootingWeaponKey.lowercase(),
                Keys.WarOfTheRohirrim.Profiles.rangedWeaponKey.lowercase() -> _allShootingWeapons.add(WRShootingWeapon(it))
                Keys.WarOfTheRohirrim.Profiles.wargearKey.lowercase() -> _wargear.add(WRWargear(it))
            }
        }
        selection.categories?.forEach { category ->
            when (category.name.lowercase()) {
                "hero of legend" -> isHeroOfLegend = true
                "hero of valour" -> isHeroOfValour = true
                "hero of fortitude" -> isHeroOfFortitude = true
                "minor hero" -> isMinorHero = true
                "independent hero" -> isIndependentHero = true
            }
            // Every non-blank category name becomes a keyword, hero categories included. A hero
            // category therefore shows up both as a flag and as a keyword, and repeated names are
            // not filtered out.
            if (category.name.isNotBlank())
                keywords.add(category.name)
        }

        // Points are kept as an Int, and primaryCost holds the same value as text in place of its
        // "?" default.
        points = calculateCost(selection, Keys.WarOfTheRohirrim.Costs.pointsKey)
        primaryCost = points.toString()

    }

}
