/*
 * Builds a flat, display-ready unit from one parsed selection for 4th-edition Age of Sigmar. The
 * init block reads the selection's own profiles into a stats source, weapons, spells, damage
 * tables and ability buckets, then merges data from child model and upgrade selections, then reads
 * stats from the chosen unit profile, role flags and keywords from categories, and finally the
 * costs. Public list properties return copies of private lists that only init and the two append
 * helpers fill. Role flags set from categories feed battlefieldRoles and group, and wardSave reads
 * categories on demand.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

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
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSAbility
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSArtefact
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSCommandTrait
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSDamageTable
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSMountTrait
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSWizard

// Captures the roll from a "Wardsave(...)" category name
private val wardRegex = "Wardsave\\(([0-9\"+]+)\\)".toRegex()

open class WAOS4eUnit(override val selection: SelectionVO) : GenericUnit(), GameSystemIdentifiableInterface {
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    // Always null: this unit reports no model count.
    override val count: String? = null
    override var type = UnitType.Single
    var points = 0
    // Placeholder that init always replaces with the points total.
    override var primaryCost = "?"
    override var secondaryCost: String? = null
    var destinyPoints = 0
    // Stat text copied from the unit profile's characteristics; each stays empty when there is no
    // unit profile or it lacks that characteristic.
    var movement = ""
    var wounds = ""
    var save = ""
    var control = ""
    var wizard: WAOSWizard? = null
    // This and the similar list properties below read a copy of a private list filled during init,
    // so callers get a snapshot they cannot use to change the unit.
    override var abilities = listOf<AbilityInterface>()
        get() = _abilities.toList()
        set(value) { field = value }
    // Filled from grouped profiles of the matching type and from upgrade selections.
    var activatedAbilities = mutableListOf<WAOS4eAbility>()
    var passiveAbilities = mutableListOf<WAOS4eAbility>()
    var spellAbilities = mutableListOf<WAOS4eAbility>()
    var prayerAbilities = mutableListOf<WAOS4eAbility>()
    val customNotes: String?
        get() = selection.customNotes
    override val customName: String?
        get() = selection.customName
    override var rules = mutableListOf<RuleInterface>()
    var damageTable = listOf<WAOSDamageTable>()
        get() = _damageTable.toList()
        set(value) { field = value }
    // Columns per damage-table row: 5 when the table has a variable5 value, otherwise 4, or 3 for
    // the Katakros track; the last table read decides.
    var damageTableColumns = 0
    var showDamageTableProfileNames = false
    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false
    var isMonster = false
    var isWizard = false
    var isPriest = false
    var isHero = false
    var isCavalry = false
    var isInfantry = false
    var isBattleline = false
    var isBehemoth = false
    var isArtillery = false
    var isWarMachine = false
    var canFly = false
    var upgrades = listOf<WAOS4eUpgrade>()
        get() = _upgrades.toList()
        set(value) { field = value }
    override var keywords = mutableListOf<String>()

    override fun pinnedAbilities(): List<String> {
        return emptyList()
    }
    override val keywordGroups: MutableMap<String, MutableList<String>> = mutableMapOf()
    override var children = listOf<GenericUnit>()
    override var gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar4thEdition
    // Roles come out in this fixed order whatever the category order, so a unit flagged both
    // wizard and hero gives [Hero, Wizard].
    override fun battlefieldRoles(): List<String> {
        val battlefieldRoles = mutableListOf<String>()
        if (isBattleline) battlefieldRoles.add("Battleline")
        if (isHero) battlefieldRoles.add("Hero")
        if (isBehemoth) battlefieldRoles.add("Behemoth")
        if (isArtillery) battlefieldRoles.add("Artillery")
        if (isWizard) battlefieldRoles.add("Wizard")
        if (isPriest) battlefieldRoles.add("Priest")
        if (isWarMachine) battlefieldRoles.add("War Machine")
        if (isMonster) battlefieldRoles.add("Monster")
        if (isCavalry) battlefieldRoles.add("Cavalry")
        if (isInfantry) battlefieldRoles.add("Infantry")
        return battlefieldRoles
    }

    // Joins roles with the default comma-space separator, e.g. "Hero, Wizard"; a unit with no role
    // flags gives an empty string.
    override fun group(): String {
        return battlefieldRoles().joinToString()
    }

    var allMountTraits = listOf<WAOSMountTrait>()
        get() = _allMountTraits.toList()
        set(value) { field = value }
    // Unlike its siblings, this getter returns the private list itself rather than a copy.
    var allSpells = listOf<WAOS4eAbility>()
        get() = _allSpells
        set(value) { field = value }
    var allCommandTraits = listOf<WAOSCommandTrait>()
        get() = _allCommandTraits.toList()
        set(value) { field = value }
    override var allAbilities = listOf<AbilityInterface>()
        get() = _allAbilities.toList()
        set(value) { field = value }
    var allArtefacts = listOf<WAOSArtefact>()
        get() = _allArtefacts.toList()
        set(value) { field = value }
    var allAttacks = listOf<WAOS4eAttack>()
        get() = _allAttacks.toList()
        set(value) { field = value }

    var keywordRules = listOf<RuleInterface>()
        get() = _keywordRules.toList()
        set(value) { field = value }

    // Command traits, mount traits and artefacts are collected only from upgrade selections, so
    // these checks are true when at least one upgrade supplied one.
    override fun hasTrait(): Boolean {
        return allCommandTraits.isNotEmpty()
    }

    override fun hasMountTrait(): Boolean {
        return _allMountTraits.isNotEmpty()
    }

    override fun hasRelic(): Boolean {
        return allArtefacts.isNotEmpty()
    }

    // Scans every category name after trimming; find matches anywhere in the name, not just the
    // whole name. A null category list or no match returns null.
    fun wardSave(): String? {
        val categories = selection.categories?:emptyList()
        val destination = mutableListOf<String>()
        categories.forEach{ category ->
            val roll = wardRegex.find(category.name.trim())?.groupValues?.get(1)
            if (roll != null) {
                destination.add(roll)
            }
        }
        // Picks the roll with the lowest digit value: categories Wardsave(6+) and Wardsave(5+)
        // rank 6 and 5, giving "5+". A capture with no digits ranks 7, after any real roll; ties
        // keep the first found.
        return destination.minByOrNull { it.filter { ch -> ch.isDigit() }.toIntOrNull()?: 7 }
    }

    // These must stay above init, which writes to them during construction; declared below it they
    // would still be unset when init runs.
    private var _keywordRules = mutableListOf<RuleInterface>()
    private var _allAttacks = mutableListOf<WAOS4eAttack>()
    // Profile whose characteristics supply movement, health, save and control; chosen in init.
    private var selectionUnitProfile: ProfileVO? = null
    private var _abilities = mutableListOf<AbilityInterface>()
    private var _allAbilities = mutableListOf<AbilityInterface>()
    private var _damageTable = mutableListOf<WAOSDamageTable>()
    private val _allSpells = mutableListOf<WAOS4eAbility>()
    private var _allCommandTraits = mutableListOf<WAOSCommandTrait>()
    private var _allArtefacts = mutableListOf<WAOSArtefact>()
    private var _allMountTraits = mutableListOf<WAOSMountTrait>()
    private var _upgrades = mutableListOf<WAOS4eUpgrade>()
    // Name match only: the first weapon with a given name wins and later ones with that name are
    // skipped.
    private fun appendWeaponIfUnique(attack: WAOS4eAttack) {
        if (allAttacks.firstOrNull { n ->
                n.name == attack.name
            } == null) {
            _allAttacks.add(attack)
        }
    }

    // Checks against every collected ability, including those added straight to _allAbilities, by
    // id when useIds is true and by name otherwise.
    private fun appendAbilityIfUnique(ability: AbilityInterface, useIds: Boolean = false) {
        val predicate = { it : AbilityInterface ->
            if (useIds) it.id == ability.id else it.name == ability.name
        }
        if (allAbilities.firstOrNull(predicate) == null) {
            _allAbilities.add(ability)
        }
    }

    init {
        // Rules are populated before any profile is read.
        populateRules(selection)
        // Profiles with no dedicated branch, grouped by type name in first-seen order for the
        // routing pass below.
        var otherProfiles = mutableMapOf<String,List<ProfileVO>>()
        selection.profiles?.forEach { p ->
            if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.unitKey) {
                selectionUnitProfile = p
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.incarnateKey) {
                selectionUnitProfile = p
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.manifestationKey) {
                selectionUnitProfile = p
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.unitAbilitiesKey) {
                // Unit-ability profiles go into both lists with no uniqueness check.
                val ability = WAOSAbility(p)
                _abilities.add(ability)
                _allAbilities.add(ability)
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.weaponKey) {
                appendWeaponIfUnique(WAOS4eAttack(p))
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.magicKey) {
                wizard = WAOSWizard(p)
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.abilitySpellKey) {
                _allSpells.add(WAOS4eAbility(p))
            } else if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.damageTableKey) {
                val dt = WAOSDamageTable(p)
                _damageTable.add(dt)
                // E.g. a table whose variable5 is null gives 4 columns; if a later table has one,
                // the count becomes 5.
                damageTableColumns = if (dt.variable5 == null) 4 else 5
            } else if (p.typeName == "Kragnos Wound Track") {
                val dt = WAOSDamageTable(null)
                dt.initForKragnos(p)
                _damageTable.add(dt)
                damageTableColumns = if (dt.variable5 == null) 4 else 5
            } else if (p.typeName == "Katakros Wounds Suffered") {
                val dt = WAOSDamageTable(null)
                dt.initKatakros(p)
                _damageTable.add(dt)
                damageTableColumns = 3
                showDamageTableProfileNames = true
            } else if (otherProfiles.keys.contains(p.typeName)) {
                // Copies, appends and stores back, since the map holds read-only lists.
                val current = otherProfiles[p.typeName]!!.toMutableList()
                current.add(p)
                otherProfiles[p.typeName] = current
            } else {
                otherProfiles[p.typeName] = listOf(p)
            }
        }
        // Each group is routed by its type name, with isActivatedStyleAbility checked first.
        // spellKey here is a different key from abilitySpellKey above, which fills _allSpells
        // instead. Any other group becomes one flexible ability built from all profiles of that
        // type, added only if no collected ability shares its id.
        otherProfiles.forEach{ kvp ->
            if (isActivatedStyleAbility(kvp.key)) {
                kvp.value.forEach {
                    activatedAbilities.add(WAOS4eAbility(it))
                }
            } else if (kvp.key == Keys.WarhammerAgeOfSigmar4e.Profiles.passiveAbility) {
                kvp.value.forEach {
                    passiveAbilities.add(WAOS4eAbility(it))
                }
            } else if (kvp.key == Keys.WarhammerAgeOfSigmar4e.Profiles.prayerAbility) {
                kvp.value.forEach {
                    prayerAbilities.add(WAOS4eAbility(it))
                }
            } else if (kvp.key == Keys.WarhammerAgeOfSigmar4e.Profiles.spellKey) {
                kvp.value.forEach {
                    spellAbilities.add(WAOS4eAbility(it))
                }
            } else {
                val it = GenericFlexibleAbility(kvp.value, gameSystem)
                appendAbilityIfUnique(it, true)
            }
        }
        // Falls back to a child's unit profile only while none was found; within the first child
        // that has one, its last unit-key profile wins. Incarnate and manifestation profiles are
        // not taken from children.
        selection.selections?.forEach { sel ->
            if (selectionUnitProfile == null) {
                sel.profiles?.forEach { p ->
                    if (p.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.unitKey) {
                        selectionUnitProfile = p
                    }
                }
            }
            // Model selections add their weapons through the name check, so a weapon carried by
            // several models is listed once.
            if (sel.type == Keys.WarhammerAgeOfSigmar4e.Selections.modelKey) {
                val upgrade = WAOS4eUpgrade(sel)
                _upgrades.add(upgrade)
                if (upgrade.attacks.isNotEmpty()) {
                    upgrade.attacks.forEach(::appendWeaponIfUnique)
                }
            }
            // Upgrade selections merge everything they carry; their attacks are appended as they
            // come, with no name check, and a general upgrade marks the unit as chief.
            if (sel.type == Keys.WarhammerAgeOfSigmar4e.Selections.upgradeKey) {
                val upgrade = WAOS4eUpgrade(sel)
                _upgrades.add(upgrade)
                if (upgrade.attacks.isNotEmpty()) {
                    _allAttacks.addAll(upgrade.attacks)
                }
                if (upgrade.commandTrait != null) {
                    _allCommandTraits.add(upgrade.commandTrait!!)
                }
                if (upgrade.mountTrait != null) {
                    _allMountTraits.add(upgrade.mountTrait!!)
                }
                if(upgrade.spells.isNotEmpty()) {
                    _allSpells.addAll(upgrade.spells)
                }
                if (upgrade.artefact != null) {
                    _allArtefacts.add(upgrade.artefact!!)
                }
                if (upgrade.abilities.isNotEmpty()) {
                    _allAbilities.addAll(upgrade.abilities)
                }
                if (upgrade.activatedAbilities.isNotEmpty()) {
                    activatedAbilities.addAll(upgrade.activatedAbilities)
                }
                if (upgrade.passiveAbilities.isNotEmpty()) {
                    passiveAbilities.addAll(upgrade.passiveAbilities)
                }
                if (upgrade.prayerAbilities.isNotEmpty()) {
                    prayerAbilities.addAll(upgrade.prayerAbilities)
                }
                if (upgrade.general) {
                    isChief = true
                }
            }
        }
        // Only the four known characteristic names are read; any other characteristic is ignored.
        selectionUnitProfile?.let { sp ->
            sp.characteristics?.forEach { c ->
                when (c.name) {
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.movementKey -> movement = c.value()
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.healthKey -> wounds = c.value()
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.saveKey -> save = c.value()
                    Keys.WarhammerAgeOfSigmar4e.Characteristics.controlKey -> control = c.value()
                }
            }
        }
        // Type flags are derived from the companion checks, so they hold the same results as
        // calling those functions directly.
        isTerrain = Companion.isTerrain(selection)
        isEndlessSpell = Companion.isEndlessSpell(selection)
        isIncarnate = Companion.isIncarnate(selection)
        // The else-if chain sets at most one flag per category, while wizard and priest match by
        // substring, so any category name containing those keys counts. Keywords are appended for
        // every category, whichever flag matched.
        selection.categories?.forEach { category ->
            if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.heroKey) {
                isHero = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.artilleryKey) {
                isArtillery = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.warMachineKey) {
                isWarMachine = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.flyKey) {
                canFly = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.factionTerrainKey) {
                isTerrain = true
            } else if (category.name.contains(Keys.WarhammerAgeOfSigmar4e.Categories.wizardKey)) {
                isWizard = true
            } else if (category.name.contains(Keys.WarhammerAgeOfSigmar4e.Categories.priestKey)) {
                isPriest = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.monsterKey) {
                isMonster = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.cavalryKey) {
                isCavalry = true
            } else if (category.name == Keys.WarhammerAgeOfSigmar4e.Categories.infantryKey) {
                isInfantry = true
            }
            WAOS4eKeywordFilter.appendKeyword(category, keywords)
        }

        // Points also fill primaryCost, so the "?" placeholder is always replaced; e.g. 120 points
        // give "120".
        points = calculateCost(selection, Keys.WarhammerAgeOfSigmar4e.Costs.pointsKey)
        primaryCost = points.toString()
        destinyPoints = calculateCostByTypeId(selection, "bc33-05f5-8d3f-af43")
        // A zero destiny total leaves secondaryCost null rather than "0".
        secondaryCost = if (destinyPoints != 0) destinyPoints.toString() else null
    }

    companion object {
        /**
         * Each check is true when any category name equals its key exactly; a selection with no
         * categories gives false. They need only the selection, so no unit has to be built.
         */
        fun isTerrain(selection: SelectionVO): Boolean {
            return selection.categories?.firstOrNull { c ->
                c.name == Keys.WarhammerAgeOfSigmar4e.Categories.factionTerrainKey
            } != null
        }

        fun isEndlessSpell(selection: SelectionVO): Boolean {
            return selection.categories?.firstOrNull { c ->
                c.name == Keys.WarhammerAgeOfSigmar4e.Categories.endlessSpellKey
            } != null
        }

        fun isIncarnate(selection: SelectionVO): Boolean {
            return selection.categories?.firstOrNull { c ->
                c.name == Keys.WarhammerAgeOfSigmar4e.Categories.incarnateKey
            } != null
        }
    }
}
