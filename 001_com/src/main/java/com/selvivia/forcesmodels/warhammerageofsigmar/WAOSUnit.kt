/*
 * Builds a Warhammer Age of Sigmar unit model from a parsed selection, doing all of the work
 * during construction. The init block first sorts the selection's own profiles by type name into
 * abilities, attacks, spells, a wizard profile and damage tables. Profiles of any other type are
 * grouped by type into flexible abilities. It then scans child selections for upgrades and for a
 * fallback unit profile, and reads characteristics from the chosen unit profile. Finally it sets
 * category flags and keywords and computes points. List properties such as abilities and
 * allAttacks are read from private backing lists, so values assigned to them never reach their
 * getters.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

/**
 * Construction runs populateRules and then the whole parse in init, so every field below already
 * holds its final value once the constructor returns.
 */
class WAOSUnit @Throws(Exception::class) constructor(override val selection: SelectionVO): GenericUnit(), GameSystemIdentifiableInterface {

    override var type: UnitType = UnitType.Single
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    /**
     * Always null for this unit type, since nothing in init assigns it.
     */
    override val count: String? = null
    override val customName: String?
        get() = selection.customName
    val customNotes: String?
        get() = selection.customNotes
    var points = 0
    /**
     * Stays "?" only until init ends, when it is replaced by the string form of points; nothing in
     * this class assigns secondaryCost.
     */
    override var primaryCost: String = "?"
    override var secondaryCost: String = "?"
    var movement: String = ""
    var wounds: String = ""
    var bravery: String = ""
    var save: String = ""
    var wizard: WAOSWizard? = null
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    var damageTable: List<WAOSDamageTable> = listOf()
        get() = _damageTable.toList()
    /**
     * Takes its value from the last damage-table profile parsed: 4 or 5 for ordinary tables, 3 for
     * the Katakros track, and 0 if there is none.
     */
    var damageTableColumns = 0
    var showDamageTableProfileNames = false
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    var isBattleline = false
    var isLeader = false
    var isBehemoth = false
    var isArtillery = false
    var upgrades: List<WAOSUpgrade> = listOf()
        get() = _upgrades.toList()
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups = mutableMapOf<String, List<String>>()
    override var children: List<GenericUnit> = listOf()

    override var gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar

    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()

    var allMountTraits: List<WAOSMountTrait> = listOf()
        get() = _allMountTraits.toList()

    var allSpells: List<WAOSSpell> = listOf()
        get() = _allSpells

    var allCommandTraits: List<WAOSCommandTrait> = listOf()
        get() = _allCommandTraits.toList()

    var allArtefacts: List<WAOSArtefact> = listOf()
        get() = _allArtefacts.toList()

    var allAttacks: List<WAOSAttack> = listOf()
        get() = _allAttacks.toList()

    override fun pinnedAbilities(): List<String> = listOf()

    /**
     * Roles are added in a fixed order, so the result is stable; for example a unit flagged both
     * leader and behemoth yields Leader then Behemoth.
     */
    override fun battlefieldRoles(): List<String> {
        val battlefieldRoles = mutableListOf<String>()
        if (isBattleline) battlefieldRoles.add("Battleline")
        if (isLeader) battlefieldRoles.add("Leader")
        if (isBehemoth) battlefieldRoles.add("Behemoth")
        if (isArtillery) battlefieldRoles.add("Artillery")
        return battlefieldRoles
    }

    /**
     * Joins with the default ", " separator, so isBattleline plus isLeader gives "Battleline,
     * Leader", and a unit with no role flags gives an empty string.
     */
    override fun group(): String = battlefieldRoles().joinToString()

    /**
     * Command traits come only from upgrade child selections, so this is false for a unit without
     * upgrades.
     */
    override fun hasTrait(): Boolean = allCommandTraits.isNotEmpty()

    override fun hasMountTrait(): Boolean = _allMountTraits.isNotEmpty()

    override fun hasRelic(): Boolean = allArtefacts.isNotEmpty()

    /**
     * Holds the profile whose characteristics fill movement, wounds, bravery and save; if both a
     * unit and an incarnate profile appear, the later one wins.
     */
    private var selectionUnitProfile: ProfileVO? = null
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _damageTable: MutableList<WAOSDamageTable> = mutableListOf()
    private val _allSpells: MutableList<WAOSSpell> = mutableListOf()
    private val _allCommandTraits: MutableList<WAOSCommandTrait> = mutableListOf()
    private val _allArtefacts: MutableList<WAOSArtefact> = mutableListOf()
    private val _allMountTraits: MutableList<WAOSMountTrait> = mutableListOf()
    private val _upgrades: MutableList<WAOSUpgrade> = mutableListOf()
    private val _allAttacks: MutableList<WAOSAttack> = mutableListOf()

