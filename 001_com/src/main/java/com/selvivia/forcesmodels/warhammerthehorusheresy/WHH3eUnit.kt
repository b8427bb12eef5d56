/*
 * Builds one Horus Heresy 3rd edition unit from a parsed selection tree, entirely inside the init
 * block. Init first sorts the selection's own profiles by type name into models, stat-block lists,
 * abilities, powers, traits, gambits, reactions and wargear. It then walks the child selections as
 * models, nested units (built recursively) or upgrades, and folds each nested unit's aggregated
 * lists into this one. Last, it reads the categories into role flags and keywords and sums the
 * points. Private working lists hold the state, their public getters return copies, and every
 * append goes through a helper that drops repeats by name or by equality.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.StatSummaryFormat
import com.selvivia.forcesmodels.UnitType
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower
import com.selvivia.forcesmodels.warhammer40k9e.W40KPsyker
import com.selvivia.forcesmodels.warhammer40k9e.W40KTransport

/**
 * All derived state is filled once by init; nothing here rebuilds it if the selection changes
 * later.
 */
class WHH3eUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val id get() = selection.id
    override val name get() = selection.name
    override val count: String? = null
    val customNotes: String? get() = selection.customNotes
    override val customName: String? get() = selection.customName
    /**
     * Assigned at the start of init; it controls whether appendWeaponIfUnique sums counts of
     * same-named weapons.
     */
    override val type: UnitType
    /**
     * Set at the end of init from calculateCost with the points key; primaryCost holds the same
     * number as text.
     */
    var points = 0
    override var primaryCost: String = ""
    override val secondaryCost: String? = null
    /**
     * The getter returns a snapshot of _subUnits, the units built from child selections of unit
     * type.
     */
    var subUnits = listOf<WHH3eUnit>()
        get() = _subUnits.toList()
    /**
     * baseModels come from the selection's own model profiles; extraModels come from model-typed
     * children and from upgrade-typed children that carry a unit or vehicle profile.
     */
    var baseModels = mutableListOf<WHH3eModel>()
    var extraModels = mutableListOf<WHH3eModel>()
    /**
     * Filled from profiles of the wounds-track type, one entry per profile in selection order.
     */
    var woundTrack = listOf<GenericFlexibleAbility>()
        get() = _woundTrack.toList()
    var upgrades = mutableListOf<WHH3eUpgrade>()
    /**
     * If several transport or psyker profiles appear, the last one parsed is kept; every psyker is
     * also recorded in allPsykers.
     */
    var transport: W40KTransport? = null
    var psyker: W40KPsyker? = null
    /**
     * Exposed as a mutable list; the appends in this class keep at most one rule per name.
     */
    override var rules = mutableListOf<RuleInterface>()
    override var abilities = listOf<AbilityInterface>()
        get() = _abilities.toList()
    /**
     * Turned on in init when any upgrade-typed child reports warlord.
     */
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    /**
     * Role flags are set from category names in init; battlefieldRoles reports only the first true
     * flag in its own order.
     */
    var isHQ = false
    var isElite = false
    var isFastAttack = false
    var isHeavySupport = false
    var isLordOfWar = false
    var isVehicle = false
    var isTroop = false
    /**
     * Keywords are appended as categories are read, with no duplicate check, from both this
     * selection and its upgrade children.
     */
    override var keywords = mutableListOf<String>()
    /**
     * This class never adds entries, so it stays empty.
     */
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    /**
     * Holds the same sub-unit objects as subUnits, typed as GenericUnit.
     */
    override var children: List<GenericUnit> = listOf()
        get() = _children.toList()
    override var gameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition
    /**
     * Collected from psychic weapon profiles, from upgrades' psychicWeapons and, by name, from
     * nested units.
     */
    var allPsychicWeapons = listOf<WHH3eWeapon>()
        get() = _allPsychicWeapons.toList()

    /**
     * Gives an empty list when the selection has no child selections.
     */
    val childSelections: List<SelectionVO> get() = selection.selections?.toList() ?: emptyList()

    /**
     * True when any of the six profile lists is non-empty; each check goes through a getter that
     * copies its list.
     */
    val hasStatBlock: Boolean
        get() {
            return (allModelProfiles.isNotEmpty() ||
                    allVehicleProfiles.isNotEmpty() ||
                    allKnightProfiles.isNotEmpty() ||
                    allTitanProfiles.isNotEmpty() ||
                    allOrdinatusProfiles.isNotEmpty() ||
                    allFortificationProfiles.isNotEmpty())
        }

    var allModelProfiles = listOf<WHH3eModelProfile>()
        get() = _allModelProfiles.toList()
    var allVehicleProfiles = listOf<WHH3eVehicleProfile>()
        get() = _allVehicleProfiles.toList()
    var allKnightProfiles = listOf<WHH3eKnightProfile>()
        get() = _allKnightProfiles.toList()
    var allTitanProfiles = listOf<WHH3eTitanProfile>()
        get() = _allTitanProfiles.toList()
    var allOrdinatusProfiles = listOf<WHH3eOrdinatusProfile>()
        get() = _allOrdinatusProfiles.toList()
    var allFortificationProfiles = listOf<WHH3eFortificationProfile>()
        get() = _allFortificationProfiles.toList()
    var allModels = listOf<WHH3eModel>()
        get() = _allModels.toList()
    var allWeapons = listOf<WHH3eWeapon>()
        get() = _allWeapons.toList()
    var allUpgrades = listOf<WHH3eUpgrade>()
        get() = _allUpgrades.toList()
    /**
     * Unlike most aggregates, allPowers and allPsykers are exposed directly as mutable lists.
     */
    var allPowers = mutableListOf<W40KPower>()
    override var allAbilities = listOf<AbilityInterface>()
        get() = _allAbilities.toList()
    var allPsykers = mutableListOf<W40KPsyker>()
    var allExplodes = listOf<GenericFlexibleAbility>()
        get() = _allExplodes.toList()

    var traits: List<WHH3eTrait> = listOf()
        get() = _traits.toList()
    /**
     * Holds the name of the last trait marked as allegiance, or null if none was seen.
     */
    var allegiance: String? = null
    var gambits: List<WHH3eGambit> = listOf()
        get() = _gambits.toList()
    var reactions: List<WHH3eReaction> = listOf()
        get() = _reactions.toList()
    var wargear: List<WHH3eWargear> = listOf()
        get() = _wargear.toList()

    // Working lists; the public list properties above return copies of these.
    private var _traits = mutableListOf<WHH3eTrait>()
    private var _gambits = mutableListOf<WHH3eGambit>()
    private var _reactions = mutableListOf<WHH3eReaction>()
    private var _wargear = mutableListOf<WHH3eWargear>()
    private var _abilities = mutableListOf<AbilityInterface>()
    private var _allAbilities = mutableListOf<AbilityInterface>()
    private var _allPsychicWeapons = mutableListOf<WHH3eWeapon>()
    private var _allExplodes = mutableListOf<GenericFlexibleAbility>()
    private var _subUnits = mutableListOf<WHH3eUnit>()
    private var _allUpgrades = mutableListOf<WHH3eUpgrade>()
    private var _allWeapons = mutableListOf<WHH3eWeapon>()
    private var _woundTrack = mutableListOf<GenericFlexibleAbility>()
    private var _allModelProfiles = mutableListOf<WHH3eModelProfile>()
    private var _allModels = mutableListOf<WHH3eModel>()
    private var _children = mutableListOf<GenericUnit>()
    private var _allVehicleProfiles = mutableListOf<WHH3eVehicleProfile>()
    private var _allKnightProfiles = mutableListOf<WHH3eKnightProfile>()
    private var _allTitanProfiles = mutableListOf<WHH3eTitanProfile>()
    private var _allOrdinatusProfiles = mutableListOf<WHH3eOrdinatusProfile>()
    private var _allFortificationProfiles = mutableListOf<WHH3eFortificationProfile>()

    /**
     * Trait names come first, then at most one role label, since the when stops at the first true
     * flag. Example: traits [Fearless] with both isHQ and isElite true gives [Fearless, HQ].
     */
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()

        traits.forEach { roles.add(it.name) }
        when {
            isHQ -> roles.add("HQ")
            isElite -> roles.add("Elite")
            isHeavySupport -> roles.add("Heavy Support")
            isFastAttack -> roles.add("Fast Attack")
            isLordOfWar -> roles.add("Lord of War")
            isTerrain -> roles.add("Fortification")
            isVehicle -> roles.add("Vehicle")
            isTroop -> roles.add("Troop")
        }
        return roles
    }

    /**
     * joinToString uses ", " as its separator, so the example above becomes "Fearless, HQ".
     */
    override fun group(): String = battlefieldRoles().joinToString()

    override fun pinnedAbilities(): List<String> = listOf()

    /**
     * Reads the aggregated upgrades, so a warlord trait or relic on a nested unit also counts.
     */
    override fun hasTrait(): Boolean = allUpgrades.any { it.warlordTrait }

    override fun hasRelic(): Boolean = allUpgrades.any { it.relic }

    override fun hasMountTrait(): Boolean = false

    /**
     * Runs after every property initializer above it, so the private working lists already exist
     * when the helpers are called here.
     */
    init {
        // A selection typed with the unit key is Multiple; every other type is Single.
        type = if (selection.type == Keys.WarhammerTheHorusHeresy.Selections.unitKey)
            UnitType.Multiple else
            UnitType.Single

        selection.profiles?.forEach { profileVO ->
            val typeName = profileVO.typeName.removePrefix(" ")
            if (typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.profileTypeKey) {
                // The model is built from the whole selection, not just this profile, so each
                // matching profile adds another base model.
                val profile = WHH3eModel(selection)
                val modelProfile = WHH3eModelProfile(profileVO)
                if (typeName != Keys.WarhammerTheHorusHeresy3rd.Profiles.vehicleProfileTypeKey) {
                    appendModelProfileIfUnique(modelProfile)
                }
                baseModels.add(profile)
                _allModels.add(profile)
                if (typeName != Keys.WarhammerTheHorusHeresy3rd.Profiles.vehicleProfileTypeKey) {
                    appendModelProfileIfUnique(modelProfile)
                }
                // The model's own weapons, powers, upgrades and abilities are then merged through
                // the deduplicating helpers.
                profile.vehicleProfile?.let { _allVehicleProfiles.add(it) }
                profile.weapons.forEach { appendWeaponIfUnique(it) }
                profile.powers.forEach { appendPowerIfUnique(it) }
                profile.upgrades.forEach { appendUpgradeIfUnique(it) }
                profile.abilities.forEach { appendAbilityIfUnique(it) }
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy.Profiles.woundsTrackKey) {
                _woundTrack.add(GenericFlexibleAbility(profileVO, GameSystem.warhammerTheHorusHeresy3rdEdition))
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy.Profiles.abilitiesTypeKey) {
                val ability = W40K9eAbility(profileVO)
                // An ability from the unit's own profile goes into both the unit-level list and
                // the aggregated list.
                _abilities.add(ability)
                appendAbilityIfUnique(ability)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy.Profiles.transportTypeKey) {
                transport = W40KTransport(profileVO)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psychicPowerKey) {
                val power = W40KPower(profileVO)
                appendPowerIfUnique(power)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psykerKey) {
                psyker = W40KPsyker(profileVO)
                allPsykers.add(psyker!!)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.psychicWeaponTypeKey) {
                val pw = WHH3eWeapon(profileVO)
                _allPsychicWeapons.add(pw)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.traitsTypeKey) {
                val trait = WHH3eTrait(profileVO)
                appendTraitIfUnique(trait)
                // A later allegiance trait overwrites an earlier one.
                if (trait.isAllegiance) allegiance = trait.name
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.gambitTypeKey) {
                val gambit = WHH3eGambit(profileVO)
                appendGambitIfUnique(gambit)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.reactionTypeKey) {
                val reaction = WHH3eReaction(profileVO)
                appendReactionIfUnique(reaction)
            } else if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.wargearTypeKey) {
                val item = WHH3eWargear(profileVO)
                appendWargearIfUnique(item)
            } else if (typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.knightTypeKey) {
                val profile = WHH3eKnightProfile(profileVO)
                // Knight, ordinatus and fortification profiles are deduplicated by equality, not
                // by name.
                if (!_allKnightProfiles.contains(profile)) {
                    _allKnightProfiles.add(profile)
                }
            } else if (Keys.WarhammerTheHorusHeresy3rd.Profiles.titanTypeKeys.contains(typeName)) {
                val profile = WHH3eTitanProfile(profileVO)
                if (!_allTitanProfiles.contains(profile)) {
                    _allTitanProfiles.add(profile)
                }
                // The list is re-sorted after every insertion, so it is ordered by sortOrder
                // whenever it is read.
                _allTitanProfiles.sortBy { it.sortOrder }
            } else if (Keys.WarhammerTheHorusHeresy3rd.Profiles.ordinatusTypeKeys.contains(typeName)) {
                val profile = WHH3eOrdinatusProfile(profileVO)
                if (!_allOrdinatusProfiles.contains(profile)) {
                    _allOrdinatusProfiles.add(profile)
                }
                _allOrdinatusProfiles.sortBy { it.sortOrder }
            } else if (typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.fortificationTypeKey) {
                val profile = WHH3eFortificationProfile(profileVO)
                if (!_allFortificationProfiles.contains(profile)) {
                    _allFortificationProfiles.add(profile)
                }
            }
        }

        // Child selections whose type is not model, unit or upgrade are ignored.
        selection.selections?.let { selections ->
            for (subSelection in selections) {
                if (subSelection.type == Keys.WarhammerTheHorusHeresy.Selections.modelKey) {
                    val model = WHH3eModel(subSelection)
                    extraModels.add(model)
                    _allModels.add(model)
                    model.modelProfile?.let { appendModelProfileIfUnique(it) }
                    model.vehicleProfile?.let { _allVehicleProfiles.add(it) }
                    // Picks up the model's knight, titan, ordinatus and fortification stat blocks.
                    appendStatBlocksOf(model)
                    model.rules.forEach { rule -> appendRuleIfUnique(rule) }
                    model.weapons.forEach { weapon -> appendWeaponIfUnique(weapon) }
                    model.upgrades.forEach { upgrade -> appendUpgradeIfUnique(upgrade) }
                    model.wargear.forEach { item -> appendWargearIfUnique(item) }
                    model.abilities.forEach { appendAbilityIfUnique(it) }
                    model.psyker?.let { allPsykers.add(it) }
                } else if (subSelection.type == Keys.WarhammerTheHorusHeresy.Selections.unitKey) {
                    // The nested unit's init runs in full here, so its aggregated lists are
                    // complete before they are merged below.
                    val subUnit = WHH3eUnit(subSelection)
                    _subUnits.add(subUnit)
                    _children.add(subUnit)
                    // Sub-unit rules are merged by name, the same test appendRuleIfUnique uses.
                    subUnit.rules.forEach { r -> if (rules.none { it.name == r.name }) rules.add(r) }
                    appendCardContentsOf(subUnit)
                } else if (subSelection.type == Keys.WarhammerTheHorusHeresy.Selections.upgradeKey) {
                    // Stays false unless the upgrade carries a unit profile, and then it keeps the
                    // selection out of the upgrade path.
                    var skipBecauseUnitType = false

                    // Selections typed as upgrades that carry a unit or vehicle profile are parsed as models.
                    subSelection.profiles?.let { profiles ->
                        if (profiles.isNotEmpty()) {
                            // Matches the unit profile key or any type name containing "vehicle"
                            // in any case, such as "Vehicle Profile".
                            val unitProfile = profiles.firstOrNull { p ->
                                p.typeName == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey
                                        || p.typeName.lowercase().contains("vehicle")
                            }
                            if (unitProfile != null) {
                                skipBecauseUnitType = true
                                val model = WHH3eModel(subSelection)
                                extraModels.add(model)
                                _allModels.add(model)
                                model.modelProfile?.let { appendModelProfileIfUnique(it) }
                                model.vehicleProfile?.let { _allVehicleProfiles.add(it) }
                                appendStatBlocksOf(model)
                                model.rules.forEach { rule -> appendRuleIfUnique(rule) }
                                model.weapons.forEach { weapon -> appendWeaponIfUnique(weapon) }
                                model.upgrades.forEach { upgrade -> appendUpgradeIfUnique(upgrade) }
                                model.wargear.forEach { item -> appendWargearIfUnique(item) }
                                model.abilities.forEach { appendAbilityIfUnique(it) }
                                model.psyker?.let { allPsykers.add(it) }
                                ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                            }
                        }
                    }

                    if (!skipBecauseUnitType) {
                        // An upgrade's categories become keywords of this unit.
                        subSelection.categories?.forEach { category ->
                            keywords.add(category.name)
                        }
                        val subUpgrade = WHH3eUpgrade(subSelection)
                        upgrades.add(subUpgrade)
                        appendUpgradeIfUnique(subUpgrade)
                        // Psychic weapons from upgrades are added without a name check.
                        _allPsychicWeapons.addAll(subUpgrade.psychicWeapons)
                        if (subUpgrade.weapons.isNotEmpty()) {
                            subUpgrade.weapons.forEach { weapon ->
                                weapon.count = subSelection.number.toIntOrNull() ?: 1
                                appendWeaponIfUnique(weapon)
                            }
                        }
                        subUpgrade.rules.forEach { rule -> appendRuleIfUnique(rule) }
                        // Wargear profiles on the upgrade are also added directly; the equality
                        // check in appendWargearIfUnique keeps repeats out.
                        subSelection.profiles?.forEach { profileVO ->
                            if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.wargearTypeKey) {
                                val item = WHH3eWargear(profileVO)
                                appendWargearIfUnique(item)
                            }
                        }

                        // A warlord upgrade marks the whole unit as chief.
                        if (subUpgrade.warlord) {
                            isChief = true
                        }
                    }
                }
            }
        }

        populateRules(selection)

        // Each category takes the first matching branch. Role keys match as substrings,
        // fortification needs an exact match and adds no keyword, and the vehicle test runs last,
        // so a name holding both a role key and "vehicle" only sets the role flag.
        selection.categories?.forEach { category ->
            when {
                category.name.contains(Keys.WarhammerTheHorusHeresy.Categories.HQCategoryKey) -> {
                    isHQ = true
                    keywords.add(category.name)
                }

                category.name.contains(Keys.WarhammerTheHorusHeresy.Categories.elitesCategoryKey) -> {
                    isElite = true
                    keywords.add(category.name)
                }

                category.name.contains(Keys.WarhammerTheHorusHeresy.Categories.heavySupportCategoryKey) -> {
                    isHeavySupport = true
                    keywords.add(category.name)
                }

                category.name.contains(Keys.WarhammerTheHorusHeresy.Categories.fastAttackCategoryKey) -> {
                    isFastAttack = true
                    keywords.add(category.name)
                }

                category.name.contains(Keys.WarhammerTheHorusHeresy.Categories.lordOfWarCategoryKey) -> {
                    isLordOfWar = true
                    keywords.add(category.name)
                }

                category.name.contains(Keys.WarhammerTheHorusHeresy.Categories.troopsCategoryKey) -> {
                    isTroop = true
                    keywords.add(category.name)
                }

                category.name == Keys.WarhammerTheHorusHeresy.Categories.fortificationCategoryKey -> {
                    isTerrain = true
                }

                category.name.lowercase().contains("vehicle") -> {
                    isVehicle = true
                    keywords.add(category.name)
                }

                else -> keywords.add(category.name)
            }
        }

        // The point total is computed once here and is not recomputed when lists change afterward.
        points = calculateCost(selection, Keys.WarhammerTheHorusHeresy3rd.Costs.pointsKey)
        primaryCost = points.toString()
    }

    // MARK: Aggregate summary list builders
    private fun appendStatBlocksOf(model: WHH3eModel) {
        // Titan and ordinatus profiles added here are not re-sorted, unlike those parsed from the
        // unit's own profiles.
        model.knightProfile?.let { kp -> if (!_allKnightProfiles.contains(kp)) _allKnightProfiles.add(kp) }
        model.titanProfiles.forEach { tp -> if (!_allTitanProfiles.contains(tp)) _allTitanProfiles.add(tp) }
        model.ordinatusProfiles.forEach { op -> if (!_allOrdinatusProfiles.contains(op)) _allOrdinatusProfiles.add(op) }
        model.fortificationProfile?.let { fp -> if (!_allFortificationProfiles.contains(fp)) _allFortificationProfiles.add(fp) }
    }

    /**
     * Folds a fully built nested unit's aggregates into this unit. Models are added without a
     * duplicate check; every other list goes through an equality or name test.
     */
    private fun appendCardContentsOf(child: WHH3eUnit) {
        _allModels.addAll(child.allModels)
        child.allModelProfiles.forEach { mp -> appendModelProfileIfUnique(mp) }
        child.allVehicleProfiles.forEach { vp -> if (!_allVehicleProfiles.contains(vp)) _allVehicleProfiles.add(vp) }
        child.allKnightProfiles.forEach { kp -> if (!_allKnightProfiles.contains(kp)) _allKnightProfiles.add(kp) }
        child.allTitanProfiles.forEach { tp -> if (!_allTitanProfiles.contains(tp)) _allTitanProfiles.add(tp) }
        child.allOrdinatusProfiles.forEach { op -> if (!_allOrdinatusProfiles.contains(op)) _allOrdinatusProfiles.add(op) }
        child.allFortificationProfiles.forEach { fp -> if (!_allFortificationProfiles.contains(fp)) _allFortificationProfiles.add(fp) }
        // Weapons are passed as copies, so count additions made later on this unit change its own
        // entries and not the nested unit's objects.
        child.allWeapons.forEach { w -> appendWeaponIfUnique(w.copy()) }
        child.allPsychicWeapons.forEach { pw ->
            if (_allPsychicWeapons.none { it.name == pw.name }) _allPsychicWeapons.add(pw.copy())
        }
        child.wargear.forEach { wg -> appendWargearIfUnique(wg) }
        child.allUpgrades.forEach { u -> appendUpgradeIfUnique(u) }
        // Abilities are matched by name inline because appendAbilityIfUnique only accepts
        // W40K9eAbility, while the child exposes AbilityInterface.
        child.allAbilities.forEach { a -> if (_allAbilities.none { it.name == a.name }) _allAbilities.add(a) }
        child.allPowers.forEach { pw -> appendPowerIfUnique(pw) }
        allPsykers.addAll(child.allPsykers)
    }

    /**
     * The contains test runs on the copied list, which has the same elements as _allModelProfiles.
     */
    private fun appendModelProfileIfUnique(modelProfile: WHH3eModelProfile) {
        if (!allModelProfiles.contains(modelProfile)) {
            _allModelProfiles.add(modelProfile)
        }
    }

    /**
     * Weapons are matched by name. On a Multiple unit a repeat adds its count to the existing
     * entry; on a Single unit the first entry is kept unchanged.
     */
    private fun appendWeaponIfUnique(weapon: WHH3eWeapon) {
        val match = allWeapons.firstOrNull { it.name == weapon.name }
        if (match == null) {
            _allWeapons.add(weapon)
        } else{
            if (type == UnitType.Multiple) {
                // The copy from allWeapons holds the same weapon objects, so raising count here
                // changes the entry stored in _allWeapons.
                allWeapons.find { it.name == weapon.name }?.let { it.count += weapon.count }
            }
        }
    }

    /**
     * Only the first ability of a given name is kept, so later same-named abilities are dropped
     * even if their text differs.
     */
    private fun appendAbilityIfUnique(ability: W40K9eAbility) {
        if (allAbilities.none { it.name == ability.name }) {
            _allAbilities.add(ability)
        }
    }

    /**
     * Powers are matched by name against the mutable list itself.
     */
    private fun appendPowerIfUnique(power: W40KPower) {
        if (allPowers.none { it.name == power.name }) {
            allPowers.add(power)
        }
    }

    /**
     * Example: an upgrade whose two profiles are both wargear adds two wargear entries and no
     * upgrade. An upgrade with no profiles, or with any profile of another type, is handled as a
     * real upgrade and matched by name.
     */
    private fun appendUpgradeIfUnique(upgrade: WHH3eUpgrade) {
        // Wargear-only selections are not true upgrades — promote them directly to wargear
        val profiles = upgrade.selection.profiles
        val isWargearOnly = profiles != null && profiles.isNotEmpty() && profiles.all { it.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.wargearTypeKey }
        if (isWargearOnly) {
            upgrade.selection.profiles?.forEach { profileVO ->
                if (profileVO.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.wargearTypeKey) {
                    val item = WHH3eWargear(profileVO)
                    appendWargearIfUnique(item)
                }
            }
            return
        }
        if (allUpgrades.none { it.name == upgrade.name }) {
            _allUpgrades.add(upgrade)
        }
    }

    /**
     * The first rule of a given name wins; later rules with that name are dropped.
     */
    private fun appendRuleIfUnique(rule: RuleInterface) {
        if (rules.none { it.name == rule.name }) {
            rules.add(rule)
        }
    }

    /**
     * Traits, gambits, reactions and wargear are deduplicated by equality of the parsed objects.
     */
    private fun appendTraitIfUnique(trait: WHH3eTrait) {
        if (!_traits.contains(trait)) _traits.add(trait)
    }

    private fun appendGambitIfUnique(gambit: WHH3eGambit) {
        if (!_gambits.contains(gambit)) _gambits.add(gambit)
    }

    private fun appendReactionIfUnique(reaction: WHH3eReaction) {
        if (!_reactions.contains(reaction)) _reactions.add(reaction)
    }

    private fun appendWargearIfUnique(wargear: WHH3eWargear) {
        if (!_wargear.contains(wargear)) {
            _wargear.add(wargear)
        }
    }

    /**
     * Profiles whose wounds read "n/a" in any case are left out before the values are formatted.
     */
    fun woundsSummary(): String {
        val values = allModelProfiles.filter { it.wounds.lowercase() != "n/a" }.map { it.wounds }
        return StatSummaryFormat.numericDescending(values)
    }

    /**
     * Collects the movement of every damage-table row of every model plus every model profile's
     * movement, with no "n/a" filter.
     */
    fun movementSummary(): String {
        val values = buildList {
            allModels.forEach { model ->
                model.damageTable.forEach { dt -> add(dt.movement) }
            }
            allModelProfiles.forEach { mp ->
                add(mp.movement)
            }
        }
        return StatSummaryFormat.numericDescending(values)
    }

    /**
     * Toughness also drops "n/a" values; save and leadership below pass every profile's value
     * through unfiltered.
     */
    fun toughnessSummary(): String {
        val values = allModelProfiles.filter { it.toughness.lowercase() != "n/a" }.map { it.toughness }
        return StatSummaryFormat.numericAscending(values)
    }

    fun saveSummary(): String {
        val values = allModelProfiles.map { it.save }
        return StatSummaryFormat.numericAscending(values)
    }

    fun leadershipSummary(): String {
        val values = allModelProfiles.map { it.leadership }
        return StatSummaryFormat.numericDescending(values)
    }
}
