package com.selvivia.forcesmodels.warhammer40k2e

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

/**
 * A 2nd Edition Warhammer 40,000 unit, built from a parsed selection and its child selections.
 */
class W40k2eUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {

    override val id: String
        get() = selection.id

    /**
     * Name of the unit
     */
    override val name: String
        get() = selection.name

    /**
     * Unit size count as String, or null when the unit is a single model
     */
    override val count: String?
        get() {
            return selection.number?.let {
                // A number that is not a whole number counts as 1, so "5" gives "5" while "1", "0"
                // or "x" give null.
                if ((it.toIntOrNull() ?: 1) > 1) {
                    it
                } else {
                    null
                }
            }
        }

    /**
     * Notes you may have added in the datasheet
     */
    val customNotes: String?
        get() = selection.customNotes

    /**
     * Custom name given by user
     */
    override val customName: String?
        get() = selection.customName

    override val type = UnitType.Single
    /**
     * Cost label for the UI
     */
    override var primaryCost: String = "?"
    /**
     * Cost label for the UI
     */
    override var secondaryCost: String? = null

    //////////////////////////////
    // Dime a dozen cost values //
    //////////////////////////////

    /**
     * Unit's points cost, calculated from the selection
     */
    var points: Int = 0

    //////////////////////////////
    // Unit datasheet stat-line //
    //////////////////////////////

    /**
     * If a model is Monster, Vehicle, Beast, etc the characteristic itself is what defines that,
     * so we cannot use typical keywords for this purpose
     */
    var unitTypeLabel: String = ""

    /**
     * Linear movement speed of the unit
     */
    var movement: String = ""

    /**
     * Standard Weapon Skill rating
     */
    var weaponSkill: String = ""

    /**
     * Standard Ballistic Skill rating
     */
    var ballisticSkill: String = ""

    /**
     * Standard Strength rating
     */
    var strength: String = ""

    /**
     * Standard Toughness rating
     */
    var toughness: String = ""

    /**
     * Standard Wounds rating
     */
    var wounds: String = ""

    /**
     * Standard Initiative rating
     */
    var initiative: String = ""

    /**
     * Standard Attacks rating
     */
    var attacks: String = ""

    /**
     * Standard Leadership rating
     */
    var leadership: String = ""

    /**
     * Army Commander unit strategy rating
     */
    var strategyRating: String = ""

    /**
     * Psyker level of the unit
     */
    var psychicLevel: String = ""

    /**
     * Vehicle stat-line (overrides some normal characteristics)
     */
    var vehicleProfile: W40k2eVehicle? = null

    /**
     * Walker stat-line (overrides some normal characteristics)
     */
    var walkerProfile: ProfileVO? = null

    /**
     * Where on the vehicle the displayed armour rating applies to
     */
    var armourLocation: String = ""

    /**
     * Front armour rating for a vehicle
     */
    var frontArmour: String = ""

    /**
     * Side and Rear armour rating for a vehicle
     */
    var sideRearArmour: String = ""

    /**
     * Transport capacity of the unit
     */
    var transportCapacity: String = ""

    //////////////////////
    // Collected values //
    //////////////////////

    override var abilities: List<AbilityInterface> = listOf()
        get() {
            // Returns a copy, so callers cannot change the collected list, and anything assigned
            // to this property is never read back.
            return _abilities.toList()
        }
    /**
     * All abilities of the unit
     */
    override var allAbilities: List<AbilityInterface> = listOf()
        get() {
            return _allAbilities.toList()
        }

    var allWeapons: List<W40k2eWeapon> = listOf()
        get() {
            return _allWeapons.toList()
        }

    var allArmour: List<W40k2eArmour> = listOf()
        get() {
            return _allArmour.toList()
        }

    var allWargear: List<W40k2eWargear> = listOf()
        get() {
            return _allWargear.toList()
        }

    override var rules: MutableList<RuleInterface> = mutableListOf()

    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    /**
     * Collected from all categories of this unit and it's children
     */
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups = mutableMapOf<String, List<String>>()
    /**
     * All child units of this unit
     */
    override var children: List<GenericUnit> = listOf()

    override var gameSystem: GameSystem = GameSystem.warhammer40k2ndEdition

    private val _abilities = mutableListOf<AbilityInterface>()
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _allWeapons = mutableListOf<W40k2eWeapon>()
    private val _allArmour = mutableListOf<W40k2eArmour>()
    private val _allWargear = mutableListOf<W40k2eWargear>()

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below the backing lists, rules, keywords and gameSystem it writes to or reads.
     */
    init {
        // The unit's own rules are added before any child's, so on a shared id the unit's own rule
        // is kept.
        populateUnitRules(selection)
        // If the unit has no category list at all, this starts empty and the children's categories
        // are still collected into it.
        val collectedCategories = (selection.categories ?: listOf()).toMutableList()
        // The unit's own profiles are parsed before its children's, so a stat-line or vehicle
        // profile found deeper in the tree overwrites these values.
        selection.profiles?.forEach { profile ->
            parseProfile(profile)
        }
        selection.selections?.forEach {
            collectFrom(it, collectedCategories)
        }
        // Keywords are deduplicated by name and keep the order they were first seen, unit first,
        // then children depth-first.
        collectedCategories?.forEach { category ->
            if (!keywords.contains(category.name)) {
                keywords.add(category.name)
            }
        }
        this.points = calculateCost(selection, Keys.Warhammer40k2e.Costs.pointsKey)
        this.primaryCost = points.toString()
    }

