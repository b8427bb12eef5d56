/*
 * Wraps one parsed roster selection as a Blood Bowl player or team entry for the shared
 * GenericUnit model. All derived state is filled once in init. It runs populateRules, keeps the
 * player profile, gathers upgrade sub-selections, copies stat characteristics into string fields,
 * adds category names to keywords and sums the team-value costs into points and primaryCost.
 * battlefieldRoles and group read the keywords list that init fills, so they also see any later
 * edits to it.
 */
package com.selvivia.forcesmodels.bloodbowl

import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType
import com.selvivia.forcesmodels.warcry.WCUpgrade

class BBUnit(override val selection: SelectionVO): GenericUnit(), GameSystemIdentifiableInterface {

    /**
     * Identity and note fields are read from the selection on each access instead of being stored
     * here.
     */
    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    override val customName: String?
        get() = selection.customName

    val customNotes: String?
        get() = selection.customNotes

    /**
     * These flags and the Single type are fixed defaults; nothing in this class changes them.
     */
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    override var keywords: MutableList<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = emptyList()
    override val count: String? = null
    override val type: UnitType = UnitType.Single
    override var rules: MutableList<RuleInterface> = mutableListOf()

    override fun hasTrait(): Boolean {
        return false
    }

    override fun hasRelic(): Boolean {
        return false
    }

    override fun hasMountTrait(): Boolean {
        return false
    }

    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    override fun battlefieldRoles(): List<String> {
        // Keywords are trimmed before comparison, so " Player " is dropped too, and duplicates are
        // kept. For example, [" Lineman", "Positional", "Blitzer"] gives ["Blitzer", "Lineman"].
        val trash = listOf("Players", "Positionals", "Mercenary", "Player", "Positional")
        var ret: MutableList<String> = mutableListOf()

        //
        // Strip out trash battlefield roles
        // Sort so displayed list is in ascending order
        //
        keywords.forEach { keyword ->
            keyword.trim().let { kw ->
                if (trash.contains(kw).not()) {
                    ret.add(kw)
                }
            }
        }
        return ret.sorted()
    }

    override fun group(): String {
        // This check runs first, so keywords holding both "Team Management" and "Player" group as
        // "Team Management". Unlike battlefieldRoles, these checks use exact, untrimmed matches.
        if (keywords.contains("Team Management")) {
            return "Team Management"
        }
        // A unit with neither player keyword and no team-management keyword goes into the
        // empty-string group.
        if (keywords.contains("Players").not() && keywords.contains("Player").not()) {
            return ""
        }
        return "Player"
    }

    /**
     * The stat fields keep their empty defaults when no player profile or matching characteristic
     * is found.
     */
    var points: Int = 0
    var movement: String = ""
    var strength: String = ""
    var agility: String = ""
    var passing: String = ""
    var armourValue: String = ""
    var primarySkills: String = ""
    var secondarySkills: String = ""
    var spp: String = ""
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null
    override var gameSystem = GameSystem.bloodBowl
    /**
     * The getter returns a fresh copy of the private list built in init, so callers cannot alter
     * the stored upgrades through it.
     */
    var upgrades: List<WCUpgrade> = emptyList()
        get() = _upgrades.toList()
        set(value) {
            field = value
        }
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
        set(value) {
            field = value
        }
    override var allAbilities: List<AbilityInterface> = emptyList()
        get() = _allAbilities.toList()
        set(value) {
            field = value
        }
    var isPlayer: Boolean = false

    /**
     * This holds the last profile whose type name contains the player key, and stays null when
     * none matches.
     */
    private var selectionUnitProfile: ProfileVO? = null
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _upgrades: MutableList<WCUpgrade> = mutableListOf()

    init {
        // This runs before any of the cataloguing passes below.
        populateRules(selection)

        //
        // Catalog profiles
        //
        selection.profiles?.let { profiles ->
            profiles.forEach { profile ->
                if (profile.typeName.contains(Keys.BloodBowl.Profiles.playerKey)) {
                    // There is no break, so when several profiles match, the later one replaces
                    // the earlier. Its characteristics are the ones read below.
                    selectionUnitProfile = profile
                    isPlayer = true
                }
            }
        }

        //
        // Catalog upgrades
        //
        selection.selections?.let { selections ->
            selections.forEach { wrSelection ->
                if (wrSelection.type == Keys.Warcry.Selections.upgradeKey) {
                    // Only direct child selections whose type equals the upgrade key are wrapped;
                    // nested selections are not walked.
                    WCUpgrade(wrSelection).let { upgrade ->
                        _upgrades.add(upgrade)
                    }
                }
            }
        }

        //
        // Catalog characteristics (stats)
        //
        val chars: Array<CharacteristicVO> = selectionUnitProfile?.characteristics ?: emptyArray()
        // Characteristic names that match no key are ignored, and a repeated name overwrites the
        // earlier value.
        chars.forEach { c ->
            when (c.name) {
                Keys.BloodBowl.Characteristics.movementKey -> {
                    movement = c.value()
                }
                Keys.BloodBowl.Characteristics.strengthKey -> {
                    strength = c.value()
                }
                Keys.BloodBowl.Characteristics.agilityKey -> {
                    agility = c.value()
                }
                Keys.BloodBowl.Characteristics.passingKey -> {
                    passing = c.value()
                }
                Keys.BloodBowl.Characteristics.armourValueKey -> {
                    armourValue = c.value()
                }
                Keys.BloodBowl.Characteristics.primaryKey -> {
                    primarySkills = c.value()
                }
                Keys.BloodBowl.Characteristics.secondaryKey -> {
                    secondarySkills = c.value()
                }
                Keys.BloodBowl.Characteristics.sppKey -> {
                    spp = c.value()
                }
            }

        }

        //
        // Keywords (categories in BattleScribe).
        //
        selection.categories?.forEach { category ->
            keywords.add(category.name)
        }

        //
        // Calculate points
        //
        points = Keys.BloodBowl.Costs.tvKeys.sumOf { key ->
            return@sumOf calculateCost(selection, key)
        }
        // This replaces the "?" default with the sum. For example, cost keys yielding 50 and 10
        // give points 60 and primaryCost "60".
        primaryCost = points.toString()
    }
}
