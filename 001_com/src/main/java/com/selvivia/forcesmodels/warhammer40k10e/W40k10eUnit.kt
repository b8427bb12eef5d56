/*
 * Turns one parsed roster selection into a 10th-edition unit with deduplicated model profiles,
 * models, weapons, powers, upgrades and abilities, plus role flags, keywords and costs. All the
 * work happens in the init block, in a fixed order: the selection's own profiles, then the unit
 * type, then the child selections, then the categories, and last the power and points costs. Each
 * collection is a private mutable list exposed through a getter that returns a copy, and the
 * append helpers guard those lists by name. The summary methods later read the filled collections
 * to build display strings.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType
import com.selvivia.forcesmodels.W40kStatSummary
import com.selvivia.forcesmodels.warhammer40k.W40kKeywordFilter
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

import kotlin.math.max

/**
 * The optional resources, roster and force only feed the characteristic resolver; with no
 * resources every model, profile, weapon and upgrade built here receives a null resolver.
 */
class W40k10eUnit(
        override val selection: SelectionVO,
        private val resources: RosterEditingResources? = null,
        private val rosterContext: RosterVO? = null,
        private val force: ForceVO? = null
) : GenericUnit(), GameSystemIdentifiableInterface, W40kUnit {

    /**
     * Passes null for all optional context, so the resolver is always null for units built this
     * way.
     */
    constructor(selection: SelectionVO) : this(selection, null, null, null)

    /**
     * Declared above the init block because Kotlin runs property initializers and init blocks in
     * textual order; moving init higher would let it use this resolver and the backing lists
     * before they are assigned.
     */
    private val resolver: CharacteristicResolver? = resources?.let {
        CharacteristicResolver(selection, it, rosterContext, force)
    }

    override val id: String get() = selection.id
    override val name: String get() = selection.name
    /**
     * Always null for this unit type.
     */
    override val count: String? = null
    override var type: UnitType = UnitType.Single
    override var points: Int = 0
    /**
     * Placeholder that init always replaces with the calculated points.
     */
    override var primaryCost: String = "?"
    /**
     * Stays null when the selection has no power cost entry.
     */
    override var secondaryCost: String? = null
    /**
     * Base models come only from the selection's own unit profiles through appendModelIfUnique,
     * while extraModels collects models from child selections and upgrades through processModel.
     */
    override var baseModels: MutableList<W40k10eModel> = mutableListOf()
    override var extraModels: MutableList<W40k10eModel> = mutableListOf()
    /**
     * Gets every non-model upgrade child, including ones with the same name, unlike allUpgrades,
     * which keeps the first by name.
     */
    var upgrades: MutableList<W40k10eUpgrade> = mutableListOf()
    override var rules: MutableList<RuleInterface> = mutableListOf()

    private val _abilities = mutableListOf<AbilityInterface>()
    /**
     * Holds only abilities profiles found directly on this selection; the getter ignores the
     * backing field and returns a fresh copy of _abilities.
     */
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()

    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    override var isEpicHero: Boolean = false
    override var isCharacter: Boolean = false
    override var isBattleline: Boolean = false
    override var isInfantry: Boolean = false
    override var isVehicle: Boolean = false
    override var isMounted: Boolean = false
    override var isMonster: Boolean = false
    override var isBeast: Boolean = false
    override var isDedicatedTransport: Boolean = false
    override var isAgentOfTheImperium: Boolean = false
    override var isLordOfWar: Boolean = false
    override var isFlyer: Boolean = false
    override var hasGrenades: Boolean = false
    override var hasSmoke: Boolean = false
    override var attachedLeaders: List<W40k10eUnit> = listOf()
    override var attachedToUnitName: String? = null
    override var keywords: MutableList<String> = mutableListOf()
    /**
     * Keyed by model name; the first model with a given name and a non-empty keyword list sets the
     * entry.
     */
    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()

    private val _children = mutableListOf<GenericUnit>()
    override var children: List<GenericUnit> = listOf()
        get() = _children.toList()

    override var gameSystem: GameSystem = GameSystem.warhammer40k10thEdition

    private val _allModelProfiles = mutableListOf<W40k10eModelProfile>()
    override var allModelProfiles: List<W40k10eModelProfile> = listOf()
        get() = _allModelProfiles.toList()

    override var allModels: MutableList<W40k10eModel> = mutableListOf()

    private val _allWeapons = mutableListOf<W40k10eWeapon>()
    override var allWeapons: List<W40k10eWeapon> = listOf()
        get() = _allWeapons.toList()
    override fun allRangedWeapons(): List<W40k10eWeapon> =
        _allWeapons.filter { it.classification == W40k10eWeaponType.Ranged }
    override fun allMeleeWeapons(): List<W40k10eWeapon> =
        _allWeapons.filter { it.classification == W40k10eWeaponType.Melee }

    private val _allUpgrades = mutableListOf<W40k10eUpgrade>()
    override var allUpgrades: List<W40k10eUpgrade> = listOf()
        get() = _allUpgrades.toList()

    private val _allPowers = mutableListOf<W40KPower>()
    override var allPowers: List<W40KPower> = listOf()
        get() = _allPowers.toList()

    private val _allAbilities = mutableListOf<AbilityInterface>()
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()

    /**
     * Lowercase ability names listed as fixed strings, including each numbered invulnerable-save
     * and feel-no-pain variant.
     */
    override fun pinnedAbilities(): List<String> = listOf(
        "transport",
        "invulnerable save",
        "invulnerable save (6+)",
        "invulnerable save (5+)",
        "invulnerable save (4+)",
        "invulnerable save (3+)",
        "invulnerable save (2+)",
        "leader",
        "feel no pain",
        "feel no pain 6+",
        "feel no pain 5+",
        "feel no pain 4+"
    )

    val customNotes: String? get() = selection.customNotes
    override val customName: String? get() = selection.customName

    /**
     * The first four roles are independent, so a unit can get several of them; the rest form an
     * else-if chain in which only the first match is added. For example, a unit flagged as both
     * Monster and Vehicle lists only "Monster".
     */
    override fun battlefieldRoles(): List<String> {
        val values = mutableListOf<String>()

        if (isEpicHero) { values.add("Epic Hero") }
        if (isCharacter) { values.add("Character") }
        if (isBattleline) { values.add("Battleline") }
        if (isInfantry) { values.add("Infantry") }

        if (isMonster) { values.add("Monster") }
        else if (isBeast) { values.add("Beast") }
        else if (isVehicle) { values.add("Vehicle") }
        else if (isDedicatedTransport) { values.add("Dedicated Transport") }
        else if (isLordOfWar) { values.add("Lord of War") }
        else if (isAgentOfTheImperium) { values.add("Agent of the Imperium") }
        else if (isTerrain) { values.add("Fortification") }
        else if (isMounted) { values.add("Mounted") }

        return values
    }

    override fun group(): String {
        // Uses joinToString's default ", " separator, so Character plus Infantry gives "Character,
        // Infantry", and a unit with no flags gives an empty string.
        return battlefieldRoles().joinToString()
    }

    override fun hasTrait(): Boolean {
        return allUpgrades.any { it.warlordTrait }
    }

    override fun hasRelic(): Boolean {
        return allUpgrades.any { it.relic }
    }

    /**
     * Always false for this game system.
     */
    override fun hasMountTrait(): Boolean = false

    /**
     * Uniqueness here uses the model's equality through contains. A model that is new also offers
     * its profile for the name-based profile dedupe and is recorded in both baseModels and
     * allModels.
     */
    private fun appendModelIfUnique(model: W40k10eModel, profile: W40k10eModelProfile) {
        if (!allModels.contains(model)) {
            appendModelProfileIfUnique(profile)
            baseModels.add(model)
            allModels.add(model)
        }
    }

    /**
     * The first profile with a given name wins; later profiles with that name are dropped even if
     * their stats differ.
     */
    private fun appendModelProfileIfUnique(modelProfile: W40k10eModelProfile) {
        val existingProfile = allModelProfiles.firstOrNull {
            it.name == modelProfile.name
        }
        if (existingProfile == null) {
            _allModelProfiles.add(modelProfile)
        }
    }

    /**
     * Weapons match on name and range together, so the same name at a different range is a
     * separate entry. A duplicate only adds its count when the unit is already Multiple at the
     * time of the call; in a Single unit it is dropped.
     */
    private fun appendWeaponIfUnique(weapon: W40k10eWeapon) {
        val existingWeapon = allWeapons.firstOrNull {
            it.name == weapon.name && it.range == weapon.range
        }
        if (existingWeapon != null) {
            // multi-model units add up the counts of identical weapons
            if (this.type == UnitType.Multiple) {
                // Matched by name and range, so the count goes onto the weapon that matched.
                val oldWeapon = allWeapons.firstOrNull {
                    it.name == weapon.name && it.range == weapon.range
                }
                // Example: a Multiple unit holds a pistol with count 2, and another with count 3
                // arrives, so the stored count becomes 5.
                oldWeapon?.count = (oldWeapon?.count ?: 0) + weapon.count
            }
        } else {
            _allWeapons.add(weapon)
        }
    }

    /**
     * By default abilities dedupe by name; with useIds they dedupe by id, which is how the grouped
     * flexible abilities are added.
     */
    private fun appendAbilityIfUnique(ability: AbilityInterface, useIds: Boolean = false) {
        val existingAbility = allAbilities.firstOrNull {
            if (useIds) it.id == ability.id else it.name == ability.name
        }
        if (existingAbility == null) {
            _allAbilities.add(ability)
        }
    }

    private fun appendPowerIfUnique(power: W40KPower) {
        val existingPower = allPowers.firstOrNull {
            it.name == power.name
        }
        if (existingPower == null) {
            _allPowers.add(power)
        }
    }

    private fun appendUpgradeIfUnique(upgrade: W40k10eUpgrade) {
        val existingUpgrade = allUpgrades.firstOrNull {
            it.name == upgrade.name
        }
        if (existingUpgrade == null) {
            _allUpgrades.add(upgrade)
        }
    }

    override fun woundsSummary(): String {
        // Entries equal to "n/a" in any letter case are left out before the values are summarised.
        val values = allModelProfiles
            .filter { it.wounds.lowercase() != "n/a" }
            .map { it.wounds }
        return W40kStatSummary.wounds(values)
    }

    /**
     * Collects the movement of every damage-table row of each model, then each model profile's
     * movement, with no "n/a" filtering.
     */
    override fun movementSummary(): String {
        val values = mutableListOf<String>()
        allModels.forEach {
            it.damageTable.forEach { profile ->
                values.add(profile.movement)
            }
        }
        allModelProfiles.forEach {
            values.add(it.movement)
        }
        return W40kStatSummary.movement(values)
    }

    override fun toughnessSummary(): String {
        val values = allModelProfiles
            .filter { it.toughness.lowercase() != "n/a" }
            .map { it.toughness }
        return W40kStatSummary.toughness(values)
    }

    override fun saveSummary(): String {
        val values = allModelProfiles.map { it.save }
        return W40kStatSummary.save(values)
    }

    /**
     * A set removes repeated values, and the plain string sort puts them in ascending order. For
     * example, models with 5+ and 4+ give "4+/5+", "*" sorts ahead of any digit, and the result is
     * null when no model has an invulnerable-save ability.
     */
    override fun invulnerableSaveSummary(): String? {
        val invulnerableSaves = mutableSetOf<String>()

        allModels.forEach { model ->
            model.invulnerableSaveAbility?.let { ability ->
                invulnerableSaves.add(parseInvulnSave(ability))
            }
        }

        val finalSave = invulnerableSaves.toList()
        return if (finalSave.isNotEmpty())
                finalSave.sorted().joinToString("/")
            else null
    }

    /**
     * Searches the ability name first and the value only if the name has no match. setOf keeps
     * insertion order, so the lowest save present wins: a name containing "(4+)" returns "4+", and
     * text holding both "2+" and "4+" returns "2+".
     */
    private fun parseInvulnSave(ability: W40K10eAbility): String {
        setOf("2+", "3+", "4+", "5+", "6+").find { save -> save in ability.name }?.let {
            return it
        }

        setOf("2+", "3+", "4+", "5+", "6+").find { save -> save in ability.value }?.let {
            return it
        }

        // TODO: need good handling of non-standard invulnerable saves
        return "*"
    }

    override fun leadershipSummary(): String {
        val values = allModelProfiles.map { it.leadership }
        return W40kStatSummary.leadership(values)
    }

    override fun objectiveControlSummary(): String {
        val values = allModelProfiles.map { it.objectiveControl }
        return W40kStatSummary.objectiveControl(values)
    }

    /**
     * Used for child models and upgrade models; they go into extraModels and allModels with no
     * uniqueness check.
     */
    private fun processModel(model: W40k10eModel) {
        extraModels.add(model)
        allModels.add(model)
        model.modelProfile?.let {
            appendModelProfileIfUnique(it)
        }
        model.weapons.forEach { weapon ->
            weapon.count = max(weapon.count, selection.number.toIntOrNull() ?: 1)
            appendWeaponIfUnique(weapon)
        }
        model.powers.forEach { power ->
            appendPowerIfUnique(power)
        }
        model.upgrades.forEach { upgrade ->
            appendUpgradeIfUnique(upgrade)
            // A warlord upgrade on any processed model marks the unit as chief.
            if (upgrade.warlord) {
                isChief = true
            }
        }

        model.abilities.forEach { ability ->
            appendAbilityIfUnique(ability)
        }

        if (model.keywords.isNotEmpty() && !keywordGroups.keys.contains(model.name)) {
            keywordGroups[model.name] = model.keywords
        }
    }

    /**
     * The parameter shadows the unit's selection property. The built model and each of its direct
     * sub-models go through processModel; deeper sub-models aren't visited here.
     */
    private fun parseModel(selection: SelectionVO) {
        val model = W40k10eModel(selection, resolver)
        processModel(model)

        model.subModels.forEach { subModel ->
            processModel(subModel)
        }
    }

    init {
        // Rules are populated before any weapon is built, because weapons in the profile loop read
        // the rules list.
        populateRules(selection)

        selection.profiles?.let { profiles ->
            val status = W40k10eModel.profilesAreDamageTable(selection.name, profiles)
            val containsDamageTable = false
            val damageTableFirstProfileName = status.second
            val otherProfiles = mutableMapOf<String, List<ProfileVO>>()

            // Each profile is routed by its type name, and the unit-profile key used here is the
            // 9th-edition one.
            profiles.forEach { profile ->
                if (profile.typeName == Keys.Warhammer40k9e.Profiles.unitProfileTypeKey) {
                    // A model is built from the whole unit selection for every unit profile, not
                    // from the profile alone.
                    val model = W40k10eModel(selection, resolver)
                    val modelProfile = W40k10eModelProfile(profile, selection, resolver)

                    // skip profiles without movement and wounds
                    if (modelProfile.movement == "" && modelProfile.wounds == "") {
                        // A profile is skipped only when movement and wounds are both empty
                        // strings; one of them alone is enough to keep it.
                        return@forEach
                    }

                    appendModelProfileIfUnique(modelProfile)
                    // The model is recorded only when it produces its own model profile, and that
                    // profile is offered for dedupe a second time.
                    model.modelProfile?.let {
                        appendModelIfUnique(model, it)
                    }
                    model.weapons.forEach { weapon ->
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
                } else if (profile.typeName == Keys.Warhammer40k10e.Profiles.abilitiesTypeKey) {
                    val ability = W40K10eAbility(profile)
                    // The ability goes into the selection-level abilities list unconditionally and
                    // into allAbilities only if its name is new.
                    _abilities.add(ability)
                    appendAbilityIfUnique(ability)
                } else if (profile.typeName == Keys.Warhammer40k10e.Profiles.psychicPowerKey) {
                    val power = W40KPower(profile)
                    appendPowerIfUnique(power)
                }

                // process dedicated weapon selections
                else if (profile.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey || profile.typeName == Keys.Warhammer40k10e.Profiles.meleeWeaponsKey) {
                    val weapon = W40k10eWeapon(profile, selection, resolver)
                    // The count takes the selection's number only when it parses as an integer;
                    // otherwise the count set by the weapon's constructor stays.
                    selection.number.toIntOrNull()?.let {
                        weapon.count = it
                    }
                    weapon.populateKeywordRules(rules)
                    appendWeaponIfUnique(weapon)
                } else {
                    // Profiles of any other type are grouped by type name in order of appearance,
                    // so each type becomes one flexible ability.
                    if (otherProfiles.keys.contains(profile.typeName)) {
                        val array = otherProfiles[profile.typeName]!!.toMutableList()
                        array.add(profile)
                        otherProfiles[profile.typeName] = array
                    } else {
                        otherProfiles[profile.typeName] = listOf(profile)
                    }
                }
            }

            // mutableMapOf keeps insertion order, so the flexible abilities are added in the order
            // their types first appeared.
            otherProfiles.keys.forEach { key ->
                val profiles = otherProfiles[key]!!
                val ability = GenericFlexibleAbility(profiles, this.gameSystem)
                appendAbilityIfUnique(ability, useIds = true)
            }
        }

        // A unit-typed selection is always Multiple; otherwise the unit becomes Multiple only when
        // the profile loop found more than one base model. This runs after the profile loop, so
        // weapons merged there never summed counts, while weapons from child selections can.
        if (selection.type == Keys.Warhammer40k10e.Selections.unitKey) {
            this.type = UnitType.Multiple
        } else {
            if (this.baseModels.size > 1) {
                this.type = UnitType.Multiple
            }
        }

        selection.selections?.forEach { selection ->
            when (selection.type) {
                // Accepts both the 10th-edition model key and the 9th-edition unit key as models.
                Keys.Warhammer40k10e.Selections.modelKey, Keys.Warhammer40k9e.Selections.unitKey -> {
                    parseModel(selection)
                }
                Keys.Warhammer40k10e.Selections.upgradeKey -> {
                    // An upgrade-typed child that carries a unit profile is parsed as a model
                    // instead, and then no upgrade object is built for it.
                    var foundInvalidType = false

                    selection.profiles?.let { profiles ->
                        if (profiles.isNotEmpty()) {
                            val vo = profiles.firstOrNull {
                                it.typeName == Keys.Warhammer40k10e.Profiles.unitProfileTypeKey
                            }

                            vo?.let {
                                foundInvalidType = true
                                parseModel(selection)
                                ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                            }
                        }
                    }

                    if (!foundInvalidType) {
                        ForcesLog.d("type: ${selection.type}")
                        // In this branch selection is the child selection from the loop, not the
                        // unit's selection.
                        val upgrade = W40k10eUpgrade(selection, resolver)
                        upgrade.models.forEach {
                            processModel(it)
                        }

                        // The upgrade is added to both lists, with no dedupe in upgrades and name
                        // dedupe in allUpgrades.
                        upgrades.add(upgrade)
                        appendUpgradeIfUnique(upgrade)
                        upgrade.weapons.forEach { weapon ->
                            weapon.count = selection.number.toIntOrNull() ?: 1
                            appendWeaponIfUnique(weapon)
                        }
                        upgrade.abilities.forEach { ability ->
                            appendAbilityIfUnique(ability)
                        }
                        upgrade.power?.let {
                            appendPowerIfUnique(it)
                        }
                        if (upgrade.warlord) {
                            isChief = true
                        }

                        // Keywords inherited from the upgrade's categories are added to the unit's
                        // keyword list.
                        W40kKeywordFilter.appendInheritedKeywords(selection.categories, keywords)
                    }
                }
            }
        }

        selection.categories?.let { categories ->
            categories.forEach { category ->
                if (category.name == Keys.Warhammer40k10e.Categories.epicHeroKey) {
                    isEpicHero = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.grenadesKey) {
                    hasGrenades = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.smokeKey) {
                    hasSmoke = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.flyKey) {
                    isFlyer = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.characterKey) {
                    isCharacter = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.batttlelineKey) {
                    isBattleline = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.infantryKey) {
                    isInfantry = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.vehicleKey) {
                    isVehicle = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.mountedKey) {
                    isMounted = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.monsterKey) {
                    isMonster = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.beastKey) {
                    isBeast = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.dedicatedTransportCategoryKey) {
                    isDedicatedTransport = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.fortificationCategoryKey) {
                    isTerrain = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.lordOfWarCategoryKey) {
                    isLordOfWar = true
                } else if (category.name == Keys.Warhammer40k10e.Categories.agentOfTheImperiumKey) {
                    isAgentOfTheImperium = true
                }
            }

            // The unit's own keywords are added after the child selections have added their
            // inherited keywords.
            W40kKeywordFilter.appendOwnKeywords(categories, keywords)
        }

        // The power cost is looked up with the 9th-edition power key name.
        val powerCostValue = selection.costs?.firstOrNull { it.name == Keys.Warhammer40k9e.Costs.powerKey }

        var additionalDryRunCost = 0
        var basePowerIsZero = false
        var pl = 0

        val powerLevelString = powerCostValue?.value
        // A non-numeric or missing value leaves pl at 0 and basePowerIsZero false; a value such as
        // "5.7" truncates to 5.
        powerLevelString?.toDoubleOrNull()?.let {
            pl = it.toInt()
            basePowerIsZero = (it == 0.0)
        }

        // For a Single unit with zero base power, all base-model powers are summed. Otherwise each
        // base model with power above pl overwrites the extra cost with its difference, so the
        // last such model wins: with pl 5 and powers 8 then 6, the result is 1. Extra models
        // always add their full power.
        if (type == UnitType.Single) {
            baseModels.forEach { model ->
                if (basePowerIsZero) {
                    // make all models in this unit pay for power
                    additionalDryRunCost += model.power
                } else if (model.power > pl) {
                    // find the model that represents the base model
                    // and pay based on an upgrade if any
                    additionalDryRunCost = model.power - pl
                }
            }

            // make all models in this unit pay for power
            extraModels.forEach { model ->
                additionalDryRunCost += model.power
            }
        } else {
            // make all models in this unit pay for power
            extraModels.forEach { model ->
                additionalDryRunCost += model.power
            }
        }

        // Points come from the inherited calculateCost with the points key, and primaryCost is
        // always that number as text.
        points = calculateCost(selection, Keys.Warhammer40k9e.Costs.pointsKey)
        primaryCost = "$points"

        // A numeric power value becomes the truncated level plus the extra cost: "5.0" with an
        // extra cost of 3 gives "8".
        powerCostValue?.let { powerCost ->
            powerCost.value?.let { value ->
                val l = value.toDoubleOrNull()?.let { l ->
                    var pl = l.toInt()
                    pl += additionalDryRunCost
                    secondaryCost = "$pl"
                }

                // l is Unit when the value parsed and null when it didn't, so the raw string is
                // used only for non-numeric power. powerLevelString holds this same value, so the
                // non-null assertion holds.
                l ?: run {
                    secondaryCost = powerLevelString!!
                }
            }
        }
    }
}