    init {
        populateRules(this.selection)

        selection.profiles?.let { profiles ->

            val otherProfiles: MutableMap<String, List<ProfileVO>> = mutableMapOf()

            profiles.forEach { profile ->

                if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.unitKey) {
                    selectionUnitProfile = profile
                } else if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.incarnateKey) {
                    selectionUnitProfile = profile
                } else if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.unitAbilitiesKey) {
                    // Unit abilities go into both lists, while abilities from upgrades later go
                    // only into _allAbilities.
                    WAOSAbility(profile).also {
                        _abilities.add(it)
                        _allAbilities.add(it)
                    }
                } else if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.weaponKey) {
                    _allAttacks.add(WAOSAttack(profile))
                } else if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.magicKey) {
                    // Only one wizard is kept; a later magic profile replaces an earlier one.
                    wizard = WAOSWizard(profile)
                } else if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.spellKey) {
                    _allSpells.add(WAOSSpell(profile))
                } else if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.damageTableKey) {
                    WAOSDamageTable(profile).also {
                        _damageTable.add(it)
                        // A table whose fifth variable is null is shown with 4 columns, otherwise
                        // 5.
                        damageTableColumns = if (it.variable5 == null) 4 else 5
                    }
                } else if (profile.typeName == "Kragnos Wound Track") {
                    // Kragnos' wound track is parsed by its own initialiser
                    WAOSDamageTable(null).also {
                        it.initForKragnos(profile)
                        _damageTable.add(it)
                        damageTableColumns = if (it.variable5 == null) 4 else 5
                    }
                } else if (profile.typeName == "Katakros Wounds Suffered") {
                    WAOSDamageTable(null).also {
                        it.initKatakros(profile)
                        _damageTable.add(it)
                        // The Katakros track uses a fixed 3-column layout and needs the profile
                        // names shown beside each row.
                        damageTableColumns = 3
                        showDamageTableProfileNames = true
                    }
                } else if (otherProfiles.keys.contains(profile.typeName)) {
                    // Rebuilds the group's list with the new profile appended, so two profiles of
                    // the same unmatched type end up in one list of two.
                    val o = otherProfiles[profile.typeName]!!
                    val mut = o.toMutableList()
                    mut.add(profile)
                    otherProfiles[profile.typeName] = mut
                } else {
                    otherProfiles[profile.typeName] = listOf(profile)
                }
            }

            // Each type group becomes a single ability, added only if no ability already in
            // _allAbilities has the same id.
            otherProfiles.keys.forEach { k ->
                val o = otherProfiles[k]!!
                val it = GenericFlexibleAbility(o, gameSystem)
                appendAbilityIfUnique(it, useIds = true)
            }
        }

        // This lambda's selection is a child selection and shadows the property of the same name.
        selection.selections?.forEach { selection ->
            if (selectionUnitProfile == null) {
                selection.profiles?.forEach { profile ->
                    if (profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.unitKey) {
                        selectionUnitProfile = profile
                    }
                }
            }

            // Only upgrade-type children contribute attacks, traits, spells, artefacts and
            // abilities; other children serve only the fallback profile search.
            if (selection.type == Keys.WarhammerAgeOfSigmar.Selections.upgradeKey) {
                WAOSUpgrade(selection).also {
                    _upgrades.add(it)

                    if (it.attacks.isNotEmpty()) {
                        _allAttacks.addAll(it.attacks)
                    }

                    it.commandTrait?.let { t ->
                        _allCommandTraits.add(t)
                    }

                    it.mountTrait?.let { t ->
                        _allMountTraits.add(t)
                    }

                    _allSpells.addAll(it.spells)

                    it.artefact?.let { t ->
                        _allArtefacts.add(t)
                    }

                    // Upgrade abilities are appended without the uniqueness check, so a name
                    // repeated across upgrades can appear more than once.
                    _allAbilities.addAll(it.abilities)

                    // Any single upgrade marked general makes the unit chief, and nothing clears
                    // the flag afterwards.
                    if (it.general) {
                        isChief = true
                    }
                }
            }
        }

        // Only the four known characteristics are read; any that are absent leave their field as
        // an empty string.
        selectionUnitProfile?.let { selectionUnitProfile ->
            selectionUnitProfile.characteristics?.forEach { char ->
                when (char.name) {
                    Keys.WarhammerAgeOfSigmar.Characteristics.movementKey -> {
                        movement = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.braveryKey -> {
                        bravery = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.woundsKey -> {
                        wounds = char.value()
                    }
                    Keys.WarhammerAgeOfSigmar.Characteristics.saveKey -> {
                        save = char.value()
                    }
                }
            }
        }

        isTerrain = isTerrain(selection)
        isEndlessSpell = isEndlessSpell(selection)
        isIncarnate = isIncarnate(selection)

        // The four role categories set flags rather than becoming keywords; every other category
        // name, scenery and endless spell included, is added to keywords.
        selection.categories?.forEach { category ->
            when (category.name) {
                Keys.WarhammerAgeOfSigmar.Categories.battlelineKey -> isBattleline = true
                Keys.WarhammerAgeOfSigmar.Categories.leaderKey -> isLeader = true
                Keys.WarhammerAgeOfSigmar.Categories.behemothKey -> isBehemoth = true
                Keys.WarhammerAgeOfSigmar.Categories.artilleryKey -> isArtillery = true
                else -> keywords.add(category.name)
            }
        }

        // For example, a computed cost of 120 makes primaryCost "120".
        points = calculateCost(selection, Keys.WarhammerAgeOfSigmar.Costs.pointsKey)
        primaryCost = "$points"
    }

    /**
     * Compares against a snapshot of _allAbilities, by id when useIds is true and by name
     * otherwise, and skips the ability on the first match.
     */
    private fun appendAbilityIfUnique(ability: AbilityInterface, useIds: Boolean = false) {
        val e: AbilityInterface? = allAbilities.firstOrNull {
            if (useIds) it.id == ability.id
            else it.name == ability.name
        }

        if (e == null) _allAbilities.add(ability)
    }

    companion object {
        /**
         * These checks work on a bare selection without building a unit; a selection with null
         * categories yields false.
         */
        fun isTerrain(selection: SelectionVO): Boolean =
            selection.categories?.firstOrNull { it -> it.name == Keys.WarhammerAgeOfSigmar.Categories.sceneryKey } != null

        fun isEndlessSpell(selection: SelectionVO): Boolean =
            selection.categories?.firstOrNull { it -> it.name == Keys.WarhammerAgeOfSigmar.Categories.endlessSpellKey } != null

        fun isIncarnate(selection: SelectionVO): Boolean =
            selection.categories?.firstOrNull { it -> it.name == Keys.WarhammerAgeOfSigmar.Categories.incarnateKey } != null
    }
}
