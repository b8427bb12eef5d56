package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class WTOWUnit(override val selection: SelectionVO): GenericUnit(), GameSystemIdentifiableInterface {
    override val id: String get() = selection.id
    override val name: String get() = selection.name
    override val count: String get() = selection.number

    val customNotes: String? get() = selection.customNotes
    override val customName: String? get() = selection.customName

    // Are we single or multi model?
    override var type: UnitType = UnitType.Single
    // Total points cost
    var points: Int = 0
    // Primary cost string representation
    override var primaryCost: String = "?"
    // Secondary cost string representation
    override var secondaryCost: String? = null
    // All base models of the unit
    private val _baseModels = mutableListOf<WTOWModel>()
    /**
     * Each read returns a copy, so callers cannot change the internal list. The same holds for the
     * other backed lists.
     */
    var baseModels: List<WTOWModel> = listOf()
        get() = _baseModels.toList()
    // All "extra" models, i.e. those that have been added from nested selections
    private val _extraModels = mutableListOf<WTOWModel>()
    var extraModels: List<WTOWModel> = listOf()
        get() = _extraModels.toList()
    // All mounts that are present in this unit
    private val _mounts = mutableListOf<WTOWModel>()
    var mounts: List<WTOWModel> = listOf()
        get() = _mounts.toList()
    // Unit upgrades
    var upgrades: MutableList<WTOWUpgrade> = mutableListOf()
    // Unit-level rules
    override var rules: MutableList<RuleInterface> = mutableListOf()
    // Abilities parsed from the unit
    override var abilities: List<AbilityInterface> = listOf()
    // True if this unit is the army general
    override var isChief: Boolean = false
    // True if this unit is a terrain piece
    override var isTerrain: Boolean = false
    // True if this unit is an Endless Spell
    override var isEndlessSpell: Boolean = false
    // True if this unit is marked as an Incarnate
    override var isIncarnate: Boolean = false

    // Keywords/category membership
    override var keywords: MutableList<String> = mutableListOf()
    // Grouped keywords
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    // Child units
    override var children: List<GenericUnit> = listOf()
    // Game system identifier
    override var gameSystem: GameSystem = GameSystem.warhammerTheOldWorld

    // Coarse-grained categories
    var isGeneral: Boolean = false
    var isBSB: Boolean = false
    var isCharacter: Boolean = false
    var isCore: Boolean = false
    var isSpecial: Boolean = false
    var isRare: Boolean = false

    // Fine-grained categories
    var isHeavyCavalry: Boolean = false
    var isWarMachine: Boolean = false
    var isWizard: Boolean = false
    var isRegularInfantry: Boolean = false

    // All models/mounts present in the unit
    private val _allModels = mutableListOf<WTOWModel>()
    /**
     * Order: base models, their mounts, extra models, extra models' mounts, then mount selections.
     */
    var allModels: List<WTOWModel> = listOf()
        get() = _allModels.toList()
    // All upgrades taken by the unit
    private val _allUpgrades = mutableListOf<WTOWUpgrade>()
    var allUpgrades: List<WTOWUpgrade> = listOf()
        get() = _allUpgrades.toList()
    // All abilities available to the unit
    private val _allAbilities = mutableListOf<AbilityInterface>()
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()
    // All spells available to the Wizard unit
    private val _allSpells = mutableListOf<WTOWSpell>()
    var allSpells: List<WTOWSpell> = listOf()
        get() = _allSpells.toList()
    // All weapons available to the unit
    private val _allWeapons = mutableListOf<WTOWWeapon>()
    var allWeapons: List<WTOWWeapon> = listOf()
        get() = _allWeapons.toList()
    // All distinct (by name) model profiles of the unit
    private val _allModelProfiles = mutableListOf<WTOWModelProfile>()
    var allModelProfiles: List<WTOWModelProfile> = listOf()
        get() = _allModelProfiles.toList()

    init {
        // Add all model profiles present in this unit to the sequence
        var baseModelBuilt = false
        selection.profiles?.forEach { profileVO ->
            when(profileVO.typeName) {
                // A model profile; a model may carry mounts as sub-models
                (Keys.WarhammerTheOldWorld.Profiles.modelKey) -> {
                    // The model is built from the unit's whole selection, not from profileVO, so
                    // only the first model profile entry builds a base model from that selection.
                    if (baseModelBuilt) return@forEach
                    baseModelBuilt = true
                    val baseModel = WTOWModel(selection)
                    baseModel.modelProfile?.let {
                        // A base model is kept only when it resolves a profile, but its mounts
                        // below are copied even when it does not.
                        _baseModels.add(baseModel)
                        _allModels.add(baseModel)

                        appendModelProfileIfUnique(it)
                    }
                    // Copy all mounts from this model itself
                    for (mount in baseModel.subModels) {
                        _mounts.add(mount)
                        _allModels.add(mount)

                        mount.modelProfile?.let {
                            appendModelProfileIfUnique(it)
                        }
                    }
                }

                // The profile for the base of the model
                (Keys.WarhammerTheOldWorld.Profiles.baseKey) -> {
                    val baseSize = profileVO.characteristics?.find {
                        it.name == Keys.WarhammerTheOldWorld.Characteristics.baseSizeKey
                    }?.value()

                    // Apply the base size to all base models found so far
                    for (model in _baseModels) {
                        // Only base models added before this profile get the size, so profile
                        // order matters. A base profile listed ahead of the model profile leaves
                        // those models without a size. A missing characteristic sets the size to
                        // null, and a later base profile overwrites an earlier one.
                        model.baseSize = baseSize
                    }
                }

                // A special rule profile
                (Keys.WarhammerTheOldWorld.Profiles.specialRuleKey) -> {
                    val ability = WTOWAbility(profileVO)
                    // abilities is a read-only list, so each += builds a new list rather than
                    // mutating the old one.
                    abilities += ability

                    _allAbilities.add(ability)
                }

                (Keys.WarhammerTheOldWorld.Profiles.spellKey) -> _allSpells.add(WTOWSpell(profileVO))
            }
        }

        // If we're doing this from a unit, let's assume multi-model
        if (selection.type == Keys.WarhammerTheOldWorld.Selections.unitKey) {
            // A unit-type selection is always Multiple. Any other selection is Multiple only with
            // more than one base model and otherwise stays Single.
            type = UnitType.Multiple
        } else if (_baseModels.size > 1) {
            type = UnitType.Multiple
        }

        // Parse all nested selections
        selection.selections?.forEach { selectionVO ->
            when(selectionVO.type) {
                // A "model" that has been added on top of our base model(s)
                Keys.WarhammerTheOldWorld.Selections.modelKey -> {
                    val model = WTOWModel(selectionVO)
                    _extraModels.add(model)
                    _allModels.add(model)

                    model.modelProfile?.let {
                        appendModelProfileIfUnique(it)
                    }

                    // Copy mounts from this model if present
                    for (mount in model.subModels) {
                        _mounts.add(mount)
                        _allModels.add(mount)
                        mount.modelProfile?.let { m ->
                            appendModelProfileIfUnique(m)
                        }
                    }
                }
                // This selection is an upgrade
                Keys.WarhammerTheOldWorld.Selections.upgradeKey -> {
                    val upgrade = WTOWUpgrade(selectionVO)
                    upgrades.add(upgrade)

                    _allUpgrades.add(upgrade)

                    if (upgrade.isGeneral) {
                        // isChief always mirrors isGeneral, whether the flag comes from an upgrade
                        // or from the general category.
                        isGeneral = true
                        isChief = true
                    }

                    if (upgrade.isBSB) isBSB = true
                }
                // We have a mount that is represented by a "selection"
                Keys.WarhammerTheOldWorld.Selections.mountKey -> {
                    val model = WTOWModel(selectionVO)
                    _mounts.add(model)
                    _allModels.add(model)

                    model.modelProfile?.let {
                        appendModelProfileIfUnique(it)
                    }
                }
            }
        }

        // Parse the category tags of this unit
        selection.categories?.forEach { categoryVO ->
            // Record every category as a keyword
            this.keywords.add(categoryVO.name)
            // Only the unit's own categories set the coarse flags (character, core, special, rare,
            // general, BSB). The fine-grained flags are checked again below against model
            // keywords.
            when (categoryVO.name) {
                // Is this unit a character?
                Keys.WarhammerTheOldWorld.Categories.charactersKey -> {
                    this.isCharacter = true
                }
                // Is this unit in the Core category?
                Keys.WarhammerTheOldWorld.Categories.coreKey -> {
                    this.isCore = true
                }
                // Is this unit in the Special category?
                Keys.WarhammerTheOldWorld.Categories.specialKey -> {
                    this.isSpecial = true
                }
                // Is this unit in the Rare category?
                Keys.WarhammerTheOldWorld.Categories.rareKey -> {
                    this.isRare = true
                }
                // Is this unit a general unit?
                Keys.WarhammerTheOldWorld.Categories.generalKey -> {
                    this.isGeneral = true
                    this.isChief = true
                }
                // Is this unit a BSB?
                Keys.WarhammerTheOldWorld.Categories.bsbKey -> {
                    this.isBSB = true
                }
                // Is this a heavy cavalry unit?
                Keys.WarhammerTheOldWorld.Categories.heavyCavalryKey -> {
                    this.isHeavyCavalry = true
                }
                // Is this a war machine?
                Keys.WarhammerTheOldWorld.Categories.warMachineKey -> {
                    this.isWarMachine = true
                }
                // Is this a wizard?
                Keys.WarhammerTheOldWorld.Categories.wizardKey -> {
                    this.isWizard = true
                }
                // Is this regular infantry?
                Keys.WarhammerTheOldWorld.Categories.regularInfantryKey -> {
                    this.isRegularInfantry = true
                }
            }
        }

        // ... and now for rules.
        fun appendRule(ruleVO: RuleVO) {
            val rule = GenericRule(ruleVO, GameSystem.warhammerTheOldWorld)
            this.rules.add(rule)
        }

        // Rules are appended in selection order with no de-duplication.
        selection.rules?.forEach { ruleVO ->
            appendRule(ruleVO)
        }

        // primaryCost is the points as plain text, so 150 points gives "150".
        this.points = calculateCost(selection, Keys.WarhammerTheOldWorld.Costs.pointsKey)
        this.primaryCost = "${this.points}"
        val allKeywords = mutableSetOf<String>()
        allKeywords.addAll(this.keywords)
        // This must run after every model and mount is in _allModels, or their keywords are
        // missed.
        allKeywords.addAll(_allModels.flatMap { it.keywords })
        this.keywords.clear()
        // The set drops duplicates between unit and model categories, and the list ends up sorted
        // regardless of source order.
        this.keywords.addAll(allKeywords.sorted())
        
        // Check for categories gathered from the models as well
        if (allKeywords.contains(Keys.WarhammerTheOldWorld.Categories.heavyCavalryKey)) {
            // These flags can only be switched on here, never cleared, so a unit gains a category
            // when any of its models or mounts carries it.
            this.isHeavyCavalry = true
        }
        if (allKeywords.contains(Keys.WarhammerTheOldWorld.Categories.warMachineKey)) {
            this.isWarMachine = true
        }
        if (allKeywords.contains(Keys.WarhammerTheOldWorld.Categories.wizardKey)) {
            this.isWizard = true
        }
        if (allKeywords.contains(Keys.WarhammerTheOldWorld.Categories.regularInfantryKey)) {
            this.isRegularInfantry = true
        }
    }

    /**
     * No abilities are pinned for this system.
     */
    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    // Returns the battlefield roles of this unit
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()

        // First print out if we're a general or a BSB or a character
        if (this.isGeneral) {
            // At most one of General, BSB or Character is listed, in that precedence. A general
            // who is also a character yields only "General".
            roles.add("General")
        } else if (this.isBSB) {
            roles.add("Battle Standard Bearer")
        } else if (this.isCharacter) {
            roles.add("Character")
        }

        // TODO: also add mounts?
        if (isCore) {
            roles.add("Core")
        } else if (isSpecial) {
            roles.add("Special")
        } else if (isRare) {
            roles.add("Rare")
        }

        // Each fine-grained category is listed independently, so several may appear together.
        if (isRegularInfantry) {
            roles.add("Regular Infantry")
        }
        if (isHeavyCavalry) {
            roles.add("Heavy Cavalry")
        }
        if (isWarMachine) {
            roles.add("War Machine")
        }
        if (isWizard) {
            roles.add("Wizard")
        }

        return roles
    }

    override fun group(): String {
        // Character takes precedence over the slot categories. A unit with none of them gets an
        // empty group name.
        return if (this.isCharacter) "Characters" else if (this.isCore) "Core" else if (this.isSpecial) "Special" else if (this.isRare) "Rare" else ""
    }

    override fun hasTrait(): Boolean {
        return false
    }

    override fun hasRelic(): Boolean {
        // Any magic item among the upgrades counts as a relic.
        return allUpgrades.any { it.isMagicItem }
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    // Adds the profile unless one with the same name is already present
    private fun appendModelProfileIfUnique(modelProfile: WTOWModelProfile) {
        // Profiles are matched by name only, so the first profile seen under a name is kept and
        // later ones are dropped.
        if (_allModelProfiles.none { it.name == modelProfile.name }) {
            _allModelProfiles.add(modelProfile)
        }
    }
}
