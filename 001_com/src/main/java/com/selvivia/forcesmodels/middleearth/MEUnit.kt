/*
 * Builds one Middle-earth unit from a parsed roster selection, doing all the work once in the
 * constructor. It finds the model entry and an optional warband child, then copies the model
 * profile's characteristics into string stats. It also collects upgrades, shooting weapons,
 * powers, heroic actions, hero categories, keywords, rules and points into private mutable lists,
 * which the public list properties return as fresh copies. battlefieldRoles and group turn the
 * hero flags set during construction into display text.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class MEUnit (override val selection: SelectionVO): MEGenericUnit(), GameSystemIdentifiableInterface {

    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    /**
     * A single unit carries no model count, so this stays null.
     */
    override val count: String? = null
    val customNotes: String?
        get() = selection.customNotes
    override val customName: String?
        get() = selection.customName
    override val type: UnitType = UnitType.Single

    /**
     * This is the entry whose first profile supplies the stats, and whose child selections and
     * profiles supply upgrades, weapons and powers; it may be the unit selection itself.
     */
    private lateinit var modelSelection: SelectionVO
    /**
     * This stays null when no direct child has the warband name, and then no warband units are
     * created.
     */
    private var warbandSelection: SelectionVO? = null
    private lateinit var modelProfile: ProfileVO
    private var unitProfile: ProfileVO? = null

    var points: Int = 0

    /**
     * The "?" holds only until the end of init, which always replaces it with the computed points.
     */
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null
    override var movement: String = ""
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
     * These lists are filled only during init; each public getter below returns a toList copy, so
     * callers never change the unit's own lists.
     */
    private val _abilities = mutableListOf<AbilityInterface>()
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _children = mutableListOf<GenericUnit>()
    private val _allShootingWeapons = mutableListOf<MEShootingWeapon>()
    private val _powers = mutableListOf<MEPower>()
    private val _allUpgrades = mutableListOf<MEUpgrade>()
    private val _heroicActions = mutableListOf<MEHeroicAction>()

    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
        set(value) {
            field = value
        }
    var powers: List<MEPower> = emptyList()
        get() = _powers.toList()
        set(value) {
            field = value
        }
    override var allShootingWeapons: List<MEShootingWeapon> = emptyList()
        get() = _allShootingWeapons.toList()
        set(value) {
            field = value
        }
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    var isHeroOfLegend: Boolean = false
    var isHeroOfValour: Boolean = false
    var isHeroOfFortitude: Boolean = false
    var isMinorHero: Boolean = false
    var isIndependentHero: Boolean = false
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: MutableMap<String, MutableList<String>> = mutableMapOf()
    override var children: List<GenericUnit> = emptyList()
        get() = _children.toList()
        set(value) {
            field = value
        }
    override var gameSystem: GameSystem = GameSystem.middleEarth
    override var allUpgrades: List<MEUpgrade> = emptyList()
        get() = _allUpgrades.toList()
        set(value) {
            field = value
        }
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _allAbilities.toList()
        set(value) {
            field = value
        }
    override var heroicActions: List<MEHeroicAction> = emptyList()
        get() = _heroicActions.toList()
        set(value) {
            field = value
        }

    /**
     * The steps depend on order: modelSelection must be resolved before modelProfile and the
     * upgrade and profile loops. The keywords text is parsed only after every characteristic has
     * been read.
     */
    init {
        // The first child of the model type; failing that, the selection itself when it is of the
        // model type. Throws if it is neither.
        modelSelection = selection.selections?.firstOrNull { x->x.type == Keys.MiddleEarth.Selections.modelKey }
            ?: selection.takeIf { x->x.type == Keys.MiddleEarth.Selections.modelKey }!!

        // The warband is matched by name, whereas the model entry is matched by type.
        warbandSelection = selection.selections?.firstOrNull { x->x.name == Keys.MiddleEarth.Selections.warbandKey }

        // This throws when the model entry has a null or empty profile list.
        modelProfile = modelSelection.profiles!!.first()

        var keywordsValue = ""

        /** populate warband units **/
        warbandSelection?.selections?.forEach {
            // Each child of the warband becomes one MEWarbandUnit, and these are the only items
            // ever added to _children, which getWarband relies on.
            var unit = MEWarbandUnit(it)
            _children.add(unit)
        }

        /** populate model characteristics **/
        modelProfile.characteristics!!.forEach {
            when(it.name) {
                Keys.MiddleEarth.Characteristics.movementKey -> movement = it.value()
                Keys.MiddleEarth.Characteristics.fightKey-> fight = it.value()
                Keys.MiddleEarth.Characteristics.defenceKey-> defence = it.value()
                Keys.MiddleEarth.Characteristics.strengthKey-> strength = it.value()
                Keys.MiddleEarth.Characteristics.courageKey-> courage = it.value()
                Keys.MiddleEarth.Characteristics.attackKey-> attacks = it.value()
                Keys.MiddleEarth.Characteristics.woundsKey-> wounds = it.value()
                Keys.MiddleEarth.Characteristics.mightKey-> might = it.value()
                Keys.MiddleEarth.Characteristics.willKey-> will = it.value()
                Keys.MiddleEarth.Characteristics.fateKey-> fate = it.value()
                Keys.MiddleEarth.Characteristics.keywordsKey-> keywordsValue = it.value()
                Keys.MiddleEarth.Characteristics.heroicActionsKey-> {
                    // For example, "Heroic March\n\n Heroic Strike " yields two actions, "Heroic
                    // March" and "Heroic Strike": blank lines are dropped and each entry is
                    // trimmed.
                    it.value().split("\n")
                        .filter { x -> !x.isBlank() }
                        .forEach {
                            _heroicActions.add(MEHeroicAction(it.trim()))
                        }
                }
            }
        }

        /** populate upgrades and weapons **/
        modelSelection.selections?.forEach {
            var upgrade = MEUpgrade(it)
            _allUpgrades.add(upgrade)
            // Weapons carried by upgrades go into the same list as the model's own shooting-weapon
            // profiles, so allShootingWeapons combines both sources, with the upgrade weapons
            // first.
            _allShootingWeapons.addAll(upgrade.shootingWeapons)

            // This is a case-insensitive substring test, so a name such as "Captain (Leader)" sets
            // isChief; once set, the flag stays true.
            if(it.name.lowercase().contains("leader")) {
                isChief = true
            }
        }

        /** populate profiles **/
        modelSelection.profiles?.forEach { profile ->
            when {
                // Profiles of any other type, including the stat profile, are skipped here.
                profile.typeName == Keys.MiddleEarth.Profiles.shootingWeaponKey -> {
                    var shootingWeapon = MEShootingWeapon(profile)
                    _allShootingWeapons.add(shootingWeapon)
                }
                profile.typeName == Keys.MiddleEarth.Profiles.powerKey -> {
                    _powers.add(MEPower(profile))
                }
            }
        }

        /** populate hero categories **/
        selection.categories?.forEach {
            when {
                // The whole lowercased category name must match, so "Hero of Legend" sets the flag
                // but "Hero of Legend (x)" does not. More than one hero flag can end up true.
                it.name.lowercase() == "hero of legend" -> {
                    isHeroOfLegend = true
                }
                it.name.lowercase() == "hero of valour" -> {
                    isHeroOfValour = true
                }
                it.name.lowercase() == "hero of fortitude" -> {
                    isHeroOfFortitude = true
                }
                it.name.lowercase() == "minor hero" -> {
                    isMinorHero = true
                }
                it.name.lowercase() == "independent hero" -> {
                    isIndependentHero = true
                }
            }
        }

        /** populate keywords **/
        parseKeywords(keywordsValue)

        /** populate rules **/
        populateRules(selection)
        // Rules come from the unit selection first and then from its model entry, unless the
        // selection is its own model.
        if (modelSelection !== selection) populateRules(modelSelection)

        /** calculate points **/
        points = calculateCost(selection, Keys.MiddleEarth.Costs.pointsKey)
        // Points are computed over the whole unit selection with the points key; for example, 60
        // becomes primaryCost "60".
        primaryCost = points.toString()
    }

    /**
     * Middle-earth units pin no abilities.
     */
    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    /**
     * Roles come out in a fixed order, Legend, Valour, Fortitude, Minor, Independent, whatever
     * order the categories had. The result is empty when no flag was set.
     */
    override fun battlefieldRoles(): List<String> {
        var roles = mutableListOf<String>()
        if(isHeroOfLegend) {
            roles.add("Hero of Legend")
        }
        if(isHeroOfValour) {
            roles.add("Hero of Valour")
        }
        if(isHeroOfFortitude) {
            roles.add("Hero of Fortitude")
        }
        if(isMinorHero) {
            roles.add("Minor Hero")
        }
        if(isIndependentHero) {
            roles.add("Independent Hero")
        }

        return roles
    }

    /**
     * This uses joinToString's default ", " separator: flags for valour and minor give "Hero of
     * Valour, Minor Hero", and no flags give an empty string.
     */
    override fun group(): String {
        return battlefieldRoles().joinToString()
    }

    /**
     * Middle-earth units have no traits, relics or mount traits, so these three checks return
     * false.
     */
    override fun hasTrait(): Boolean {
        return false
    }

    override fun hasRelic(): Boolean {
        return false
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    fun getWarband(): List<MEWarbandUnit> {
        // The cast depends on init adding nothing but MEWarbandUnit to _children.
        return children as List<MEWarbandUnit>
    }

    private fun parseKeywords(value: String) {
        // Every line is appended to keywords as it is, with no trimming or filtering. For example,
        // "Man\nGondor" adds "Man" and "Gondor".
        for(value in value.split("\n")) {
            keywords.add(value)
        }
    }
}
