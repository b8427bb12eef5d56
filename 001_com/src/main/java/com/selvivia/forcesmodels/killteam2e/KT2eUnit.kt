/*
 * Builds a Kill Team operative from one parsed roster selection, and does all of the work in the
 * constructor. The init block first calls populateRules. It then sorts the selection's own
 * profiles by type name and wraps each child selection as a KTUpgrade whose weapons, powers,
 * abilities, actions and categories are merged in. After that, the chosen operative profile fills
 * the stat strings, the merged categories become keywords and the leader flag, and calculateCost
 * sets the points. The public lists are copies of private backing lists that are filled only
 * during construction.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class KT2eUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val count: String? = null
    override val type: UnitType = UnitType.Single
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override val customName: String?
        get() = selection.customName
    val customNotes: String?
        get() = selection.customNotes
    val childSelections: List<SelectionVO>
        get() = selection.selections?.toList() ?: emptyList()
    var points = 0
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null

    // Backing lists for the unit's abilities, actions, weapons, powers and upgrades
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    /**
     * _abilities holds only abilities from the unit's own profiles, while _allAbilities also
     * collects those that come from upgrades.
     */
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _actions: MutableList<KTAction> = mutableListOf()
    private val _weapons: MutableList<KTWeapon> = mutableListOf()
    private val _powers: MutableList<KTPower> = mutableListOf()
    private val _upgrades: MutableList<KTUpgrade> = mutableListOf()

    /**
     * Source of the stat line: the unit's own operative profile if it has one, otherwise the first
     * upgrade that carries one.
     */
    private var unitProfile: ProfileVO? = null

    var movement = ""
    var actionPointLimit = ""
    var groupActivation = ""
    var defence = ""
    var save = ""
    var wounds = ""
    /**
     * Each read returns a fresh copy of the backing list, so callers cannot change the unit's
     * contents through it.
     */
    var upgrades: List<KTUpgrade> = emptyList()
        get() = _upgrades.toList()
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _allAbilities.toList()
    var actions: List<KTAction> = emptyList()
        get() = _actions.toList()
    var weapons: List<KTWeapon> = emptyList()
        get() = _weapons.toList()
    var powers: List<KTPower> = emptyList()
        get() = _powers.toList()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    override var keywords = mutableListOf<String>()
    override val keywordGroups = mutableMapOf<String, List<String>>()
    override var children: List<GenericUnit> = emptyList()
    override var gameSystem: GameSystem = GameSystem.killTeam2ndEdition

    init {
        populateRules(selection)

        // At the top level, letts walk the top level selection's profiles for
        // all profiles
        val categories: MutableList<CategoryVO> = (selection.categories?.toMutableList()?: mutableListOf())

        // Own profiles are handled before child selections, so an own weapon wins a name clash and
        // an own operative profile beats one from an upgrade.
        selection.profiles?.forEach { profile ->
            when (profile.typeName) {
                // If several own profiles have the operative type, the last one read is kept.
                Keys.KillTeam2e.Profiles.operativeKey -> { unitProfile = profile }
                Keys.KillTeam2e.Profiles.abilitiesKey -> {
                    // Standard ability
                    val ability = KTAbility(profile)
                    _abilities.add(ability)
                    _allAbilities.add(ability)
                 }
                Keys.KillTeam2e.Profiles.uniqueActionsKey -> { _actions.add(KTAction(profile)) }
                Keys.KillTeam2e.Profiles.psychicPowerKey -> { _powers.add(KTPower(profile)) }
                // Weapons are de-duplicated by name: two profiles both named "Bolt pistol" leave
                // only the first.
                Keys.KillTeam2e.Profiles.weaponsKey -> { appendWeaponIfUnique(KTWeapon(profile)) }
                else -> { }
            }
        }

        // On the top level selection, we walk the top level selection's selections
        // for equipment (these should all be profiles?), as well as equipment upgrades or
        // additional ability upgrades (that should be directly related to the unit);
        // categories on the children of the top level selection need to be added to categories
        // on the top level selection as well
        selection.selections?.forEach { selection ->
            val upgrade = KTUpgrade(selection)
            // Only the first upgrade that has an operative profile fills this, and only when no
            // own profile did.
            if (unitProfile == null && upgrade.operativeProfile != null) {
                unitProfile = upgrade.operativeProfile
            }
            _upgrades.add(upgrade)

            upgrade.weapons.forEach { weapon ->
                appendWeaponIfUnique(weapon)
            }

            // Unlike weapons, powers and actions from upgrades are appended without a duplicate
            // check.
            _powers.addAll(upgrade.powers)
            // Upgrade abilities go only into allAbilities, so abilities keeps the unit's own
            // profile abilities alone.
            _allAbilities.addAll(upgrade.abilities)
            _actions.addAll(upgrade.actions)

            // Merge the categories
            val selectionCategories: List<CategoryVO> = selection.categories?.toList()?: emptyList()
            categories.addAll(selectionCategories)
        }

        (unitProfile?.characteristics ?: emptyArray()).forEach {
            when (it.name) {
                Keys.KillTeam2e.Characteristics.movementKey -> { movement = it.value() }
                Keys.KillTeam2e.Characteristics.actionPointLimitKey -> { actionPointLimit = it.value() }
                Keys.KillTeam2e.Characteristics.groupActivationKey -> { groupActivation = it.value() }
                Keys.KillTeam2e.Characteristics.defenceKey -> { defence = it.value() }
                Keys.KillTeam2e.Characteristics.saveKey -> { save = it.value() }
                Keys.KillTeam2e.Characteristics.woundsKey -> { wounds = it.value() }
                else -> { }
            }
        }

        // We also need to interrogate the categories of the selection to populate
        // keywords and captaincy
        categories.forEach {
            if (it.name == Keys.KillTeam2e.Categories.leaderKey) {
                isChief = true
            }
            keywords.add(it.name)
        }

        // primaryCost takes the string form of these points, replacing its "?" default.
        points = calculateCost(selection, Keys.KillTeam2e.Costs.costsPointsNameKey)
        primaryCost = points.toString()
    }

    override fun pinnedAbilities(): List<String> {
        return emptyList()
    }

    override fun battlefieldRoles(): List<String> {
        // Every operative reports the single role "Operative", so group() also returns
        // "Operative".
        return listOf("Operative")
    }

    override fun group(): String {
        return battlefieldRoles().joinToString()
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

    /**
     * Checks the name against a fresh copy of the current weapons, so each add scans every weapon
     * collected so far.
     */
    private fun appendWeaponIfUnique(weapon: KTWeapon) {
        if (weapons.firstOrNull { v -> v.name == weapon.name } == null) {
            _weapons.add(weapon)
        }
    }
}
