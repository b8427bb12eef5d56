/*
 * Turns a parsed SelectionVO into an upgrade whose weapons, psychic power, abilities and flags are
 * sorted out by profile type and name. Rules are filled first by populateRules. Profiles that
 * matched none of the power, psychic-weapon, weapon or ability types become name-sorted child
 * abilities. Child selections are built recursively, and their weapons, psychic weapons and
 * abilities are merged upward. As a result, a parent's lists also cover its whole subtree, but its
 * child abilities do not.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

class WHH2eUpgrade(val selection: SelectionVO) : UpgradeInterface {
    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    override var gameSystem: GameSystem = GameSystem.warhammerTheHorusHeresy2ndEdition

    override var points: Int = 0

    override val _rules: MutableList<RuleInterface> = mutableListOf()

    override val rules: List<RuleInterface>
        get() = _rules.toList()

    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()
    private var _abilities: MutableList<AbilityInterface> = mutableListOf()

    var childAbilities: List<GenericFlexibleAbility>
        get() = _childAbilities.toList()
        set(value) { _childAbilities = value.toMutableList() }
    private var _childAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

    var childUpgrades: MutableList<WHH2eUpgrade> = mutableListOf()

    var weapons: MutableList<WHH2eWeapon> = mutableListOf()
    var power: W40KPower? = null
    var primaryCost: String = "?"
    var powerLevel: Int = 0
    var warlord: Boolean = false
    var relic: Boolean = false
    var warlordTrait: Boolean = false
    var psychicWeapons: MutableList<WHH2eWeapon> = mutableListOf()

    init {
        populateRules(selection)

        // Turning the list into a set collapses profiles that compare equal, and the leftover
        // check below uses this set.
        val allProfiles = selection.profiles?.toMutableSet() ?: mutableSetOf()
        val allPowerProfiles = mutableListOf<ProfileVO>()
        // Only the first psychic power profile is used, even if several are present.
        selection.profiles?.find { it.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psychicPowerKey }?.let {
            power = W40KPower(it)
            allPowerProfiles.add(it)
        }

        // Only the first psychic weapon profile is added here. Children may add more further down.
        selection.profiles?.find { it.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psychicWeaponKey }?.let {
            psychicWeapons.add(WHH2eWeapon(it))
            allPowerProfiles.add(it)
        }

        val allWeaponProfiles = selection.profiles?.filter { it.typeName == Keys.WarhammerTheHorusHeresy.Profiles.weaponProfileTypeKey } ?: emptyList()
        // Each weapon's count comes from the selection number. For example, "3" gives 3, while a
        // blank or non-numeric value gives 1.
        weapons = allWeaponProfiles.map { WHH2eWeapon(it).apply { count = selection.number.toIntOrNull() ?: 1 } }.toMutableList()

        val allAbilityProfiles = selection.profiles?.filter { it.typeName == Keys.WarhammerTheHorusHeresy.Profiles.abilityKey } ?: emptyList()
        allAbilityProfiles.forEach { _abilities.add(W40K9eAbility(it)) }

        // Both checks are case-insensitive substring matches. Because of the else, a name matching
        // both keys only sets relic.
        if (name.lowercase().contains(Keys.WarhammerTheHorusHeresy.Selections.relicKey)) {
            this.relic = true
        } else if (name.lowercase().contains(Keys.WarhammerTheHorusHeresy.Selections.warlordTraitKey)) {
            this.warlordTrait = true
        }

        // Unlike the checks above, this one needs the exact, case-sensitive name.
        if (selection.name == Keys.WarhammerTheHorusHeresy.Selections.warlordKey) {
            this.warlord = true
        }

        // Profiles not used as power, weapon or ability become child abilities
        val missingAbilityProfiles = symmetricDifference((allPowerProfiles + allWeaponProfiles + allAbilityProfiles).toSet(), allProfiles)
        // Every used profile comes from the same list, so the difference holds only the profiles
        // that went unused.
        missingAbilityProfiles.forEach { childAbility ->
            _childAbilities.add(GenericFlexibleAbility(childAbility, GameSystem.warhammerTheHorusHeresy2ndEdition))
        }
        // The list is replaced through the setter with a copy sorted by ability name.
        childAbilities = _childAbilities.sortedBy { it.name }.toMutableList()

        selection.selections?.forEach { childSelection ->
            val child = WHH2eUpgrade(childSelection)
            childUpgrades.add(child)
            // Each child is fully built before its lists are merged, so grandchildren's entries
            // arrive through it as well.
            psychicWeapons.addAll(child.psychicWeapons)
            weapons.addAll(child.weapons)
            _abilities.addAll(child.abilities)
        }
    }
}
