/*
 * Builds a Warhammer 40k 4th edition unit from one parsed roster selection, collecting its models,
 * weapons, powers, upgrades, abilities, damage tables, roles and costs in the constructor. The
 * init block runs in a fixed order: first the selection's own profiles, then its child selections,
 * then rules and categories, and last the points and power costs. Each collected item goes through
 * a private append helper that drops duplicates by name, or by id for grouped abilities, and
 * stores it in a private backing list. The public all* properties return copies of those lists.
 * The order matters: unit type is decided only after the profile pass, and the power cost uses the
 * base/extra model split built by the earlier passes.
 */
package com.selvivia.forcesmodels.warhammer40k4e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class W40k4eUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {

    /**
     * Both id and name read through to the selection on each access instead of being copied.
     */
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override fun pinnedAbilities(): List<String> {
        return emptyList()
    }

    val customNotes: String? get() = selection.customNotes
    override val customName: String? get() = selection.customName
    /**
     * Never assigned in this class, so it stays null.
     */
    override val count: String? = null
    /**
     * Starts as Single and can only be raised to Multiple in init, after the profile pass; so
     * during that pass weapon counts are never merged.
     */
    override var type: UnitType = UnitType.Single

    /**
     * battlefieldRoles holds at most one entry, so this yields that role's label or an empty
     * string.
     */
    override fun group(): String {
        return battlefieldRoles().joinToString()
    }

    /**
     * Checks the deduplicated upgrade list, so one flagged upgrade from either the profile pass or
     * a child selection is enough.
     */
    override fun hasTrait(): Boolean {
        return allUpgrades.any { it.warlordTrait }
    }

    override fun hasRelic(): Boolean {
        return allUpgrades.any { it.relic }
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    var points: Int = 0
    override var primaryCost: String = "?"
    /**
     * Stays "?" when the selection has no power cost; primaryCost is always overwritten in init.
     */
    override var secondaryCost: String = "?"
    /**
     * The getter returns a fresh copy of the private list, so callers see a snapshot and cannot
     * change the unit's own entries.
     */
    var woundTrack: List<GenericFlexibleAbility> = emptyList()
    get() = this._woundTrack.toList()
    /**
     * baseModels is filled only by appendModelIfUnique during the profile pass, and extraModels
     * only by processModel for child selections; the power cost treats the two differently.
     */
    var baseModels: MutableList<W40k4eModel> = mutableListOf()
    var extraModels: MutableList<W40k4eModel> = mutableListOf()
    var upgrades: MutableList<W40k4eUpgrade> = mutableListOf()
    var transport: W40k4eTransport? = null
    var psyker: W40k4ePsyker? = null
    override var rules: MutableList<RuleInterface> = mutableListOf()
    /**
     * Holds every profile of the abilities type, even ones sharing a name, while allAbilities
     * keeps only the first of each name.
     */
    override var abilities: List<AbilityInterface> = emptyList()
    get() = _abilities.toList()
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    /**
     * The role flags are set from category names in init; more than one can be true, but
     * battlefieldRoles reports only the highest-priority one.
     */
    var isHQ: Boolean = false
    var isTroop: Boolean = false
    var isElite: Boolean = false
    var isFastAttack: Boolean = false
    var isHeavySupport: Boolean = false
    var isDedicatedTransport: Boolean = false
    var isAgentOfTheImperium: Boolean = false
    var isLordOfWar: Boolean = false
    var isFlyer: Boolean = false

    /**
     * Starts as a mutable list, which lets init cast it and append unmatched category names in
     * place.
     */
    override var keywords: List<String> = mutableListOf()
    /**
     * Keyed by model name; each name is filled once, from the first model that has non-empty
     * keywords.
     */
    override val keywordGroups = mutableMapOf<String, List<String>>()
    override var children: List<GenericUnit> = emptyList()

    override var gameSystem = GameSystem.warhammer40k4thEdition

    /**
     * Like woundTrack, each all* getter copies its backing list, so every uniqueness check in the
     * append helpers scans a fresh copy.
     */
    var allModelProfiles = listOf<W40k4eModelProfile>()
        get() = _allModelProfiles.toList()

    var allDamageTables = listOf<W40k4eModelProfile>()
        get() = _allDamageTables.toList()

    var allModels = listOf<W40k4eModel>()
        get() = _allModels.toList()

    var allWeapons = listOf<W40k4eWeapon>()
        get() = _allWeapons.toList()

    override var allAbilities = listOf<AbilityInterface>()
        get() = _allAbilities.toList()

    var allExplodes = listOf<GenericFlexibleAbility>()
        get() = _allExplodes.toList()

    var allPsykers = listOf<W40k4ePsyker>()
        get() = _allPsykers.toList()

    var allPowers = listOf<W40k4ePower>()
        get() = _allPowers.toList()

    var allUpgrades = listOf<W40k4eUpgrade>()
        get() = _allUpgrades.toList()

    /**
     * These backing lists are declared above init so they are already initialised when init starts
     * appending to them.
     */
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()

    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _woundTrack = mutableListOf<GenericFlexibleAbility>()
    private val _allModelProfiles = mutableListOf<W40k4eModelProfile>()
    private val _allDamageTables = mutableListOf<W40k4eModelProfile>()
    private val _allModels = mutableListOf<W40k4eModel>()
    private val _allWeapons = mutableListOf<W40k4eWeapon>()
    private val _allExplodes = mutableListOf<GenericFlexibleAbility>()
    private val _allPsykers = mutableListOf<W40k4ePsyker>()
    private val _allPowers = mutableListOf<W40k4ePower>()
    private val _allUpgrades = mutableListOf<W40k4eUpgrade>()

    /**
     * The else-if chain fixes the priority HQ, Troop, Elite, Heavy Support, Fast Attack, Dedicated
     * Transport, Lord of War, Agent, Fortification, Flyer. A unit flagged both Elite and Flyer is
     * reported only as "Elite", and one with no flag gets an empty list.
     */
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()

        if (isHQ) {
            roles.add("HQ")
        } else if (isTroop) {
            roles.add("Troop")
        } else if (isElite) {
            roles.add("Elite")
        } else if (isHeavySupport) {
            roles.add("Heavy Support")
        } else if (isFastAttack) {
            roles.add("Fast Attack")
        } else if (isDedicatedTransport) {
            roles.add("Dedicated Transport")
        } else if (isLordOfWar) {
            roles.add("Lord of War")
        } else if (isAgentOfTheImperium) {
            roles.add("Agent of the Imperium")
        } else if (isTerrain) {
            roles.add("Fortification")
        } else if (isFlyer) {
            roles.add("Flyer")
        }

        return roles
    }

    init {
        selection.profiles?.let { profiles ->
            val dataSheet = W40k4eModel.profilesAreDamageTable(selection.name, profiles)
            val isDamageTable = dataSheet.first
            val firstProfileName = dataSheet.second
            // Collects profiles of any unrecognised type, grouped by type name, so each group
            // later becomes a single ability.
            val tempAbilities = mutableMapOf<String, MutableList<ProfileVO>>()

            profiles.forEach { profile ->
                if (Keys.Warhammer40k4e.Profiles.statProfileTypeKeys.contains(profile.typeName)) {
                    var model: W40k4eModel? = null
                    var modelProfile: W40k4eModelProfile? = null

                    // Without a damage table, every stat profile creates its own model. An empty
                    // profile is skipped entirely, because return@forEach moves on to the next
                    // profile.
                    if (!isDamageTable) {
                        model = W40k4eModel(selection)
                        modelProfile = W40k4eModelProfile(profile)

                        if (!modelProfile.isEmpty()) {
                            appendModelProfileIfUnique(modelProfile)
                        } else {
                            return@forEach
                        }
                    } else {
                        // With a damage table, only the profile named firstProfileName creates a
                        // model. Other stat profiles are kept as model profiles only when exactly
                        // one stat profile exists, and they add nothing else.
                        if (profile.name == firstProfileName) {
                            model = W40k4eModel(selection)
                        } else {
                            val unfilteredProfiles = profiles.filter { it.typeName in Keys.Warhammer40k4e.Profiles.statProfileTypeKeys }

                            if (unfilteredProfiles.size == 1) {
                                modelProfile = W40k4eModelProfile(profile)

                                if (!modelProfile.isEmpty()) {
                                    appendModelProfileIfUnique(modelProfile)
                                } else {
                                    return@forEach
                                }
                            }
                        }
                    }

                    model?.let {
                        // A model whose modelProfile is null is not recorded as a base model, but
                        // its weapons and other parts are still collected.
                        it.modelProfile?.let { mp ->
                            appendModelIfUnique(it, mp)
                        }

                        // type is still Single here, so a weapon whose name is already stored is
                        // dropped rather than having its count added.
                        it.weapons.forEach { w ->
                            appendWeaponIfUnique(w)
                        }

                        it.powers.forEach { p ->
                            appendPowerIfUnique(p)
                        }

                        it.upgrades.forEach { u ->
                            appendUpgradeIfUnique(u)
                        }

                        it.abilities.forEach { a ->
                            appendAbilityIfUnique(a)
                        }

                        it.damageTable.forEach { d ->
                            appendDamageTableIfUnique(d)
                        }

                        // A later transport overwrites an earlier one, here and in the transport
                        // branch below.
                        it.transport?.let { t ->
                            transport = t
                        }
                    }
                } else if (profile.typeName == Keys.Warhammer40k4e.Profiles.woundsTrackKey) {
                    val w = GenericFlexibleAbility(profile, GameSystem.warhammer40k4thEdition)
                    _woundTrack.add(w)
                } else if (profile.typeName == Keys.Warhammer40k4e.Profiles.abilitiesTypeKey) {
                    // Goes into both lists: always into _abilities, but into _allAbilities only if
                    // no ability with that name exists yet.
                    val a = W40K4eAbility(profile)
                    _abilities.add(a)
                    appendAbilityIfUnique(a)
                } else if (profile.typeName == Keys.Warhammer40k4e.Profiles.transportTypeKey) {
                    transport = W40k4eTransport(profile)
                } else if (profile.typeName == Keys.Warhammer40k4e.Profiles.psychicPowerKey) {
                    val power = W40k4ePower(profile)
                    appendPowerIfUnique(power)
                } else if (profile.typeName == Keys.Warhammer40k4e.Profiles.psykerKey) {
                    // The psyker field keeps only the last psyker profile, while _allPsykers
                    // records each one.
                    psyker = W40k4ePsyker(profile)

                    psyker?.let {
                        _allPsykers.add(it)
                    }
                } else if (profile.typeName == Keys.Warhammer40k4e.Profiles.explosionTypeKey) {
                    val explode = GenericFlexibleAbility(profile, GameSystem.warhammer40k4thEdition)
                    _allExplodes.add(explode)
                } else {
                    // The list is copied, extended and stored back, so the map ends with one list
                    // per type name in the order first seen.
                    if (tempAbilities.keys.contains(profile.typeName)) {
                        val newList = tempAbilities[profile.typeName]?.toMutableList()
                        newList?.add(profile)
                        newList?.let { l ->
                            tempAbilities[profile.typeName] = l
                        }
                    } else {
                        val newList = mutableListOf(profile)
                        tempAbilities[profile.typeName] = newList
                    }
                }
            }

            // Grouped abilities are deduplicated by id instead of name, so two groups with equal
            // names can both be kept.
            tempAbilities.keys.forEach { key ->
                tempAbilities[key]?.let { list ->
                    val ga = GenericFlexibleAbility(list, gameSystem)
                    appendAbilityIfUnique(ga, true)
                }
            }
        }

        // A unit-typed selection is always Multiple; otherwise it becomes Multiple only when the
        // profile pass recorded two or more base models.
        if (selection.type == Keys.Warhammer40k4e.Selections.unitKey) {
            type = UnitType.Multiple
        } else {
            if (baseModels.size > 1) {
                type = UnitType.Multiple
            }
        }

        // The loop variable shadows the constructor's selection, so calls inside the loop get the
        // child selection.
        selection.selections?.let { selections ->
            for (selection in selections) {
                if (selection.type == Keys.Warhammer40k4e.Selections.modelKey ||
                    selection.type == Keys.Warhammer40k4e.Selections.unitKey) {
                    parseModel(selection)
                } else if (selection.type == Keys.Warhammer40k4e.Selections.upgradeKey) {
                    // An upgrade that carries a unit profile is treated as a model, and in that
                    // case is not recorded as an upgrade.
                    var isParsedAsUnit = false

                    selection.profiles?.let { profiles ->
                        if (profiles.any()) {
                            profiles.firstOrNull {
                                it.typeName == Keys.Warhammer40k4e.Profiles.unitProfileTypeKey
                            }?.let {
                                isParsedAsUnit = true
                                parseModel(selection)
                                ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                            }
                        }
                    }

                    if (!isParsedAsUnit) {
                        ForcesLog.d("type: ${selection.type}")

                        // Kept in upgrades even when its name is a duplicate; allUpgrades keeps
                        // only the first of each name.
                        val upgrade = W40k4eUpgrade(selection)
                        upgrades.add(upgrade)
                        appendUpgradeIfUnique(upgrade)

                        if (upgrade.weapons.any()) {
                            // Each weapon's count is taken from the child selection's number. For
                            // example "3" gives 3, and a blank or non-numeric value gives 1. With
                            // a Multiple unit, this count is added to an existing weapon of the
                            // same name.
                            upgrade.weapons.forEach { weapon ->
                                weapon.count = selection.number.toIntOrNull() ?: 1
                                appendWeaponIfUnique(weapon)
                            }
                        }

                        upgrade.power?.let { p ->
                            appendPowerIfUnique(p)
                        }

                        // Any warlord upgrade marks the unit as chief; nothing here clears the
                        // flag.
                        if (upgrade.warlord) {
                            isChief = true
                        }
                    }
                }
            }
        }

        populateRules(selection)

        // Each category sets at most one flag, in this order of checks; a category matching no
        // role key becomes a keyword.
        selection.categories?.forEach { cat ->
            if (cat.name == Keys.Warhammer40k4e.Categories.HQCategoryKey) {
                isHQ = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.troopsCategoryKey) {
                isTroop = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.elitesCategoryKey) {
                isElite = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.heavySupportCategoryKey) {
                isHeavySupport = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.fastAttackCategoryKey) {
                isFastAttack = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.dedicatedTransportCategoryKey) {
                isDedicatedTransport = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.lordOfWarCategoryKey) {
                isLordOfWar = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.agentOfTheImperiumKey) {
                isAgentOfTheImperium = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.flyerKey) {
                isFlyer = true
            } else if (cat.name == Keys.Warhammer40k4e.Categories.fortificationCategoryKey) {
                isTerrain = true
            } else {
                (keywords as MutableList<String>).add(cat.name)
            }
        }

        // Only the first cost with the power key is used. basePowerIsZero marks an explicit 0,
        // which changes how base models are counted below.
        val powerCost = selection.costs?.firstOrNull { it.name == Keys.Warhammer40k4e.Costs.powerKey }
        var powerToPts = 0
        var basePowerIsZero = false
        var basePower = 0

        // The integer part is used, so "5.5" gives basePower 5. A non-numeric value leaves
        // basePower at 0 and basePowerIsZero false.
        powerCost?.value?.toDoubleOrNull()?.let {
            basePowerIsZero = it == 0.0
            basePower = it.toInt()
        }

        // Example for a Single unit with basePower 5, one base model of power 7 and one extra
        // model of power 1: powerToPts = (7 - 5) + 1 = 3, so secondaryCost becomes "8". For
        // Multiple units, base models add nothing.
        if (type == UnitType.Single) {
            baseModels.forEach { model ->
                if (basePowerIsZero) {
                    powerToPts += model.power
                } else {
                    // This is an assignment, not a sum, so with several base models the last one
                    // whose power exceeds basePower sets the value.
                    if (model.power > basePower) {
                        powerToPts = model.power - basePower
                    }
                }
            }

            extraModels.forEach { model ->
                powerToPts += model.power
            }
        } else {
            extraModels.forEach { model ->
                powerToPts += model.power
            }
        }

        // The same total is kept as an Int in points and as text in primaryCost.
        points = calculateCost(selection, Keys.Warhammer40k4e.Costs.pointsKey)
        primaryCost = "$points"

        // A numeric power cost becomes its integer part plus powerToPts. A non-numeric value is
        // copied as given, and a missing cost leaves "?".
        powerCost?.value?.let { power ->
            power.toDoubleOrNull()?.let { pulled ->
                val pwr = pulled.toInt() + powerToPts
                secondaryCost = "$pwr"
            } ?: run { secondaryCost = power }
        }
    }

    /**
     * Uniqueness uses the model's own equality. The profile is added first and deduplicated by
     * name, so a new model may reuse an existing profile entry.
     */
    private fun appendModelIfUnique(model: W40k4eModel, profile: W40k4eModelProfile) {
        if (!allModels.contains(model)) {
            appendModelProfileIfUnique(profile)

            baseModels.add(model)
            _allModels.add(model)
        }
    }

    /**
     * Profiles are matched by name; the first one stored wins.
     */
    private fun appendModelProfileIfUnique(modelProfile: W40k4eModelProfile) {
        if (!allModelProfiles.any(){ (it.name == modelProfile.name)} ) {
            _allModelProfiles.add(modelProfile)
        }
    }

    /**
     * Weapons are matched by name. For a Multiple unit the duplicate's count is added to the
     * stored weapon, so two child models with "3" and "2" of one weapon leave a count of 5. For a
     * Single unit the duplicate is dropped.
     */
    private fun appendWeaponIfUnique(weapon: W40k4eWeapon) {
        val duplicate = allWeapons.firstOrNull { it.name == weapon.name }

        if (duplicate == null) {
            _allWeapons.add(weapon)
        } else {
            if (this.type == UnitType.Multiple) {
                duplicate.let {
                    it.count += weapon.count
                }
            }
        }
    }

    /**
     * Compares ids when useIds is true and names otherwise. It scans the whole list without
     * stopping early, and adds the ability only if nothing matched.
     */
    private fun appendAbilityIfUnique(ability: AbilityInterface, useIds: Boolean = false) {
        var exists = false

        allAbilities.forEach {
            if (useIds) {
                if (it.id == ability.id) {
                    exists = true
                }
            } else {
                if (it.name == ability.name) {
                    exists = true
                }
            }
        }

        if (!exists) {
            _allAbilities.add(ability)
        }
    }

    /**
     * Powers, upgrades and damage tables below are all matched by name, keeping the first entry of
     * each name.
     */
    private fun appendPowerIfUnique(power: W40k4ePower) {
        if (!allPowers.any { (it.name == power.name) }) {
            _allPowers.add(power)
        }
    }

    private fun appendUpgradeIfUnique(upgrade: W40k4eUpgrade) {
        if (!allUpgrades.any{ it.name == upgrade.name }) {
            _allUpgrades.add(upgrade)
        }
    }

    private fun appendDamageTableIfUnique(damageTable: W40k4eModelProfile) {
        if (!allDamageTables.any { (it.name == damageTable.name) }) {
            _allDamageTables.add(damageTable)
        }
    }

    /**
     * Unlike appendModelIfUnique, this adds the model to extraModels and _allModels with no
     * uniqueness check, so each child model counts toward the power cost.
     */
    private fun processModel(selection: SelectionVO, model: W40k4eModel) {
        extraModels.add(model)
        _allModels.add(model)
        model.modelProfile?.let {
            appendModelProfileIfUnique(it)
        }

        // The count comes from the child selection's number, defaulting to 1, before
        // deduplication.
        model.weapons.forEach { weapon ->
            weapon.count = selection.number.toIntOrNull() ?: 1
            appendWeaponIfUnique(weapon)
        }

        model.powers.forEach { power ->
            appendPowerIfUnique(power)
        }

        model.upgrades.forEach { upgrade ->
            appendUpgradeIfUnique(upgrade)
        }

        model.abilities.forEach { ability ->
            appendAbilityIfUnique(ability)
        }

        model.damageTable.forEach { damageTable ->
            appendDamageTableIfUnique(damageTable)
        }

        model.transport?.let {
            transport = it
        }

        // The cast relies on keywordGroups having been created as a mutable map; a name already
        // present keeps its first keywords.
        if (!model.keywords.isNullOrEmpty() && !keywordGroups.keys.contains(model.name)) {
            (keywordGroups as MutableMap<String, List<String>>)[model.name] = model.keywords
        }

        model.psyker?.let { p ->
            _allPsykers.add(p)
        }
    }

    /**
     * The model and each of its subModels are processed against the same selection, so they all
     * share its number for weapon counts.
     */
    private fun parseModel(selection: SelectionVO) {
        val model = W40k4eModel(selection)

        processModel(selection, model)

        model.subModels.forEach { subModel ->
            processModel(selection, subModel)
        }
    }
}
