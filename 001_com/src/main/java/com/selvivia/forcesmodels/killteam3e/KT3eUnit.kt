/*
 * Builds a Kill Team 3rd edition operative from a parsed roster selection, and does all of the
 * work in the constructor. The init block sorts the selection's own profiles by type name. It then
 * folds in each child selection as an upgrade, reads stats from whichever operative profile was
 * found, and turns the gathered categories into keywords and the chief flag. Last, it computes the
 * points cost. Collections are filled through private mutable lists, and the public getters hand
 * out copies of them.
 */
package com.selvivia.forcesmodels.killteam3e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType
import com.selvivia.forcesmodels.killteam2e.KTAbility
import com.selvivia.forcesmodels.killteam2e.KTAction
import com.selvivia.forcesmodels.killteam2e.KTPower
import com.selvivia.forcesmodels.killteam2e.KTUpgrade
import com.selvivia.forcesmodels.killteam2e.KTWeapon

class KT3eUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override var count: String? = null
        private set

    override val type: UnitType = UnitType.Single
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override val customName: String? get() = selection.customName
    val customNotes: String? get() = selection.customNotes

    var points: Int = 0
    override var primaryCost: String = "?"
    override var secondaryCost: String? = null
        private set

    var movement: String = ""
    var actionPointLimit: String = ""
    var save: String = ""
    var wounds: String = ""

    // The getters below return snapshots of the collected lists; the setters only replace the backing field.
    var upgrades: List<KTUpgrade> = listOf()
        get() = _upgrades.toList()
    /**
     * Holds only the unit's own ability profiles; abilities that come from upgrades are added to
     * allAbilities alone.
     */
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    var actions: List<KTAction> = listOf()
        get() = _actions.toList()
    var weapons: List<KTWeapon> = listOf()
        get() = _weapons.toList()
    var powers: List<KTPower> = listOf()
        get() = _powers.toList()

    override var rules: MutableList<RuleInterface> = mutableListOf()

    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false

    override var keywords: MutableList<String> = mutableListOf()

    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()

    override var children: List<GenericUnit> = listOf()

    override var gameSystem: GameSystem = GameSystem.killTeam3rdEdition
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()

    private var unitProfile: ProfileVO? = null
    private val _abilities = mutableListOf<AbilityInterface>()
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _actions = mutableListOf<KTAction>()
    private val _weapons = mutableListOf<KTWeapon>()
    private val _powers = mutableListOf<KTPower>()
    private val _upgrades = mutableListOf<KTUpgrade>()

    init {
        populateRules(selection)
        // Profiles with any other type name are ignored; if several operative profiles are
        // present, the last one replaces the earlier ones.
        selection.profiles?.forEach { profile ->
            if (profile.typeName == Keys.KillTeam2e.Profiles.operativeKey) {
                unitProfile = profile
            } else if (profile.typeName == Keys.KillTeam2e.Profiles.abilitiesKey) {
                val ability = KTAbility(profile)
                _abilities.add(ability)
                _allAbilities.add(ability)
            } else if (profile.typeName == Keys.KillTeam2e.Profiles.uniqueActionsKey) {
                _actions.add(KTAction(profile))
            } else if (profile.typeName == Keys.KillTeam2e.Profiles.psychicPowerKey) {
                _powers.add(KTPower(profile))
            } else if (profile.typeName == Keys.KillTeam2e.Profiles.weaponsKey) {
                val weapon = KTWeapon(profile)
                appendWeaponIfUnique(weapon)
            }
        }
        // A copy of the unit's categories, so that upgrade categories can be appended without
        // changing the selection's own array.
        val newCategoryList = selection.categories?.toMutableList() ?: mutableListOf()
        selection.selections?.forEach { upgradeSelection ->
            val upgrade = KTUpgrade(upgradeSelection)
            // An upgrade's operative profile is only used when the unit has none of its own.
            upgrade.operativeProfile?.let { operativeProfile ->
                if (unitProfile == null) {
                    unitProfile = operativeProfile
                }
            }
            _upgrades.add(upgrade)
            // Weapons are deduplicated by name here, but the powers and actions added below are
            // not, so repeats across upgrades are kept.
            upgrade.weapons.forEach { weapon ->
                appendWeaponIfUnique(weapon)
            }
            _powers.addAll(upgrade.powers)
            _allAbilities.addAll(upgrade.abilities)
            _actions.addAll(upgrade.actions)

            newCategoryList.addAll(upgradeSelection.categories?.toList() ?: listOf())
        }

        (unitProfile?.characteristics ?: arrayOf()).forEach { characteristic ->
            if (characteristic.name == Keys.KillTeam3e.Characteristics.movementKey) {
                movement = characteristic.value()
            } else if (characteristic.name == Keys.KillTeam3e.Characteristics.actionPointLimitKey) {
                actionPointLimit = characteristic.value()
            } else if (characteristic.name == Keys.KillTeam3e.Characteristics.saveKey) {
                save = characteristic.value()
            } else if (characteristic.name == Keys.KillTeam3e.Characteristics.woundsKey) {
                wounds = characteristic.value()
            }
        }

        // A category shared by the unit and an upgrade is added to keywords twice, and any leader
        // category marks the unit as chief.
        newCategoryList.forEach { category ->
            if (category.name == Keys.KillTeam2e.Categories.leaderKey) {
                isChief = true
            }
            keywords.add(category.name)
        }

        points = calculateCost(selection, Keys.KillTeam2e.Costs.costsPointsNameKey)
        // Replaces the "?" default with the computed number as text, for example 0 becomes "0".
        primaryCost = points.toString()
    }

    override fun pinnedAbilities(): List<String> = listOf()

    override fun battlefieldRoles(): List<String> = listOf("Operative")

    /**
     * With a single role this always yields "Operative".
     */
    override fun group(): String = battlefieldRoles().joinToString()

    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    private fun appendWeaponIfUnique(weapon: KTWeapon) {
        // Compares against a fresh copy of the weapons added so far, and the first weapon with a
        // given name wins. Own profiles are processed before upgrades, so a profile weapon named
        // "Bolt pistol" hides any upgrade weapon with that same name.
        if (weapons.firstOrNull { it.name == weapon.name } == null) {
            _weapons.add(weapon)
        }
    }
}
