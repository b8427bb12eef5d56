/*
 * Builds a 9th-edition unit from a parsed selection tree entirely inside the constructor, then
 * answers stat summaries, battlefield roles and upgrade checks from what it collected. The init
 * block first walks the selection's own profiles (unit profiles, wound tracks, abilities,
 * transport, psychic powers, psykers, explosions and a catch-all group). It then decides single
 * versus multiple, walks sub-selections as extra models or upgrades, reads categories and finally
 * costs. Each collection sits in a private mutable list that only this class writes, and the
 * public getter hands back a copy. Order matters: weapon counts are only summed once the type is
 * known, and the power-level cost needs both base and extra models to exist.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys.Warhammer40k9e as W40kKeys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.StatSummaryFormat
import com.selvivia.forcesmodels.UnitType

class W40k9eUnit @Throws(Exception::class) constructor(override val selection: SelectionVO): GenericUnit(), GameSystemIdentifiableInterface {

    override val id: String
        get() {
            return selection.id
        }

    override val name: String
        get() {
            return selection.name
        }

    override val customName: String?
        get() {
            return selection.customName
        }

    /**
     * Always null for this game system.
     */
    override val count: String? = null
    /**
     * Starts as Single and is only switched to Multiple in init; appendWeaponIfUnique reads it to
     * decide whether same-named weapons add their counts.
     */
    override var type: UnitType = UnitType.Single
    var points: Int = 0
    /**
     * init always overwrites primaryCost with the points total, while secondaryCost stays "?"
     * unless the selection has a power cost that parses as a number.
     */
    override var primaryCost: String = "?"
    override var secondaryCost: String = "?"

    private val _woundTrack: MutableList<GenericFlexibleAbility> = mutableListOf()
    /**
     * The getter returns a new copy of the private list on every read, so callers cannot change
     * the unit through it and each read costs a full copy.
     */
    var woundTrack: List<GenericFlexibleAbility> = emptyList()
        get() = _woundTrack.toList()

    private val _allModelProfiles: MutableList<W40k9eModelProfile> = mutableListOf()
    var allModelProfiles: List<W40k9eModelProfile> = emptyList()
        get() = _allModelProfiles.toList()

    private val _allDamageTables: MutableList<W40k9eModelProfile> = mutableListOf()
    var allDamageTables: List<W40k9eModelProfile> = emptyList()
        get() = _allDamageTables.toList()

    /**
     * baseModels only receives models built from the selection's own unit profiles, deduplicated
     * in appendModelIfUnique; extraModels receives every model from sub-selections without a
     * duplicate check. Both feed _allModels.
     */
    var baseModels: MutableList<W40k9eModel> = mutableListOf()
    var extraModels: MutableList<W40k9eModel> = mutableListOf()
    private val _allModels: MutableList<W40k9eModel> = mutableListOf()
    var allModels: List<W40k9eModel> = emptyList()
        get() = _allModels.toList()

    private val _allWeapons: MutableList<W40k9eWeapon> = mutableListOf()
    var allWeapons: List<W40k9eWeapon> = emptyList()
        get() = _allWeapons.toList()

    /**
     * _abilities keeps every abilities-type profile of the selection itself, including repeated
     * names, while _allAbilities is the deduplicated union that also holds model abilities and
     * grouped catch-all profiles.
     */
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    /**
     * No abilities are pinned for this game system.
     */
    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _allAbilities.toList()

    private val _allExplodes: MutableList<GenericFlexibleAbility> = mutableListOf()
    var allExplodes: List<GenericFlexibleAbility> = emptyList()
        get() = _allExplodes.toList()


    private val _allPsykers: MutableList<W40KPsyker> = mutableListOf()
    var allPsykers: List<W40KPsyker> = emptyList()
        get() = _allPsykers.toList()

    private val _allPowers: MutableList<W40KPower> = mutableListOf()
    var allPowers: List<W40KPower> = emptyList()
        get() = _allPowers.toList()

    private val _allUpgrades: MutableList<W40k9eUpgrade> = mutableListOf()
    var allUpgrades: List<W40k9eUpgrade> = emptyList()
        get() = _allUpgrades.toList()

    /**
     * Holds every upgrade sub-selection in order, duplicates included; _allUpgrades keeps one
     * upgrade per name, including upgrades that come from models.
     */
    var upgrades: MutableList<W40k9eUpgrade> = mutableListOf()

    val customNotes: String?
        get() = selection.customNotes

    /**
     * isChief is set when an upgrade sub-selection is a warlord, and isTerrain comes from the
     * fortification category; isEndlessSpell and isIncarnate are never set here.
     */
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false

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
     * When several profiles or models carry a transport, the last one processed wins.
     */
    var transport: W40KTransport? = null
    var psyker: W40KPsyker? = null

    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var keywords: MutableList<String> = mutableListOf()
    /**
     * Keyed by extra-model name; the first model with a given name and a non-empty keyword list
     * fills the entry.
     */
    override val keywordGroups: MutableMap<String, List<String>> = mutableMapOf()

    override var children: List<GenericUnit> = listOf()

    override var gameSystem: GameSystem = GameSystem.warhammer40k9thEdition

    /**
     * Steps run in a fixed order: profiles, type, sub-selections, rules, categories, then costs.
     * Later steps read what earlier ones stored.
     */
    init {

        val selectionProfiles = selection.profiles
        if (selectionProfiles != null) {
            // Check if we have a damage table property set at the unit or profile level
            val damageTableNameAndIndex: Pair<Boolean, String?> = W40k9eModel.profilesAreDamageTable(selection.name, selectionProfiles)
            val isDamageTable = damageTableNameAndIndex.first
            val damageTableFirstProfileName = damageTableNameAndIndex.second
            
            val grouped:MutableMap<String, List<ProfileVO>> = mutableMapOf()

            for (profile in selectionProfiles) {

                if (profile.typeName == W40kKeys.Profiles.unitProfileTypeKey) {
                    // Now parse model profiles
                    var model: W40k9eModel? = null
                    var modelProfile: W40k9eModelProfile? = null
                    
                    // Inside a damage table, only the named first profile creates a model; any
                    // other unit profile can at most become an extra model profile.
                    if (isDamageTable) {
                        if (profile.name == damageTableFirstProfileName) {
                            // The first profile of a damage table stands for the whole model
                            model = W40k9eModel(selection)
                        } else {
                            // This counts all unit profiles of the selection, so the row is kept
                            // only when the selection holds exactly one, and only when movement,
                            // wounds, attacks, BS and WS are all non-empty.
                            val singleUnitProfile = selectionProfiles.filter { it.typeName == W40kKeys.Profiles.unitProfileTypeKey }
                            if (singleUnitProfile.size == 1) {
                                modelProfile = W40k9eModelProfile(profile)

                                if (modelProfile.movement != "" && modelProfile.wounds != "" &&
                                    modelProfile.attacks != "" && modelProfile.ballisticSkill != "" &&
                                    modelProfile.weaponSkill != "") {
                                    appendModelProfileIfUnique(modelProfile)
                                    
                                }
                                
                            }
                            
                        }
                        
                    } else {
                        // Each unit profile builds a model from the whole selection;
                        // appendModelIfUnique drops models that are equal to ones already stored.
                        model = W40k9eModel(selection)
                        modelProfile = W40k9eModelProfile(profile)

                        // Skip profiles without any stats
                        if (modelProfile.movement == "" && modelProfile.wounds == "" &&
                            modelProfile.attacks == "" && modelProfile.ballisticSkill == "" &&
                            modelProfile.weaponSkill == "") {
                            // Skipping here also skips model creation, so a stat-less profile adds
                            // neither a model nor its weapons.
                            continue
                        }
                        appendModelProfileIfUnique(modelProfile)
                        
                    }

                    // model stays null for non-first damage-table profiles, so nothing below runs
                    // for them.
                    if (model != null) {
                        val baseProfile = model.modelProfile
                        // A model without a base profile is not recorded as a base model, but its
                        // weapons, powers, upgrades, abilities and damage rows are still
                        // collected.
                        if (baseProfile != null) {
                            appendModelIfUnique(model, baseProfile)
                        }
                        for (w in model.weapons) {
                            // type is still the default Single at this point, so a second weapon
                            // with the same name is dropped rather than adding to the count.
                            appendWeaponIfUnique(w)
                        }
                        for (p in model.powers) {
                            appendPowerIfUnique(p)
                        }
                        for (u in model.upgrades) {
                            appendUpgradeIfUnique(u)
                        }
                        for (a in model.abilities) {
                            appendAbilityIfUnique(a)
                        }
                        for (modelDamageProfile in model.damageTable) {
                            appendDamageTableIfUnique(modelDamageProfile)
                        }
                        model.transport?.let { this.transport = it }
                    }
                    
                } else if (profile.typeName == W40kKeys.Profiles.woundsTrackKey) {
                    // Wounds track
                    _woundTrack.add(GenericFlexibleAbility(profile, GameSystem.warhammer40k9thEdition))
                } else if (profile.typeName == W40kKeys.Profiles.abilitiesTypeKey) {
                    // Now parse abilities
                    val ability = W40K9eAbility(profile)
                    // Added to _abilities unconditionally, but to _allAbilities only when no
                    // ability with the same name is already there.
                    _abilities.add(ability)
                    appendAbilityIfUnique(ability)
                } else if (profile.typeName == W40kKeys.Profiles.transportTypeKey) {
                    // Transport
                    this.transport = W40KTransport(profile)
                } else if (profile.typeName == W40kKeys.Profiles.psychicPowerKey) {
                    // Psychic Powers
                    val power = W40KPower(profile)
                    appendPowerIfUnique(power)

                } else if (profile.typeName == W40kKeys.Profiles.psykerKey) {
                    // Psyker
                    this.psyker = W40KPsyker(profile)

                    // The non-null assertion holds because psyker was assigned on the previous
                    // line.
                    this._allPsykers.add(psyker!!)

                } else if (profile.typeName == W40kKeys.Profiles.explosionTypeKey) {
                    val original = GenericFlexibleAbility(profile, GameSystem.warhammer40k9thEdition)
                    _allExplodes.add(original)
                } else {
                    // Catch-all for anything else
                    if (profile.typeName in grouped.keys) {
                        val current = grouped[profile.typeName]!!.toMutableList()
                        current.add(profile)
                        grouped[profile.typeName] = current
                    } else {
                        grouped[profile.typeName] = listOf(profile)
                    }



                }

            }
            for (group in grouped.keys) {
                val original = grouped[group]!!
                // Each group becomes one flexible ability and is deduplicated by id rather than by
                // name.
                val asFlexible = GenericFlexibleAbility(original, this.gameSystem)
                appendAbilityIfUnique(asFlexible, true)
            }
        }

        // An explicit unit-typed selection is always Multiple; otherwise more than one base model
        // from the profile loop makes it Multiple, and it stays Single otherwise.
        if (selection.type == W40kKeys.Selections.unitKey) {
            this.type = UnitType.Multiple
        } else {
            // Else, test to see if we have multiple baseModels
            if (this.baseModels.size > 1) {
                // Multiple Models? Then this should be a unit
                // Don't overwrite, though, if we have an explicit type
                this.type = UnitType.Multiple
            }
        }

        // Parse sub-selections. This must be done AFTER the base models are created
        val subSelections = selection.selections
        // Only model, unit and upgrade sub-selections are read; other types are ignored.
        if (subSelections != null) {
            for (subSelection in subSelections) {
                if (subSelection.type == W40kKeys.Selections.modelKey || subSelection.type == W40kKeys.Selections.unitKey) {
                    parseModel(subSelection)
                } else if (subSelection.type == W40kKeys.Selections.upgradeKey) {
                    var invalidTypedUntil2025OctoberModelSelection = false

                    // An upgrade carrying a unit profile is parsed as a model
                    val profiles = subSelection.profiles
                    // An upgrade-typed sub-selection that carries a unit profile is parsed as a
                    // model, and the flag stops it from also being built as an upgrade.
                    if (profiles != null && profiles.isNotEmpty()) {
                        val maybeModelProfile = profiles.firstOrNull { it.typeName == W40kKeys
                            .Profiles
                            .unitProfileTypeKey }
                        if (maybeModelProfile != null) {
                            invalidTypedUntil2025OctoberModelSelection = true
                            parseModel(subSelection)
                            ForcesLog.d("😱 parsed a unit which was mis-typed as `upgrade`")
                        }
                    }

                    if (!invalidTypedUntil2025OctoberModelSelection) {
                        ForcesLog.d("type: ${subSelection.type}")
                        // Upgrade
                        val upgrade = W40k9eUpgrade(subSelection)

                        // Kept in upgrades even when _allUpgrades already holds one with the same
                        // name.
                        upgrades.add(upgrade)
                        appendUpgradeIfUnique(upgrade)


                        // Upgrades also get weapons
                        if (upgrade.weapons.isNotEmpty()) {
                            for (w in upgrade.weapons) {
                                // The count comes from the sub-selection's number text: "3" gives
                                // 3, and empty or non-numeric text gives 1. In a Multiple unit,
                                // same-named weapons add their counts onto the first stored
                                // weapon.
                                w.count = subSelection.number.toIntOrNull() ?: 1
                                appendWeaponIfUnique(w)
                            }
                        }


                        if (upgrade.power != null) {
                            appendPowerIfUnique(upgrade.power!!)

                        }

                        // Figure out if we have a warlord trait
                        if (upgrade.warlord) {
                            // A warlord upgrade makes the unit the chief; this is a different flag
                            // from warlordTrait, which hasTrait reads.
                            this.isChief = true
                        }

                    }

                }
            }
        }

        // Parse the list's rules
        this.populateRules(selection)

        // Do some deeper check on the categories
        val categories = selection.categories
        if (categories != null) {
            // Several role flags can be set at once. Any category not matched becomes a keyword,
            // with no duplicate check.
            for (category in categories) {
                if (category.name == W40kKeys.Categories.HQCategoryKey) {
                    this.isHQ = true
                } else if (category.name == W40kKeys.Categories.troopsCategoryKey) {
                    this.isTroop = true
                } else if (category.name == W40kKeys.Categories.elitesCategoryKey) {
                    this.isElite = true
                } else if (category.name == W40kKeys.Categories.heavySupportCategoryKey) {
                    this.isHeavySupport = true
                } else if (category.name == W40kKeys.Categories.fastAttackCategoryKey) {
                    this.isFastAttack = true
                } else if (category.name == W40kKeys.Categories.dedicatedTransportCategoryKey) {
                    this.isDedicatedTransport = true
                } else if (category.name == W40kKeys.Categories.lordOfWarCategoryKey) {
                    this.isLordOfWar = true
                } else if (category.name == W40kKeys.Categories.agentOfTheImperiumKey) {
                    this.isAgentOfTheImperium = true
                } else if (category.name == W40kKeys.Categories.flyerKey) {
                    this.isFlyer = true
                } else if (category.name == W40kKeys.Categories.fortificationCategoryKey) {
                    this.isTerrain = true
                } else {
                    // Non-special-case keyword
                    keywords.add(category.name)
                }
            }
        }


        // Only the first cost entry with the power name is used.
        val pwrCost = selection.costs?.firstOrNull {
            it.name == W40kKeys.Costs.powerKey
        }

        var nonBasePowerLevelCost = 0

        var isNonModelUnit = false
        var baseLevelCost = 0
        // The value is truncated to an Int, so "5.5" gives 5. A value of exactly 0 marks the unit
        // as one whose base models carry the whole power cost.
        var pwrCostValue = pwrCost?.value?.toDoubleOrNull()
        if (pwrCostValue != null) {
            baseLevelCost = pwrCostValue.toInt()
            isNonModelUnit = pwrCostValue == 0.0
        }


        // Example for a Single unit with base power 5: a base model with power 7 gives 7-5 = 2,
        // and extra models with power 1 and 2 raise that to 5. With base power 0, base models of 3
        // and 4 give 7.
        if (this.type == UnitType.Single) {
            // Sum up the power costs of the base models
            for(bm in baseModels) {
                if(isNonModelUnit) {
                    nonBasePowerLevelCost += bm.power
                } else {
                    if (bm.power > baseLevelCost) {
                        // This assigns rather than adds, so when several base models exceed the
                        // base level, the last one's excess is kept.
                        nonBasePowerLevelCost = bm.power - baseLevelCost
                    }
                }
            }
            // Count all the extra models
            for (extra in this.extraModels) {
                nonBasePowerLevelCost += extra.power
            }
        } else {
            // Only do the extra models
            for (extra in this.extraModels) {
                nonBasePowerLevelCost += extra.power
            }
        }

        // primaryCost mirrors the points total as text.
        this.points = this.calculateCost(selection, W40kKeys.Costs.pointsKey)
        this.primaryCost = this.points.toString()

        // secondary cost
        if (pwrCost != null) {
            val pwrValue = pwrCost.value
            if (pwrValue != null) {
                // secondaryCost is only written when the power value parses. With base 5 and 5
                // extra it becomes "10"; otherwise it stays "?".
                val basePowerCost = pwrValue.toDoubleOrNull()

                if (basePowerCost != null) {
                    this.secondaryCost = (basePowerCost.toInt()+nonBasePowerLevelCost).toString()
                }
            }
        }
    }

    /**
     * Entries of "n/a" in any letter case are left out before formatting, largest first.
     */
    fun woundsSummary(): String {
        val values = _allModelProfiles.filter {
            it.wounds.lowercase() != "n/a"
        }.map { it.wounds }
        return StatSummaryFormat.numericDescending(values)
    }

    fun movementSummary(): String {
        // INCLUDING DAMAGE TABLES
        val values = mutableListOf<String>()
        // Movement also includes every damage-table row of every model, and unlike wounds it is
        // not filtered for "n/a".
        for (m in this.allModels) {
            for (dmg in m.damageTable) {
                values.add(dmg.movement)
            }
        }
        for (m in this.allModelProfiles) {
            values.add(m.movement)
        }
        return StatSummaryFormat.numericDescending(values)
    }

    /**
     * Toughness is filtered for "n/a" like wounds, but formatted smallest first.
     */
    fun toughnessSummary(): String {
        val values = _allModelProfiles.filter {
            it.toughness.lowercase() != "n/a"
        }.map { it.toughness }
        return StatSummaryFormat.numericAscending(values)
    }

    /**
     * Save and leadership are not filtered. Save is ordered ascending and leadership descending.
     */
    fun saveSummary(): String {
        val values = _allModelProfiles.map { it.save }
        return StatSummaryFormat.numericAscending(values)
    }

    fun leadershipSummary(): String {
        val values = _allModelProfiles.map { it.leadership }
        return StatSummaryFormat.numericDescending(values)
    }

    /**
     * The else-if chain yields at most one role, taken in the order written. A unit flagged both
     * HQ and Flyer reports only "HQ", and a unit with no flags gets an empty list.
     */
    override fun battlefieldRoles(): List<String> {
        val roles = mutableListOf<String>()
        if (true == this.isHQ) {
            roles.add("HQ")
        } else if (true == this.isTroop) {
            roles.add("Troop")
        } else if (true == this.isElite) {
            roles.add("Elite")
        } else if (true == this.isHeavySupport) {
            roles.add("Heavy Support")
        } else if (true == this.isFastAttack) {
            roles.add("Fast Attack")
        } else if (true == this.isDedicatedTransport) {
            roles.add("Dedicated Transport")
        } else if (true == this.isLordOfWar) {
            roles.add("Lord of War")
        } else if (true == this.isAgentOfTheImperium) {
            roles.add("Agent of the Imperium")
        } else if (true == this.isTerrain) {
            roles.add("Fortification")
        } else if (true == this.isFlyer) {
            roles.add("Flyer")
        }

        return roles

    }

    override fun group(): String {
        // Because battlefieldRoles returns at most one role, this is that role's name or an empty
        // string.
        return battlefieldRoles().joinToString()
    }

    /**
     * Uses warlordTrait across all collected upgrades, which is separate from the warlord flag
     * that sets isChief.
     */
    override fun hasTrait(): Boolean {
        // Return whether a "Warlord Trait" received by the unit
        return this.allUpgrades.any { it.warlordTrait }
    }

    override fun hasRelic(): Boolean {
        // Return whether a "Relic" received by the unit
        return this.allUpgrades.any { it.relic }
    }

    /**
     * Always false for this game system.
     */
    override fun hasMountTrait(): Boolean {
        return false
    }

    /**
     * The sub-selection's main model and each of its sub-models go through the same processing,
     * and all of them use the parent sub-selection's number for weapon counts.
     */
    private fun parseModel(selection: SelectionVO) {
        val m = W40k9eModel(selection)
        processModel(selection, m)

        // Go through any sub-models.
        for (subModel in m.subModels) {
            processModel(selection, subModel)
        }
    }

    /**
     * Unlike base models, every model processed here is appended to extraModels and _allModels
     * without a duplicate check.
     */
    private fun processModel(selection: SelectionVO, m: W40k9eModel) {
        extraModels.add(m)

        this._allModels.add(m)

        val bs = m.modelProfile
        if (bs != null) {
            appendModelProfileIfUnique(bs)
        }


        // Weapons - must set counting before appending
        for (w in m.weapons) {
            // The count must be set before appending, since the append may add it onto an existing
            // weapon's count.
            w.count = selection.number.toIntOrNull() ?: 1
            appendWeaponIfUnique(w)
        }

        // Powers
        for (p in m.powers) { appendPowerIfUnique(p) }

        // Upgrades
        for (u in m.upgrades) {
            appendUpgradeIfUnique(u)
        }

        // Abilities
        for (a in m.abilities) {
            appendAbilityIfUnique(a)
        }

        for (modelDamageProfile in m.damageTable) {
            appendDamageTableIfUnique(modelDamageProfile)
        }

        // Transport
        if (m.transport != null) {
            this.transport = m.transport
        }

        // Keywords
        if (m.keywords.isNotEmpty() && !this.keywordGroups.keys.contains(m.name)) {
            // The first model name seen keeps its keyword list; later models with the same name do
            // not replace it.
            keywordGroups[m.name] = m.keywords
        }

        if (m.psyker != null) {
            // Psykers from models are appended without a duplicate check, next to those from the
            // selection's own profiles.
            this._allPsykers.add(m.psyker!!)
        }
    }

    /**
     * Membership uses the models' equality, so a model equal to one already stored adds neither
     * its profile nor itself.
     */
    private fun appendModelIfUnique(m: W40k9eModel, modelProfile: W40k9eModelProfile) {
        if (m !in allModels) {
            appendModelProfileIfUnique(modelProfile)
            baseModels.add(m)
            _allModels.add(m)
        }
    }

    private fun appendModelProfileIfUnique(modelProfile: W40k9eModelProfile) {
        // Model profiles are unique by name; the first profile with a name is kept and later ones
        // are ignored.
        val existingProfile = allModelProfiles.firstOrNull() { it.name == modelProfile.name }
        if (existingProfile == null) {
            this._allModelProfiles.add(modelProfile)
        }
    }

    /**
     * For a Multiple unit, a weapon whose name already exists adds its count to the stored weapon.
     * For example, 5 plus 5 gives 10, and the stored object is changed in place. For a Single
     * unit, the duplicate is dropped.
     */
    private fun appendWeaponIfUnique(weapon: W40k9eWeapon) {
        val existing = allWeapons.firstOrNull { it.name == weapon.name }
        if (existing != null && type == UnitType.Multiple) {
            allWeapons.firstOrNull { it.name == weapon.name }?.let { it.count+=weapon.count }
        } else if (existing == null) {
            this._allWeapons.add(weapon)
        }
    }

    /**
     * Names are compared by default, while grouped catch-all abilities pass applyId so that ids
     * are compared instead.
     */
    private fun appendAbilityIfUnique(a: AbilityInterface, applyId: Boolean = false) {
        val foundAbility = allAbilities.firstOrNull {
            if (applyId) {
                it.id == a.id
            } else {
                it.name == a.name
            }
        }
        if (foundAbility == null) {
            this._allAbilities.add(a)
        }
    }

    private fun appendPowerIfUnique(power: W40KPower) {
        // Powers are unique by name, first one wins.
        val locatedPower = this.allPowers.firstOrNull { it.name == power.name }
        if (locatedPower == null) {
            this._allPowers.add(power)
        }
    }

    private fun appendUpgradeIfUnique(upgrade: W40k9eUpgrade) {
        // Upgrades in _allUpgrades are unique by name, first one wins.
        val current = allUpgrades.firstOrNull { it.name == upgrade.name }
        if (current == null) {
            this._allUpgrades.add(upgrade)
        }

    }

    private fun appendDamageTableIfUnique(damageTable: W40k9eModelProfile) {
        // Damage-table rows are unique by name across all models, so two models sharing row names
        // keep only the first model's rows.
        val current = allDamageTables.firstOrNull { it.name == damageTable.name }
        if (current == null) {
            this._allDamageTables.add(damageTable)
        }

    }
}
