/*
 * Builds a Horus Heresy 3rd edition upgrade from one parsed selection. It sorts the selection's
 * profiles by type name into a psychic power, psychic weapons, weapons and abilities, and turns
 * its rules into rule objects. The name sets the relic, warlord trait and warlord flags. Profiles
 * left unclassified become sorted child abilities, except wargear. Nested selections are built
 * recursively in the constructor, and their weapons, abilities and rules are merged into this
 * upgrade.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

class WHH3eUpgrade(val selection: SelectionVO) : UpgradeInterface {

    override val id: String
        get() = this.selection.id
    override val name: String
        get() = this.selection.name

    override var points: Int = 0
    var powerLevel: Int = 0
    var primaryCost: String = "?"
    var warlord: Boolean = false
    var relic: Boolean = false
    var warlordTrait: Boolean = false

    var weapons: MutableList<WHH3eWeapon> = mutableListOf()
    var psychicWeapons: MutableList<WHH3eWeapon> = mutableListOf()
    var power: W40KPower? = null
    /**
     * Each read returns a fresh copy of the internal list, so callers cannot change the upgrade's
     * abilities through it.
     */
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    override val rules: List<RuleInterface>
        get() = _rules.toList()

    /**
     * Shared list that collects the selection's own rules, whatever each weapon's
     * populateKeywordRules adds to it, and all rules of child upgrades.
     */
    override val _rules: MutableList<RuleInterface> = mutableListOf()
    private var _abilities: MutableList<AbilityInterface>

    override var gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy3rdEdition

    // Sub upgrades
    var childUpgrades: MutableList<WHH3eUpgrade> = mutableListOf()
    var childAbilities: List<GenericFlexibleAbility>
        get() = _childAbilities.toList()
    private var _childAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

    init {
        _abilities = mutableListOf()

        selection.rules?.forEach {
            _rules.add(GenericRule(it, GameSystem.warhammerTheHorusHeresy3rdEdition))
        }

        // Full set of profiles, compared later against the classified ones to find what is left
        // over.
        val allProfiles = selection.profiles?.toMutableSet() ?: mutableSetOf()
        val allPowerProfiles = mutableListOf<ProfileVO>()

        // Parse power profiles
        selection.profiles?.firstOrNull {
            it.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psychicPowerKey
        }?.let {
            // Only the first psychic power profile is parsed and recorded; any further profile of
            // that type is not in allPowerProfiles, so it ends up among the child abilities.
            power = W40KPower(it)
            allPowerProfiles.add(it)
        }

        selection.profiles?.firstOrNull {
            it.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.psychicWeaponTypeKey
        }?.let {
            // Only the first psychic weapon profile is built here. The weapon filter below also
            // matches this type, so the same profile is built again as an entry in weapons.
            val psychicWeapon = WHH3eWeapon(it)
            psychicWeapon.populateKeywordRules(_rules)

            psychicWeapons.add(psychicWeapon)
        }

        val allWeaponProfiles = selection.profiles?.filter {
            it.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.rangedWeaponTypeKey ||
                   it.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.meleeWeaponTypeKey ||
                   it.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.psychicWeaponTypeKey
        } ?: listOf()
        weapons = allWeaponProfiles.map {
            val weapon = WHH3eWeapon(it)
            // A numeric selection number sets every weapon's count, so "3" gives 3; text that does
            // not parse as an integer gives 1.
            weapon.count = selection.number.toIntOrNull() ?: 1
            weapon.populateKeywordRules(_rules)
            weapon
        }.toMutableList()


        val allAbilityProfiles = selection.profiles?.filter {
            it.typeName == Keys.WarhammerTheHorusHeresy.Profiles.abilityKey
        } ?: listOf()

        allAbilityProfiles.forEach {
            _abilities.add(W40K9eAbility(it))
        }

        // The name is lowercased before matching. Because of the else-if, a name that contains
        // both keys is marked only as a relic.
        if (name.lowercase().contains(Keys.WarhammerTheHorusHeresy.Selections.relicKey)) {
            relic = true
        } else if (name.lowercase().contains(Keys.WarhammerTheHorusHeresy.Selections.warlordTraitKey)) {
            warlordTrait = true
        }

        // Unlike the checks above, the warlord flag needs an exact, case-sensitive match on the
        // whole name.
        if (selection.name == Keys.WarhammerTheHorusHeresy.Selections.warlordKey) {
            warlord = true
        }

        // Set additional profiles/abilities
        val _childAbilities = mutableListOf<GenericFlexibleAbility>()
        val otherProfiles = allPowerProfiles + allWeaponProfiles + allAbilityProfiles
        // Every entry in otherProfiles comes from the selection's profiles, so the symmetric
        // difference is the set of profiles not classified above. With a weapon, an ability and
        // one unrecognised profile, only the unrecognised one remains.
        symmetricDifference(otherProfiles.toSet(), allProfiles).forEach {
            // TODO: Support wargear
            if (it.typeName != Keys.WarhammerTheHorusHeresy3rd.Profiles.wargearTypeKey) {
                _childAbilities.add(GenericFlexibleAbility(it, GameSystem.warhammerTheHorusHeresy3rdEdition))
            }
        }

        // Sort by name to keep the order constant
        this._childAbilities = _childAbilities.sortedBy { it.name }.toMutableList()
        this.childAbilities = this._childAbilities

        // Each child is built recursively first, so its lists already hold its own descendants'
        // weapons, abilities and rules. Merging them here flattens the whole subtree onto this
        // upgrade, after this upgrade's own entries. Child abilities are not merged.
        selection.selections?.forEach {
            val childUpgrade = WHH3eUpgrade(it)
            this.childUpgrades.add(childUpgrade)
            this.psychicWeapons.addAll(childUpgrade.psychicWeapons)
            this.weapons.addAll(childUpgrade.weapons)
            this._abilities.addAll(childUpgrade.abilities)
            this._rules.addAll(childUpgrade.rules)
        }
    }


}
