/*
 * Builds an aircraft or ground asset view from a parsed roster selection, doing all parsing once
 * in the constructor. The init block sorts the selection's profiles into a unit profile, weapons
 * and abilities. It copies the unit profile's characteristics into string fields, turns each child
 * selection into an AIUpgrade that may add a weapon and abilities, and sets at most one role flag
 * from the primary category. battlefieldRoles and group then read those flags, and public list
 * properties return copies of private lists that only the constructor fills.
 */
package com.selvivia.forcesmodels.aeronauticaimperialis

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

/**
 * The selection's categories must not be null, since construction asserts it; null profiles or
 * child selections are skipped.
 */
class AIUnit(override var selection: SelectionVO) : GenericUnit() {
    /**
     * Returns exactly one role, checked in the order fighter, bomber, ground asset, with "?" when
     * no flag is set.
     */
    override fun battlefieldRoles(): List<String> {
        val roles: MutableList<String> = ArrayList<String>()
        if (isFighter) {
            return listOf<String>("Fighter")
        } else if (isBomber) {
            return listOf<String>("Bomber")
        } else if (isGroundAsset) {
            return listOf<String>("Ground Asset")
        }

        return listOf<String>("?")
    }

    override fun pinnedAbilities(): List<String> {
        return emptyList()
    }

    /**
     * Joins the single role, so a fighter is grouped under "Fighter" and a unit with no recognised
     * category under "?".
     */
    override fun group(): String {
        return battlefieldRoles().joinToString()
    }
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name


    override val type = UnitType.Single
    override val count: String? = null


    override fun hasRelic(): Boolean {
        return false
    }

    override fun hasTrait(): Boolean {
        return false
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    /**
     * Starts at 0 and is replaced by the computed cost during construction; primaryCost holds the
     * same number as text.
     */
    var points: Int = 0
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null

    val customNotes: String?
        get() = selection.customNotes
    override val customName: String?
        get() = selection.customName
    // The getter always returns a copy of the collected weapons
    var weapons: List<AIWeaponInterface> = emptyList()
        get() = _weapons.toList()
    override var gameSystem: GameSystem = GameSystem.aeronauticaImperialis
    /**
     * Stays uninitialised when no profile matches the unit or ground asset key, so init checks
     * isInitialized before reading it; if several match, the last one wins.
     */
    private lateinit var unitProfile: ProfileVO
    private var primaryCategory: CategoryVO? = null

    /**
     * These stay empty unless the unit profile has a characteristic with the matching name.
     */
    var structure: String = ""
    var transport: String = ""
    var fuel: String = ""
    var throttle: String = ""
    var aceManeuvers: String = ""
    var handling: String = ""
    var minSpeed: String = ""
    var maxSpeed: String = ""
    var maxAltitude: String = ""

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these lists must
     * stay declared above the init block that fills them.
     */
    private var _weapons: MutableList<AIWeaponInterface> = mutableListOf()
    private var _allWeapons: MutableList<AIWeaponInterface> = mutableListOf()
    var allWeapons: List<AIWeaponInterface> = emptyList()
        get() = _allWeapons.toList()

    var upgrades: MutableList<AIUpgrade> = mutableListOf()

    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    /**
     * Holds every ability profile of the selection itself, duplicates included; upgrade abilities
     * never go here.
     */
    private var _abilities: MutableList<AbilityInterface> = mutableListOf()

    /**
     * Name-deduplicated abilities from the selection's profiles plus those of upgrades that carry
     * a weapon; only appendAbilityIfUnique adds to it.
     */
    private var _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    var isFighter: Boolean = false
    var isBomber: Boolean = false
    var isGroundAsset: Boolean = false

    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()

    override var children: List<GenericUnit> = listOf()




    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _allAbilities.toList()
    init {
        // Runs before any profile or upgrade is read.
        populateRules(selection)

        this.selection.profiles?.forEach {
            if (it.typeName == Keys.AeronauticaImperialis.Profiles.unitKey) {
                this.unitProfile = it
            }
            else if (it.typeName == Keys.AeronauticaImperialis.Profiles.groundAssetKey) {
                val weapon: AIWeaponInterface = AIGrounForceWeapon(selection)
                _weapons.add(weapon)
                _allWeapons.add(weapon)
                this.unitProfile = it
            }
            else if (it.typeName == Keys.AeronauticaImperialis.Profiles.abilitiesKey) {
                // Two ability profiles sharing a name give two entries in abilities but one in
                // allAbilities.
                val ability = AIAbility(it)
                _abilities.add(ability)
                appendAbilityIfUnique(ability)
            }
        }

        if (this::unitProfile.isInitialized) {
            unitProfile.characteristics?.forEach { c: CharacteristicVO ->
                when (c.name) {
                    Keys.AeronauticaImperialis.Characteristics.structureKey -> this.structure = c.value()
                    Keys.AeronauticaImperialis.Characteristics.transportKey -> this.transport = c.value()
                    Keys.AeronauticaImperialis.Characteristics.fuelKey -> this.fuel= c.value()
                    Keys.AeronauticaImperialis.Characteristics.throttleKey -> this.throttle = c.value()
                    Keys.AeronauticaImperialis.Characteristics.aceManeuversKey -> this.aceManeuvers = c.value()
                    Keys.AeronauticaImperialis.Characteristics.handlingKey -> this.handling = c.value()
                    Keys.AeronauticaImperialis.Characteristics.minSpeedKey -> this.minSpeed = c.value()
                    Keys.AeronauticaImperialis.Characteristics.maxSpeedKey -> this.maxSpeed = c.value()
                    Keys.AeronauticaImperialis.Characteristics.maxAltitudeKey -> this.maxAltitude = c.value()
                }
            }
        }



        this.selection.selections?.forEach {
            val upgrade = AIUpgrade(it)
            this.upgrades.add(upgrade)
            // Abilities of an upgrade without a weapon are not merged into allAbilities, though
            // the upgrade is still kept in upgrades.
            if (upgrade.weapon != null) {
                upgrade.abilities.forEach {
                    appendAbilityIfUnique(it)
                }

            }
            upgrade.weapon?.let {
                this._weapons.add(it)
                this._allWeapons.add(it)
            }

        }

        // Takes the first category whose primary field is the string "true"; with categories A
        // "false" and B "true", B is chosen. If none is primary, the null name matches no key and
        // every role flag stays false.
        this.primaryCategory = this.selection.categories!!.firstOrNull { it.primary == "true" }
        if (this.primaryCategory?.name == Keys.AeronauticaImperialis.Categories.bomberKey) {
            isBomber = true
        } else if (this.primaryCategory?.name == Keys.AeronauticaImperialis.Categories.fighterKey) {
            isFighter = true
        } else if (this.primaryCategory?.name == Keys.AeronauticaImperialis.Categories.groundAssetKey) {
            isGroundAsset = true
        }
        // The same cost is kept as an Int here and as text in primaryCost.
        this.points = calculateCost(selection, Keys.AeronauticaImperialis.Costs.pointsKey)

        this.primaryCost = this.points.toString()
    }

    // Adds the ability unless one with the same name has already been collected
    private fun appendAbilityIfUnique(ability: AbilityInterface) {
        // Compares by name only, reading through the allAbilities getter, which copies the list on
        // each call; the first ability with a given name wins.
        val existing = this.allAbilities.firstOrNull { it.name == ability.name}
        if (existing != null) {
            return
        } else {
            _allAbilities.add(ability)
        }
    }

}
