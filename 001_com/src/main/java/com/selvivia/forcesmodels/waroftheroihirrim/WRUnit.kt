/*
 * Turns one parsed army-list selection into a War of the Rohirrim unit whose fields are all filled
 * once, in the init block. The init block first picks the model sub-selection and its stat
 * profile. It then copies that profile's characteristics into the stat fields and makes each other
 * model sub-selection a warband child. Next it wraps nested selections as upgrades and sorts the
 * remaining profiles into weapons, powers and wargear. Categories become hero flags and keywords,
 * and rules and points come last. Lists are kept in private mutable backing lists and read back
 * through getters that return a copy.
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
import java.util.Locale

public class WRUnit (override val selection: SelectionVO): WRGenericUnit(), GameSystemIdentifiableInterface {

    override val id: String get() { return selection.id }
    /**
     * The name comes from the model sub-selection, not the outer selection, so a unit wrapping a
     * "model" child reports that child's name.
     */
    override val name: String get() { return modelSelection.name }
    override val customName: String? get() { return selection.customName }
    val customNotes: String? get() {
        return selection.customNotes
    }

    /**
     * The cast holds because the init block only ever adds WRWarbandUnit instances to the children
     * backing list.
     */
    fun getWarband(): List<WRWarbandUnit> {
        return children as List<WRWarbandUnit>
    }

    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    override fun battlefieldRoles(): List<String> {
        // Roles are added in a fixed order whatever the category order; a unit with both
        // "Independent Hero" and "Minor Hero" yields Minor Hero, then Independent Hero.
        val battlefieldRoles = mutableListOf<String>()

        if (this.isHeroOfLegend) battlefieldRoles.add("Hero of Legend")
        if (this.isHeroOfValour) battlefieldRoles.add("Hero of Valour")
        if (this.isHeroOfFortitude) battlefieldRoles.add("Hero of Fortitude")
        if (this.isMinorHero) battlefieldRoles.add("Minor Hero")
        if (this.isIndependentHero) battlefieldRoles.add("Independent Hero")

        return battlefieldRoles
    }

    override fun group(): String {
        // Joins with the default ", " separator, e.g. "Minor Hero, Independent Hero"; a unit with
        // no hero flag gets an empty string.
        return this.battlefieldRoles().joinToString()
    }

    override fun hasTrait(): Boolean {
        return false
    }

    override fun hasRelic(): Boolean {
        return false
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    override val count: String? = null
    /**
     * Stays "?" only until the last step of init overwrites it with the computed points.
     */
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null
    override val type: UnitType = UnitType.Single

    var points: Int = 0

    /**
     * Each stat stays an empty string when the chosen profile has no characteristic with that key.
     */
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

    var powers: List<WRPower> = listOf()
        get() {
            // Returns a fresh copy of the backing list, so callers cannot change the unit's
            // contents through the returned list.
            return _powers.toList()
        }
        set(value) {
            field = value
        }
    override var abilities: List<AbilityInterface> = listOf()
        get() {
            return _abilities.toList()
        }
        set(value) {
            field = value
        }
    override var allShootingWeapons: List<WRShootingWeapon> = listOf()
        get() {
            return _allShootingWeapons.toList()
        }
        set(value) {
            field = value
        }
    override var wargear: List<WRWargear> = listOf()
        get() {
            return _wargear.toList()
        }
        set(value) {
            field = value
        }

    override var rules: MutableList<RuleInterface> = mutableListOf()

    /**
     * Set only when a nested selection of the model has "leader" anywhere in its name, in any
     * case; the other three flags are never set here.
     */
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false

    var isHeroOfLegend: Boolean = false
    var isHeroOfValour: Boolean = false
    var isHeroOfFortitude: Boolean = false
    var isMinorHero: Boolean = false
    var isIndependentHero: Boolean = false

    /**
     * Both are assigned at the very start of init, before anything reads them; reading them
     * earlier would throw.
     */
    private lateinit var modelSelection: SelectionVO
    private lateinit var modelProfile: ProfileVO
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()

    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _children: MutableList<GenericUnit> = mutableListOf()
    private val _allShootingWeapons: MutableList<WRShootingWeapon> = mutableListOf()
    private val _wargear: MutableList<WRWargear> = mutableListOf()
    private val _powers: MutableList<WRPower> = mutableListOf()

    override var children: List<GenericUnit> = listOf()
        get() {
            return _children.toList()
        }
        set(value) {
            field = value
        }

    override var gameSystem: GameSystem = GameSystem.middleEarthWarOfTheRohirrim
    override var allUpgrades: List<WRUpgrade> = listOf()
        get() {
            return _allUpgrades.toList()
        }
        set(value) {
            field = value
        }
    override var allAbilities: List<AbilityInterface> = listOf()
        get() {
            return _allAbilities.toList()
        }
        set(value) {
            field = value
        }
    override var heroicActions: List<WRHeroicAction> = listOf()
        get() {
            return _heroicActions.toList()
        }
        set(value) {
            field = value
        }
    /**
     * These must be declared above the init block, because property initializers run in textual
     * order and init adds to both lists.
     */
    private val _allUpgrades: MutableList<WRUpgrade> = mutableListOf()
    private val _heroicActions: MutableList<WRHeroicAction> = mutableListOf()

    init {
        // The model is the first "model" sub-selection, or the selection itself
        modelSelection = (
            selection.selections?.firstOrNull {
                // Falls back to the outer selection when there are no sub-selections or none has
                // the model type.
                it.type == Keys.WarOfTheRohirrim.Selections.modelKey
            } ?: selection
        )
        // Stat profile: first profile that isn't wargear, a weapon, a power or model counts
        modelProfile = (
            modelSelection.profiles?.firstOrNull {
                // Fallback chain: the first profile of any other type, then the first profile of
                // any type, then an empty ProfileVO, so stat parsing simply finds no
                // characteristics.
                it.typeName != Keys.WarOfTheRohirrim.Profiles.wargearKey &&
                it.typeName != Keys.WarOfTheRohirrim.Profiles.shootingWeaponKey &&
                it.typeName != Keys.WarOfTheRohirrim.Profiles.powerKey &&
                it.typeName != Keys.WarOfTheRohirrim.Profiles.rangedWeaponKey &&
                it.typeName != Keys.WarOfTheRohirrim.Profiles.modelCountsKey
            } ?: modelSelection.profiles?.firstOrNull() ?: ProfileVO()
        )

        // This local string shadows the keywords property, which is why the list is reached as
        // this.keywords below.
        var keywords = ""

        selection.selections?.filter {
            // With model children A, B and C, A becomes the model and B and C become warband
            // children; matching is by id.
            it.type == Keys.WarOfTheRohirrim.Selections.modelKey && it.id != modelSelection.id
        }?.forEach { follower ->
            this._children.add(WRWarbandUnit(follower))
        }

        modelProfile.characteristics?.forEach { characteristic ->
            val n = characteristic.name
            // Names matching no key are ignored; if a key appears twice, the later value wins.
            when {
                n == Keys.WarOfTheRohirrim.Characteristics.movementKey -> {
                    this.movement = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.fightKey -> {
                    this.fight = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.shootKey -> {
                    this.shoot = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.defenceKey -> {
                    this.defence = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.strengthKey -> {
                    this.strength = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.courageKey -> {
                    this.courage = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.attackKey -> {
                    this.attacks = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.woundsKey -> {
                    this.wounds = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.mightKey -> {
                    this.might = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.willKey -> {
                    this.will = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.fateKey -> {
                    this.fate = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.keywordsKey -> {
                    keywords = characteristic.value()
                }
                n == Keys.WarOfTheRohirrim.Characteristics.heroicActionsKey -> {
                    // One action per line, blank lines dropped and each trimmed; "Heroic
                    // Move\n\nHeroic Strike" gives two actions.
                    characteristic.value().split("\n").filterNot { it.isBlank() }.forEach {
                        _heroicActions.add(WRHeroicAction(it.trim()))
                    }
                }
            }
        }
        modelSelection.selections?.forEach {
            val upgrade = WRUpgrade(it)
            this._allUpgrades.add(upgrade)
            // Weapons from upgrades go into the list before weapons taken from the model's own
            // profiles below.
            this._allShootingWeapons.addAll(upgrade.shootingWeapons)

            if (it.name.lowercase().contains("leader")) {
                this.isChief = true
            }
        }
        modelSelection.profiles?.forEach {
            when {
                // Both weapon profile types end up in the same shooting weapon list.
                it.typeName == Keys.WarOfTheRohirrim.Profiles.shootingWeaponKey || it.typeName == Keys.WarOfTheRohirrim.Profiles.rangedWeaponKey -> {
                    this._allShootingWeapons.add(WRShootingWeapon(it))
                }
                it.typeName == Keys.WarOfTheRohirrim.Profiles.powerKey -> {
                    this._powers.add(WRPower(it))
                }
                it.typeName == Keys.WarOfTheRohirrim.Profiles.wargearKey -> {
                    this._wargear.add(WRWargear(it))
                }
            }
        }

        val allCategories = mutableListOf<String>()
        // Outer categories come first, then model categories not already present; repeats inside
        // the outer list are kept.
        this.selection.categories?.forEach { allCategories.add(it.name) }
        // Skipped when no model child was found, since both would then be the same selection.
        if (modelSelection != selection) {
            modelSelection.categories?.forEach {
                if (!allCategories.contains(it.name)) {
                    allCategories.add(it.name)
                }
            }
        }
        allCategories.forEach {
            // Matching ignores case with Locale.ROOT, so it does not depend on the device
            // language.
            when (it.lowercase(Locale.ROOT)) {
                "independent hero" -> this.isIndependentHero = true
                "minor hero" -> this.isMinorHero = true
                "hero of fortitude" -> this.isHeroOfFortitude = true
                "hero of legend" -> this.isHeroOfLegend = true
                "hero of valour" -> this.isHeroOfValour = true
            }

            // Every non-blank category becomes a keyword, hero categories included; "Minor Hero"
            // both sets isMinorHero and is added as a keyword.
            if (!it.isBlank()) {
                this.keywords.add(it)
            }
        }

        // Keywords from the profile characteristic are appended after the category keywords.
        this.parseKeywords(keywords)

        this.populateRules(this.selection)
        this.populateRules(this.modelSelection)

        // The cost is read from the outer selection, which takes in the model and its
        // sub-selections.
        this.points = calculateCost(this.selection, Keys.WarOfTheRohirrim.Costs.pointsKey)
        this.primaryCost = points.toString()
    }

    private fun parseKeywords(keywords: String) {
        if (keywords.isNotBlank()) {
            // Splits on newlines, trims each part and drops blank lines, so "Man\n Rohan \n" adds
            // "Man" and "Rohan".
            keywords.split("\n").forEach {
                if (it.isNotBlank()) {
                    this.keywords.add(it.trim())
                }
            }
        }
    }

}