    /**
     * Walks the whole selection tree depth-first, adding rules, categories and profiles from every
     * level to this one unit.
     */
    private fun collectFrom(child: SelectionVO, allCategories: MutableList<CategoryVO>?) {
        populateUnitRules(child)
        // A child with no categories adds nothing.
        allCategories?.addAll(child.categories ?: listOf())
        child.profiles?.forEach {
            parseProfile(it)
        }
        child.selections?.forEach {
            collectFrom(it, allCategories)
        }
    }

    /**
     * Profile types not listed here are ignored. Within one call only the matching branch runs.
     */
    private fun parseProfile(profile: ProfileVO) {
        when (profile.typeName) {
            Keys.Warhammer40k2e.Profiles.unitKey -> {
                parseStatline(profile)
                return
            }
            Keys.Warhammer40k2e.Profiles.walkerKey -> {
                // A walker profile is kept whole and also fills the standard stat-line fields.
                walkerProfile = profile
                parseStatline(profile)
                return
            }
            Keys.Warhammer40k2e.Profiles.weaponKey -> {
                _allWeapons.add(W40k2eWeapon(profile, false))
                return
            }
            Keys.Warhammer40k2e.Profiles.missileWeaponKey -> {
                _allWeapons.add(W40k2eWeapon(profile, true))
                return
            }
            Keys.Warhammer40k2e.Profiles.armourKey -> {
                _allArmour.add(W40k2eArmour(profile))
                return
            }
            Keys.Warhammer40k2e.Profiles.vehicleKey -> {
                val vehicleProfile = W40k2eVehicle(profile)
                // These armour values can later be overwritten by armour characteristics on a unit
                // or walker stat-line parsed after this profile.
                armourLocation = vehicleProfile.armourLocation
                frontArmour = vehicleProfile.frontArmour
                sideRearArmour = vehicleProfile.sideRearArmour
                this.vehicleProfile = vehicleProfile
                return
            }
            Keys.Warhammer40k2e.Profiles.armyCommanderKey -> {
                // If several characteristics match, the last one wins.
                profile.characteristics?.forEach {
                    if (it.name == "Strategy Rating") {
                        strategyRating = it.value()
                    }
                }
                return
            }
            Keys.Warhammer40k2e.Profiles.psychicLevelKey -> {
                profile.characteristics?.forEach {
                    if (it.name == Keys.Warhammer40k2e.Characteristics.psychicLevelKey) {
                        psychicLevel = it.value()
                    }
                }
                return
            }
            Keys.Warhammer40k2e.Profiles.transportKey -> {
                profile.characteristics?.forEach {
                    if (it.name == "Capacity") {
                        transportCapacity = it.value()
                    }
                }
                return
            }
            Keys.Warhammer40k2e.Profiles.wargearKey -> {
                // Wargear is added only when its special characteristic exists and is not blank.
                profile.characteristics?.find { it.name == Keys.Warhammer40k2e.Characteristics.specialKey }
                    ?.value()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { _allWargear.add(W40k2eWargear(profile.name, it)) }
                return
            }
        }
    }

    /**
     * Only characteristics that are present are written. Missing ones keep their earlier value
     * rather than being cleared.
     */
    private fun parseStatline(profile: ProfileVO) {
        profile.characteristics?.forEach { characteristic ->
            when (characteristic.name) {
                Keys.Warhammer40k2e.Characteristics.unitTypeKey -> {
                    unitTypeLabel = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.movementKey -> {
                    movement = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.weaponSkillKey -> {
                    weaponSkill = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.ballisticSkillKey -> {
                    ballisticSkill = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.strengthKey -> {
                    strength = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.toughnessKey -> {
                    toughness = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.woundsKey -> {
                    wounds = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.initiativeKey -> {
                    initiative = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.attacksKey -> {
                    attacks = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.leadershipKey -> {
                    leadership = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.armourLocationKey -> {
                    armourLocation = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.frontArmourKey -> {
                    frontArmour = characteristic.value()
                }
                Keys.Warhammer40k2e.Characteristics.sideRearArmourKey -> {
                    sideRearArmour = characteristic.value()
                }
            }
        }
    }

    // Adds only rules whose id is not already present on the unit
    private fun populateUnitRules(selection: SelectionVO) {
        selection.rules?.forEach { srcRule ->
            val theoreticalDuplicate = rules.find { unitRule -> unitRule.id == srcRule.id }
            // This searches the whole rule list for every source rule, so cost grows with rules
            // times rules.
            theoreticalDuplicate ?: rules.add(GenericRule(srcRule, gameSystem))
        }
    }

    fun addForceAbilities(abilities: List<AbilityInterface>) {
        // Inserted at the front, so force abilities come before the unit's own. A later call puts
        // its batch ahead of earlier ones.
        _abilities.addAll(0, abilities)
        _allAbilities.addAll(0, abilities)
    }

    // UI Helper functions

    fun isVehicleOrWalker(): Boolean {
        return (vehicleProfile != null) || (walkerProfile != null)
    }

    /**
     * No unique abilities to pin specifically for 2e
     */
    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    override fun battlefieldRoles(): List<String> {
        // Trimmed, blank entries removed and sorted case-sensitively, so [" HQ", "", "Elites"]
        // gives ["Elites", "HQ"].
        return keywords
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
    }

    /**
     * Picks the unit's group from its keywords: Characters, Squads or Support.
     *
     * @return unit type category, or an empty string if none matches.
     */
    override fun group(): String {
        // Checked in this order, so a unit tagged both Characters and Squads is grouped as
        // Characters. Matching ignores case but not surrounding spaces, and the returned label
        // always has this fixed casing.
        return when {
            keywords.any { it.equals("Characters", ignoreCase = true) } -> "Characters"
            keywords.any { it.equals("Squads", ignoreCase = true) } -> "Squads"
            keywords.any { it.equals("Support", ignoreCase = true) } -> "Support"
            else -> ""
        }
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
}
