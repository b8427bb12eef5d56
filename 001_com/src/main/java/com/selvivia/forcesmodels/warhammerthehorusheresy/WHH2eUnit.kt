/*
 * Builds one Horus Heresy unit from a parsed roster selection, with all parsing done in the
 * constructor. The init block reads the selection's own profiles, then its child selections
 * (models, nested units and upgrades), then its categories and point cost. Each step fills private
 * mutable lists, and the public properties return copies of those lists. Nested unit selections
 * become child WHH2eUnit instances, built recursively before the parent merges their rules. The
 * appendIfUnique overloads keep weapons, abilities, powers, upgrades and rules unique by name, and
 * for multi-model units they sum weapon counts; the summary getters turn the collected profiles
 * into display strings.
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

//
// region WHH2.0 Unit type
//

class WHH2eUnit(
        override val selection: SelectionVO,
        val version: HHVersion = HHVersion.SECOND_EDITION
    ) : GenericUnit(), GameSystemIdentifiableInterface {

    override val id get() = selection.id
    override val name get() = selection.name
    val customNotes get() = selection.customNotes
    override val customName get() = selection.customName

    override val count: String? = null
    /**
     * A selection whose type is the unit key is treated as a multi-model unit, and this controls
     * whether duplicate weapons are summed in the weapon appendIfUnique overload.
     */
    override val type: UnitType = if (selection.type == Keys.WarhammerTheHorusHeresy.Selections.unitKey)
        UnitType.Multiple else UnitType.Single
    /**
     * This has no initializer, so it must be assigned before init ends; the last line of init sets
     * it from the computed points.
     */
    override val primaryCost: String
    override val secondaryCost: String? = null

    /**
     * The getter ignores the backing field and returns a fresh copy of _subUnits on each read, so
     * a caller holding the list sees no later additions, and assigning this property has no effect
     * on what is read.
     */
    var subUnits: List<WHH2eUnit> = listOf()
        get() = _subUnits.toList()

    /**
     * Holds models built from this selection's own model or vehicle profiles, while extraModels
     * holds models from child model selections; both also go into _allModels.
     */
    var baseModels: MutableList<WHH2eModel> = mutableListOf()
    var extraModels: MutableList<WHH2eModel> = mutableListOf()

    var woundTrack: List<GenericFlexibleAbility> = listOf()
        get() = _woundTrack.toList()

    var upgrades: MutableList<WHH2eUpgrade> = mutableListOf()

    var transport: W40KTransport? = null

    var psyker: W40KPsyker? = null

    var points: Int = 0

    override var rules: MutableList<RuleInterface> = mutableListOf()

    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()

    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false

    var isHQ: Boolean = false
    var isElite: Boolean = false
    var isFastAttack: Boolean = false
    var isHeavySupport: Boolean = false
    var isLordOfWar: Boolean = false
    var isVehicle: Boolean = false
    var isTroop: Boolean = false

    override var keywords: MutableList<String> = mutableListOf()
    /**
     * Nothing in this class writes entries into this map, so it stays empty unless another part of
     * the program changes it.
     */
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = listOf()
        get() = _children.toList()

    override var gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition

    // AGGRAGATIONS
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    var allPsychicWeapons: List<WHH2eWeapon> = listOf()
        get() = _allPsychicWeapons.toList()
    var allModelProfiles: List<WHH2eModelProfile> = listOf()
        get() = _allModelProfiles.toList()
    var allVehicleProfiles: List<WHH2eVehicleProfile> = listOf()
        get() = _allVehicleProfiles.toList()
    var allModels: List<WHH2eModel> = listOf()
        get() = _allModels.toList()
    var allWeapons: List<WHH2eWeapon> = listOf()
        get() = _allWeapons.toList()
    var allUpgrades: List<WHH2eUpgrade> = listOf()
        get() = _allUpgrades.toList()
    /**
     * Unlike the other aggregates, this is the live list and not a copy, so the power overload of
     * appendIfUnique adds straight into it.
     */
    var allPowers: MutableList<W40KPower> = mutableListOf()
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()
    var allPsykers: MutableList<W40KPsyker> = mutableListOf()
    var allExplodes: List<GenericFlexibleAbility> = listOf()
        get() = _allExplodes.toList()

    /**
     * The private lists from here down are declared above the init block, so they exist before
     * init fills them; moving init above them would make the getters and helpers touch
     * uninitialized properties.
     */
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allPsychicWeapons: MutableList<WHH2eWeapon> = mutableListOf()
    private val _allExplodes: MutableList<GenericFlexibleAbility> = mutableListOf()

    // INTERNALS
    private val _subUnits: MutableList<WHH2eUnit> = mutableListOf()
    private val _allUpgrades: MutableList<WHH2eUpgrade> = mutableListOf()
    private val _allWeapons: MutableList<WHH2eWeapon> = mutableListOf()
    private val _woundTrack: MutableList<GenericFlexibleAbility> = mutableListOf()

    private val _allModelProfiles: MutableList<WHH2eModelProfile> = mutableListOf()
    private val _allModels: MutableList<WHH2eModel> = mutableListOf()
    private val _children: MutableList<GenericUnit> = mutableListOf()
    private val _allVehicleProfiles: MutableList<WHH2eVehicleProfile> = mutableListOf()

    override fun pinnedAbilities(): List<String> {
        return listOf()
    }
    /**
     * At most one role is returned: the first flag that is true in this order wins. For example, a
     * unit with both isHQ and isTroop set yields only "HQ", and a unit with no flags set yields an
     * empty list.
     */
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()
        if (isHQ) { roles.add("HQ") }
        else if (isElite) { roles.add("Elite") }
        else if (isHeavySupport) { roles.add("Heavy Support") }
        else if (isFastAttack) { roles.add("Fast Attack") }
        else if (isLordOfWar) { roles.add("Lord of War") }
        else if (isTerrain) { roles.add("Fortification") }
        else if (isVehicle) { roles.add("Vehicle") }
        else if (isTroop) { roles.add("Troop") }
        return roles
    }
    /**
     * Because battlefieldRoles has at most one entry, this gives either that role name or an empty
     * string.
     */
    override fun group(): String {
        return battlefieldRoles().joinToString()
    }

    override fun hasTrait(): Boolean {
        return allUpgrades.any { it.warlordTrait }
    }
    override fun hasRelic(): Boolean {
        return allUpgrades.any { it.relic }
    }
    override fun hasMountTrait(): Boolean {
        return false
    }

    init {
        // Profiles found at this level
        selection.profiles?.forEach { profile ->
            // only the model/vehicle check ignores a leading space in the type name
            val typeName = profile.typeName.removePrefix(" ")
            when {
                typeName == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey || typeName == Keys.WarhammerTheHorusHeresy.Profiles.vehicleProfileTypeKey -> {
                    // The model is built from the unit's own selection and not from the profile,
                    // so every matching profile at this level adds another model made from the
                    // same selection.
                    val model = WHH2eModel(this.selection)
                    val modelProfile = WHH2eModelProfile(profile)
                    if (typeName != Keys.WarhammerTheHorusHeresy.Profiles.vehicleProfileTypeKey) {
                        _allModelProfiles.appendIfUnique(modelProfile)
                    }
                    this.baseModels.add(model)
                    this._allModels.add(model)
                    if (typeName != Keys.WarhammerTheHorusHeresy.Profiles.vehicleProfileTypeKey) {
                        _allModelProfiles.appendIfUnique(modelProfile)
                    }
                    model.vehicleProfile?.let {
                        _allVehicleProfiles.add(it)
                    }
                    model.weapons.forEach { weapon ->
                        _allWeapons.appendIfUnique(weapon)
                    }
                    model.powers.forEach { power ->
                        this.allPowers.appendIfUnique(power)
                    }
                    model.upgrades.forEach { upgrade ->
                        _allUpgrades.appendIfUnique(upgrade)
                    }
                    model.abilities.forEach { ability ->
                        _allAbilities.appendIfUnique(ability)
                    }
                }
                // The when takes the first matching branch, so each profile lands in at most one
                // collection.
                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.woundsTrackKey -> {
                    val flexibleAbility = GenericFlexibleAbility(profile, GameSystem.warhammerTheHorusHeresy2ndEdition)
                    this._woundTrack.add(flexibleAbility)
                }
                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.abilitiesTypeKey -> {
                    val ability = W40K9eAbility(profile)
                    this._abilities.add(ability)
                    this._allAbilities.appendIfUnique(ability)
                }
                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.transportTypeKey -> {
                    // A later transport profile replaces an earlier one; the same holds for psyker
                    // below, though every psyker is also kept in allPsykers.
                    this.transport = W40KTransport(profile)
                }
                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psychicPowerKey -> {
                    val power = W40KPower(profile)
                    this.allPowers.appendIfUnique(power)
                }
                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psykerKey -> {
                    this.psyker = W40KPsyker(profile)
                    // This adds the psyker created on the line above.
                    this.allPsykers.add(psyker!!)
                }
                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psychicWeaponKey -> {
                    val psychicWeapon = WHH2eWeapon(profile)
                    this._allPsychicWeapons.add(psychicWeapon)
                }
            }
        }

        // Child selections are handled after this level's profiles, so names already collected
        // above win the by-name checks in appendIfUnique.
        for (sel0 in selection.selections.orEmpty()) {
            when (sel0.type) {
                Keys.WarhammerTheHorusHeresy.Selections.modelKey -> this.parseModel(sel0)
                Keys.WarhammerTheHorusHeresy.Selections.unitKey -> this.parseUnit(sel0)
                Keys.WarhammerTheHorusHeresy.Selections.upgradeKey -> {

                    // This flag keeps a selection that was parsed as a model from also being
                    // recorded as an upgrade further down.
                    var isMisTypedModel = false

                    sel0.profiles?.let { profiles ->
                        if (profiles.isNotEmpty()) {

                            // A selection typed as an upgrade counts as a model when any of its
                            // profiles has exactly the unit profile type, or a type name
                            // containing "vehicle" in any letter case.
                            profiles.firstOrNull { profile ->
                                profile.typeName == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey ||
                                        profile.typeName.lowercase().contains("vehicle")
                            }?.let { _ ->
                                isMisTypedModel = true
                                parseModel(sel0)
                                ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                            }
                        }
                    }

                    if (!isMisTypedModel) {
                        // The upgrade's category names become keywords of this unit without any
                        // de-duplication.
                        sel0.categories?.forEach { category ->
                            this.keywords.add(category.name)
                        }
                        val upgrade = WHH2eUpgrade(sel0)
                        this.upgrades.add(upgrade)
                        this._allUpgrades.appendIfUnique(upgrade)
                        // Psychic weapons from upgrades are appended without the name check, so
                        // repeated names can appear.
                        _allPsychicWeapons.addAll(upgrade.psychicWeapons)
                        if (upgrade.weapons.isNotEmpty()) {
                            upgrade.weapons.forEach { weapon ->
                                weapon.count = sel0.number.toIntOrNull() ?: 1
                                this._allWeapons.appendIfUnique(weapon)
                            }
                        }
                        upgrade.rules.forEach { rule ->
                            this.rules.appendIfUnique(rule)
                        }
                        // Any one upgrade flagged as warlord is enough to mark the unit as chief;
                        // nothing here clears the flag again.
                        if (upgrade.warlord) {
                            this.isChief = true
                        }
                    }
                }
            }
        }

        // Parse rules
        populateRules(selection)

        // Categories
        selection.categories?.forEach { cat ->
            when {
                // These are substring matches tried in order, so a category name holding several
                // keys sets only the first matching flag.
                cat.name.contains(Keys.WarhammerTheHorusHeresy.Categories.HQCategoryKey) -> {
                    this.isHQ = true
                    this.keywords.add(cat.name)
                }
                cat.name.contains(Keys.WarhammerTheHorusHeresy.Categories.elitesCategoryKey) -> {
                    this.isElite = true
                    this.keywords.add(cat.name)
                }
                cat.name.contains(Keys.WarhammerTheHorusHeresy.Categories.heavySupportCategoryKey) -> {
                    this.isHeavySupport = true
                    this.keywords.add(cat.name)
                }
                cat.name.contains(Keys.WarhammerTheHorusHeresy.Categories.fastAttackCategoryKey) -> {
                    this.isFastAttack = true
                    this.keywords.add(cat.name)
                }
                cat.name.contains(Keys.WarhammerTheHorusHeresy.Categories.lordOfWarCategoryKey) -> {
                    this.isLordOfWar = true
                    this.keywords.add(cat.name)
                }
                cat.name.contains(Keys.WarhammerTheHorusHeresy.Categories.troopsCategoryKey) -> {
                    this.isTroop = true
                    this.keywords.add(cat.name)
                }
                // Fortification needs an exact name match and, unlike the other branches, adds no
                // keyword.
                cat.name == Keys.WarhammerTheHorusHeresy.Categories.fortificationCategoryKey -> {
                    this.isTerrain = true
                }
                else -> {
                    // A category matching none of the role keys still becomes a keyword, and it
                    // also marks the unit as a vehicle when its name contains "vehicle" in any
                    // letter case.
                    if (cat.name.lowercase().contains("vehicle")) {
                        this.isVehicle = true
                        this.keywords.add(cat.name)
                    } else {
                        this.keywords.add(cat.name)
                    }
                }
            }
        }

        // Point costs
        this.points = calculateCost(selection, Keys.WarhammerTheHorusHeresy.Costs.pointsKey)
        this.primaryCost = this.points.toString()
    }

    //
    // region internals helpers
    //

    private fun MutableList<WHH2eModelProfile>.appendIfUnique(modelProfile: WHH2eModelProfile) {
        // Uniqueness here depends on equality of the profile objects, not on their names. The
        // profile is always added to _allModelProfiles, whatever list the call is made on.
        if (!this.contains(modelProfile)) {
            _allModelProfiles.add(modelProfile)
        }
    }

    private fun MutableList<WHH2eWeapon>.appendIfUnique(weapon: WHH2eWeapon) {
        // A weapon name already in the unit's aggregate counts as a duplicate. In a multi-model
        // unit its count is added to the stored weapon, so "Bolter" with 5 followed by "Bolter"
        // with 3 gives one entry of 8. In a single unit the second one is dropped.
        this@WHH2eUnit.allWeapons.firstOrNull { it.name == weapon.name }?.let {
            if (this@WHH2eUnit.type == UnitType.Multiple) {
                this.firstOrNull { it.name == weapon.name }?.let { found ->
                    found.count += weapon.count
                }
            }
        } ?: run {
            _allWeapons.add(weapon)
        }
    }

    private fun MutableList<AbilityInterface>.appendIfUnique(ability: W40K9eAbility) {
        // The first ability with a given name is kept and later ones with that name are ignored;
        // the ability is added to _allAbilities whatever list the call is made on.
        this@WHH2eUnit.allAbilities.firstOrNull { it.name == ability.name }?.let {
            // seen, do not load
        } ?: run {
            _allAbilities.add(ability)
        }
    }

    private fun MutableList<W40KPower>.appendIfUnique(power: W40KPower) {
        // This is the only overload that adds to its receiver, which is why calls pass allPowers
        // itself.
        this@WHH2eUnit.allPowers.firstOrNull { it.name == power.name }?.let {
            // seen, do not load
        } ?: run {
            this.add(power)
        }
    }

    private fun MutableList<WHH2eUpgrade>.appendIfUnique(upgrade: WHH2eUpgrade) {
        this@WHH2eUnit.allUpgrades.firstOrNull { it.name == upgrade.name }?.let {
            // seen, do not load
        } ?: run {
            _allUpgrades.add(upgrade)
        }
    }

    /**
     * The check and the addition both use this unit's rules, so the receiver only picks which
     * overload runs.
     */
    private fun MutableList<RuleInterface>.appendIfUnique(rule: RuleInterface) {
        this@WHH2eUnit.rules.firstOrNull { it.name == rule.name }?.let {
            // seen, do not load
        } ?: run {
            this@WHH2eUnit.rules.add(rule)
        }
    }

    //
    // region summary getters
    //

    fun woundsSummary(): String {
        // Profiles whose wounds read "n/a" in any letter case are left out before formatting;
        // toughness does the same, while movement, save and leadership apply no such filter.
        return StatSummaryFormat.numericDescending(this.allModelProfiles
            .filter { it.wounds.lowercase() != "n/a" }
            .map { it.wounds }
        )
    }

    fun movementSummary(): String {
        val movement = mutableListOf<String>()
        // Movement values from each model's damage table come first, followed by each profile's
        // movement, and both feed one descending summary.
        this.allModels.forEach { model ->
            model.damageTable.forEach { dmg ->
                movement.add(dmg.movement)
            }
        }
        this.allModelProfiles.forEach {
            movement.add(it.movement)
        }
        return StatSummaryFormat.numericDescending(movement)
    }

    fun toughnessSummary(): String {
        return StatSummaryFormat.numericAscending(this.allModelProfiles
            .filter { it.toughness.lowercase() != "n/a" }
            .map { it.toughness }
        )
    }

    fun saveSummary(): String {
        return StatSummaryFormat.numericAscending(this.allModelProfiles
            .map { it.save }
        )
    }
    fun leadershipSummary(): String {
        return StatSummaryFormat.numericDescending(this.allModelProfiles
            .map { it.leadership }
        )
    }

    // endregion

    //
    // region subparsing helpers
    //

    private fun parseUnit(selection: SelectionVO) {
        // The child runs its own full init, including its sub-selections, before returning. Only
        // its rules are merged upward; its weapons, models and upgrades stay in the child.
        val child = WHH2eUnit(selection, this.version)
        // The same child object goes into both _subUnits and _children.
        this._subUnits.add(child)
        this._children.add(child)

        // merge rules
        child.rules.forEach { rule -> this.rules.appendIfUnique(rule) }
    }

    private fun parseModel(selection: SelectionVO) {
        val model = WHH2eModel(selection)
        // These are kept apart from baseModels, which come from this unit's own profiles.
        this.extraModels.add(model)
        this._allModels.add(model)

        model.modelProfile?.let {
            _allModelProfiles.appendIfUnique(it)
        }
        model.vehicleProfile?.let {
            // Vehicle profiles are appended without any uniqueness check.
            _allVehicleProfiles.add(it)
        }

        // append rules if unique
        model.rules.forEach { rule ->
            this.rules.appendIfUnique(rule)
        }

        // append weapongs if unique
        model.weapons.forEach { weapon ->
            weapon.count = selection.number.toIntOrNull() ?: 1
            _allWeapons.appendIfUnique(weapon)
        }

        model.upgrades.forEach { upgrade ->
            _allUpgrades.appendIfUnique(upgrade)
        }

        model.abilities.forEach { ability ->
            _allAbilities.appendIfUnique(ability)
        }

        model.psyker?.let {
            // The model's psyker, if present, is added to allPsykers but does not replace this
            // unit's own psyker property.
            this.allPsykers.add(it)
        }
    }

    // endregion
}

// endregion
