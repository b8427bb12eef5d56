/*
 * Builds a game-unit view from one parsed SelectionVO, all inside the init block. The block reads
 * the selection's own profiles first, then sets the unit type, then walks child selections, then
 * calls populateRules, adds category keywords and computes the points cost. Models, weapons,
 * spells, upgrades, abilities and damage tables go into private backing lists, mostly kept unique
 * by name. The public getters return copies of those lists. The step order matters: weapon counts
 * are only summed once type is Multiple, and type is set after the unit's own profiles are read
 * but before its child selections are.
 */
package com.selvivia.forcesmodels.warhammerarmiesproject

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys.Warhammer40k9e
import com.selvivia.forcesmodels.Keys.WarhammerArmiesProject
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility

class WAPUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    val customNotes: String?
        get() = selection.customNotes
    override val customName: String?
        get() = selection.customName
    /**
     * Always null for this unit; the model count lives in baseModels and extraModels instead.
     */
    override val count: String? = null
    override var type: UnitType = UnitType.Single
    /**
     * Stays 0, and primaryCost stays "?", until the last two lines of init run calculateCost with
     * the points key.
     */
    var points = 0
    override var primaryCost = "?"
    override var secondaryCost: String? = null
    var baseModels = mutableListOf<WAPModel>()
    var extraModels = mutableListOf<WAPModel>()
    var upgrades = mutableListOf<WAPUpgrade>()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override fun pinnedAbilities(): List<String> = listOf()
    /**
     * Yields ["General"] when isHQ is true and an empty list otherwise, so group() returns either
     * "General" or "".
     */
    override fun battlefieldRoles() : List<String> {
        val list = arrayListOf<String>()
        if (isHQ) list.add("General")
        return list
    }
    override fun group() : String { return battlefieldRoles().joinToString() }
    /**
     * Each read returns a fresh copy of _abilities, which holds only the ability-type profiles
     * found on the selection itself.
     */
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    var woundTrack: List<GenericFlexibleAbility> = listOf()
        get() = _woundTrack.toList()
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    var isHQ = false
    var isTroop = false
    var isElite = false
    var isFastAttack = false
    var isHeavySupport = false
    var isDedicatedTransport = false
    var isLordOfWar = false
    var isFlyer = false
    override var keywords: MutableList<String> = ArrayList()
    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()
    /**
     * Checks allUpgrades, which merges upgrades found on models with upgrade child selections, so
     * a trait or relic from either source counts.
     */
    override fun hasTrait() = allUpgrades.any { it.warlordTrait }
    override fun hasRelic() = allUpgrades.any { it.relic }
    override fun hasMountTrait() = false
    override var children : List<GenericUnit> = listOf()
    override var gameSystem = GameSystem.warhammerArmiesProject
    var allDamageTables: List<WAPModelProfile> = listOf()
        get() = _allDamageTables.toList()
    var allModelProfiles: List<WAPModelProfile> = listOf()
        get() = _allModelProfiles.toList()
    /**
     * Exposed as a mutable list, unlike the other all* lists. It holds both base and extra models,
     * and appendModelIfUnique checks it with WAPModel equality.
     */
    var allModels = mutableListOf<WAPModel>()
    var allUpgrades: List<WAPUpgrade> = listOf()
        get() = _allUpgrades.toList()
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()
    var allSpells: List<WAPSpell> = listOf()
        get() = _allSpells.toList()
    var allWizards: List<WAPWizard> = listOf()
        get() = _allWizards.toList()
    var allWeapons: List<WAPWeapon> = listOf()
        get() = _allWeapons.toList()

    /**
     * These backing lists are filled only inside this class; toList copies the list itself, not
     * its elements.
     */
    private val _allAbilities = mutableListOf<AbilityInterface>()
    private val _abilities = mutableListOf<AbilityInterface>()
    private val _allWeapons = mutableListOf<WAPWeapon>()
    private val _allWizards = mutableListOf<WAPWizard>()
    private val _allSpells = mutableListOf<WAPSpell>()
    private val _allUpgrades = mutableListOf<WAPUpgrade>()
    private val _woundTrack = mutableListOf<GenericFlexibleAbility>()
    private val _allModelProfiles = mutableListOf<WAPModelProfile>()
    private val _allDamageTables = mutableListOf<WAPModelProfile>()
    init {
        if (selection.profiles != null) {
            // The pair says whether the profiles form a damage table and, if so, which profile
            // name stands for the real model.
            val (containsDamageTable, damageTableFirstProfileName) = WAPModel.profilesAreDamageTable(selection.name, selection.profiles!!)
            val otherProfiles: MutableMap<String, List<ProfileVO>> = mutableMapOf()
            selection.profiles!!.forEach {
                if (it.typeName == WarhammerArmiesProject.Profiles.modelKey) {
                    var model: WAPModel? = null
                    var modelProfile: WAPModelProfile? = null
                    if (containsDamageTable) {
                        if (it.name == damageTableFirstProfileName) {
                            // The model is built from the whole selection, not from the single
                            // profile being looped over.
                            model = WAPModel(selection)
                        }
                        else {
                            // The inner lambda's it shadows the outer profile. Rows count as
                            // damage-table entries only when exactly one unit-type profile exists
                            // on the selection.
                            val destination = selection.profiles!!.filter { it.typeName == WarhammerArmiesProject.Profiles.unitKey }
                            if (destination.count() == 1) {
                                //it's a damage table
                                modelProfile = WAPModelProfile(it)
                                // A row is kept only if all five stats are non-empty; a row with
                                // movement "" is dropped.
                                if (modelProfile.movement != ""
                                    && modelProfile.wounds != ""
                                    && modelProfile.attacks != ""
                                    && modelProfile.ballisticSkill != ""
                                    && modelProfile.weaponSkill != ""
                                ) {
                                    appendModelProfileIfUnique(modelProfile)
                                }
                            }
                        }
                    }
                    else {
                        // Without a damage table, every model-type profile builds a new WAPModel
                        // from the same selection. Duplicates are filtered later by
                        // appendModelIfUnique.
                        model = WAPModel(selection)
                        modelProfile = WAPModelProfile(it)
                        if (modelProfile.movement == ""
                            && modelProfile.wounds == ""
                            && modelProfile.attacks == ""
                            && modelProfile.ballisticSkill == ""
                            && modelProfile.weaponSkill == ""
                        ) {
                            // Skips a profile whose five stats are all empty, so no model is
                            // recorded for it, and moves on to the next profile.
                            return@forEach
                        }
                        appendModelProfileIfUnique(modelProfile)
                    }
                    // The model is only added to baseModels when it has its own modelProfile. Its
                    // weapons, spells, upgrades, abilities and damage tables are merged either
                    // way.
                    model?.let { model ->
                        model.modelProfile?.let { modelProfile ->
                            appendModelIfUnique(model, modelProfile)
                        }
                        // type is still Single at this point, so a second weapon with the same
                        // name is dropped here rather than having its count added.
                        model.weapons.forEach { weapon -> appendWeaponIfUnique(weapon) }
                        model.spells.forEach { spell -> appendSpellIfUnique(spell) }
                        model.upgrades.forEach { upgrade -> appendUpgradeIfUnique(upgrade) }
                        model.abilities.forEach { ability -> appendAbilityIfUnique(ability) }
                        model.damageTable.forEach { damageTable -> appendDamageTableIfUnique(damageTable) }
                    }
                }
                else if (it.typeName == Warhammer40k9e.Profiles.woundsTrackKey) {
                    // Wound-track rows are matched with the 40k 9th-edition key and tagged with
                    // that game system, not with this unit's gameSystem.
                    val flexibleAbility = GenericFlexibleAbility(it, GameSystem.warhammer40k9thEdition)
                    _woundTrack.add(flexibleAbility)
                }
                else if (it.typeName == WarhammerArmiesProject.Profiles.abilitiesTypeKey) {
                    val ability = W40K9eAbility(it)
                    // _abilities is not deduplicated, but _allAbilities is checked by name.
                    _abilities.add(ability)
                    appendAbilityIfUnique(ability)
                }
                else if (it.typeName == WarhammerArmiesProject.Profiles.spellKey) {
                    val spell = WAPSpell(it)
                    appendSpellIfUnique(spell)
                }
                else {
                    //check if and add to a category
                    if (otherProfiles.keys.contains(it.typeName)) {
                        val updatedProfiles = otherProfiles[it.typeName]!!.toMutableList()
                        updatedProfiles.add(it)
                        otherProfiles[it.typeName] = updatedProfiles
                    }
                    else {
                        otherProfiles[it.typeName] = listOf(it)
                    }
                }
            }
            // Each group becomes one flexible ability, deduplicated by id instead of name. Groups
            // are processed in the order their type first appeared.
            otherProfiles.forEach {
                val flexibleAbility = GenericFlexibleAbility(it.value, gameSystem)
                appendAbilityIfUnique(flexibleAbility, true)
            }
        }
        // This runs before child selections are parsed, so that weapons found there sum their
        // counts whenever the unit is Multiple.
        if (selection.type == WarhammerArmiesProject.Selections.unitKey) {
            type = UnitType.Multiple
        }
        else if (baseModels.size > 1) {
            type = UnitType.Multiple
        }
        if (selection.selections != null) {
            run selections@{
                selection.selections!!.forEach {
                    // Child selections typed as models or units go through parseModel, which fills
                    // extraModels.
                    if (it.type == WarhammerArmiesProject.Selections.modelKey || it.type == WarhammerArmiesProject.Selections.unitKey) {
                        parseModel(it)
                    }
                    else if (it.type == WarhammerArmiesProject.Selections.upgradeKey) {
                        //an upgrade carrying a unit profile is really a mis-typed unit
                        var foundInvalidType = false
                        if (it.profiles != null && it.profiles!!.isNotEmpty()) {
                            // An upgrade that carries a unit-type profile is parsed as a model and
                            // is not recorded as an upgrade.
                            val invalidType = it.profiles!!.firstOrNull { it.typeName == WarhammerArmiesProject.Profiles.unitKey }
                            if (invalidType != null) {
                                foundInvalidType = true
                                parseModel(it)
                                ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                            }
                        }
                        if (!foundInvalidType) {
                            ForcesLog.d("type: ${it.type}")
                            // upgrades keeps every upgrade selection, while _allUpgrades keeps
                            // only the first one with each name.
                            val upgrade = WAPUpgrade(it)
                            upgrades.add(upgrade)
                            appendUpgradeIfUnique(upgrade)
                            if (upgrade.weapons.isNotEmpty()) {
                                upgrade.weapons.forEach { weapon ->
                                    weapon.count = it.number.toIntOrNull() ?: 1
                                    appendWeaponIfUnique(weapon)
                                }
                            }
                            upgrade.spell?.let { spell ->
                                appendSpellIfUnique(spell)
                            }
                            if (upgrade.general) {
                                //this unit has an upgrade which grant the (adjective) General keyword
                                isChief = true
                                // This moves on to the next selection, so selections listed
                                // after a General upgrade are still parsed.
                                return@forEach
                            }
                        }
                    }
                }
            }
        }

        // Called only after every profile and child selection is processed; rules taken from child
        // models are already in rules by then.
        populateRules(selection)

        if (selection.categories != null) {
            selection.categories!!.forEach {
                // Category names are appended as given, with no duplicate check.
                keywords.add(it.name)
            }
        }
        points = calculateCost(selection, Warhammer40k9e.Costs.pointsKey)
        primaryCost = points.toString()
    }

    /**
     * The profile is only merged when the model itself is new.
     */
    private fun appendModelIfUnique(model: WAPModel, profile: WAPModelProfile) {
        if (!allModels.contains(model)) {
            appendModelProfileIfUnique(profile)
            baseModels.add(model)
            allModels.add(model)
        }
    }

    private fun appendModelProfileIfUnique(modelProfile: WAPModelProfile) {
        // The first profile with a given name wins, and later ones with that name are ignored.
        allModelProfiles.firstOrNull { it.name == modelProfile.name } ?: run {
            _allModelProfiles.add(modelProfile)
        }
    }

    /**
     * For a Single unit, a weapon whose name is already listed is ignored. For a Multiple unit,
     * its count is added to the existing entry, e.g. an existing count of 2 plus an incoming 3
     * gives 5. The incoming object is then discarded.
     */
    private fun appendWeaponIfUnique(weapon: WAPWeapon) {
        allWeapons.firstOrNull { it.name == weapon.name }?.let {
            //already exists, if multiple sum the count
            if (this.type == UnitType.Multiple) {
                // This finds the same element as the outer lookup. Because toList copies only the
                // list, the increment changes the object held in _allWeapons.
                allWeapons.firstOrNull { it.name == weapon.name }?.let {
                    it.count += weapon.count
                }
            }
        } ?: run {
            _allWeapons.add(weapon)
        }
    }

    /**
     * With useIds set, entries match on id; otherwise they match on name, so two abilities with
     * the same name but different ids are merged.
     */
    private fun appendAbilityIfUnique(ability: AbilityInterface, useIds: Boolean = false) {
        allAbilities.firstOrNull { if (useIds) it.id == ability.id else it.name == ability.name } ?: run {
            _allAbilities.add(ability)
        }
    }

    private fun appendSpellIfUnique(power: WAPSpell) {
        allSpells.firstOrNull { it.name == power.name } ?: run {
            _allSpells.add(power)
        }
    }

    private fun appendUpgradeIfUnique(upgrade: WAPUpgrade) {
        allUpgrades.firstOrNull { it.name == upgrade.name } ?: run {
            _allUpgrades.add(upgrade)
        }
    }

    private fun appendDamageTableIfUnique(damageTable: WAPModelProfile) {
        allDamageTables.firstOrNull { it.name == damageTable.name } ?: run {
            _allDamageTables.add(damageTable)
        }
    }

    /**
     * Models from child selections are added to extraModels and allModels without the equality
     * check used for base models. Wizards are also added without any dedupe.
     */
    private fun processModel(selection: SelectionVO, model: WAPModel) {
        extraModels.add(model)
        allModels.add(model)
        model.modelProfile?.let {
            appendModelProfileIfUnique(it)
        }
        model.wizard?.let {
            _allWizards.add(it)
        }
        model.weapons.forEach { weapon ->
            weapon.count = selection.number.toIntOrNull() ?: 1
            appendWeaponIfUnique(weapon)
        }
        model.spells.forEach { spell ->
            appendSpellIfUnique(spell)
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
        // Rules are appended as-is, so the same rule can appear once per model.
        model.rules.forEach {
            rules.add(it)
        }

        if (model.keywords.isNotEmpty()) {
            // The first model with a given name sets that name's keyword group, and later models
            // with that name leave it unchanged.
            if (!keywordGroups.keys.contains(model.name)) {
                keywordGroups[model.name] = model.keywords
            }
        }
    }

    /**
     * Sub-models are processed with the parent selection, so they share its number for weapon
     * counts and are all placed in extraModels.
     */
    private fun parseModel(selection: SelectionVO) {
        val model = WAPModel(selection)
        processModel(selection, model)
        model.subModels.forEach {
            processModel(selection, it)
        }
    }
}
