/*
 * Builds an Age of Sigmar upgrade from a parsed selection, entirely inside its init block. Rules
 * are populated first. Profiles are then split by type name into attacks, abilities, spells, and
 * at most one command trait, one mount trait and one artefact. Any profile that none of these
 * claims becomes a generic child ability. Nested selections become child upgrades, and their
 * spells are copied up into this upgrade. The general flag is set from a child's name or from a
 * category.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference

class WAOSUpgrade(val selection: SelectionVO) : UpgradeInterface, GameSystemIdentifiableInterface {
    override val id: String
        get() = selection.id

    override val name: String
        get () = selection.name

    override var points: Int = 0

    /**
     * Each read returns a fresh copy of _attacks, which is filled only by the weapon branch of
     * init.
     */
    var attacks: List<WAOSAttack> = emptyList()
        get() = _attacks.toList()

    var artefact: WAOSArtefact? = null

    var commandTrait: WAOSCommandTrait? = null

    var mountTrait: WAOSMountTrait? = null

    override var abilities: MutableList<AbilityInterface> = kotlin.collections.ArrayList()

    var spells: MutableList<WAOSSpell> = kotlin.collections.ArrayList()

    var general: Boolean = false

    var childUpgrades: MutableList<WAOSUpgrade> = kotlin.collections.ArrayList()

    /**
     * Each read returns the _childAbilities list itself, not a copy; it is sorted by name once the
     * profile pass ends.
     */
    var childAbilities: List<GenericFlexibleAbility> = emptyList()
        get() = _childAbilities

    override val _rules: MutableList<RuleInterface> = kotlin.collections.ArrayList()

    override val rules: List<RuleInterface>
        get() = _rules.toList()

    private val _attacks: MutableList<WAOSAttack> = kotlin.collections.ArrayList()

    private var _childAbilities: MutableList<GenericFlexibleAbility> = kotlin.collections.ArrayList()

    override var gameSystem: GameSystem = GameSystem.warhammerAgeOfSigmar

    init {
        populateRules(selection)

        selection.profiles?.let { profiles ->
            val allProfiles: Set<ProfileVO> = selection.profiles?.toMutableSet() ?: mutableSetOf()
            val allAttackProfiles: MutableList<ProfileVO> = mutableListOf()

            val commandTraitProfiles: MutableList<ProfileVO> = mutableListOf()
            val mountTraitProfiles: MutableList<ProfileVO> = mutableListOf()
            val artefactProfiles: MutableList<ProfileVO> = mutableListOf()
            val abilityProfiles: MutableList<ProfileVO> = mutableListOf()
            val spellProfiles: MutableList<ProfileVO> = mutableListOf()

            // Every weapon-type profile becomes an attack and is recorded as claimed, so it is
            // kept out of the child abilities.
            profiles.filter { it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.weaponKey }.forEach {
                _attacks.add(WAOSAttack(it))
                allAttackProfiles.add(it)
            }
            // Only the first matching profile becomes the command trait. Any further ones stay
            // unclaimed and end up as generic child abilities. The same holds for mount trait and
            // artefact below.
            profiles.firstOrNull { it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.commandTraitKey }?.let {
                commandTrait = WAOSCommandTrait(it)
                commandTraitProfiles.add(it)
            }
            profiles.firstOrNull { it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.mountTraitKey }?.let {
                mountTrait = WAOSMountTrait(it)
                mountTraitProfiles.add(it)
            }
            profiles.firstOrNull { it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.artefactKey }?.let {
                artefact = WAOSArtefact(it)
                artefactProfiles.add(it)
            }
            profiles.filter { it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.unitAbilitiesKey }.forEach {
                abilities.add(WAOSAbility(it))
                abilityProfiles.add(it)
            }
            profiles.filter { it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.spellKey }.forEach {
                spells.add(WAOSSpell(it))
                spellProfiles.add(it)
            }

            // Every claimed profile comes from the same profiles list, so the symmetric difference
            // below reduces to "all profiles minus claimed ones". For example, profiles {weapon W,
            // ability A, unknown U} leave only U as a child ability.
            val otherProfiles: Set<ProfileVO> = allAttackProfiles.toSet() +
                    commandTraitProfiles.toSet() + mountTraitProfiles.toSet() +
                    artefactProfiles.toSet() + abilityProfiles.toSet() +
                    spellProfiles.toSet()

            // Profiles not claimed by any specific type above become generic child abilities
            symmetricDifference(otherProfiles, allProfiles).forEach {
                _childAbilities.add(GenericFlexibleAbility(it, GameSystem.warhammerAgeOfSigmar))
            }
            // Sorting runs after all additions and swaps in a new list, so the getter sees the
            // sorted order.
            _childAbilities = _childAbilities.sortedBy { it.name }.toMutableList()
        }

        selection.selections?.forEach { selection ->
            val upgrade = WAOSUpgrade(selection)
            childUpgrades.add(upgrade)
            // Spells rise one level per recursion. A grandchild's spell is first added to the
            // child's list, then copied here from the child.
            spells.addAll(upgrade.spells)
            // Only a direct child's name is checked. A child's own general flag is not read, so
            // deeper matches do not reach this upgrade.
            if (upgrade.name == Keys.WarhammerAgeOfSigmar.Categories.generalKey) {
                general = true
            }
        }
        selection.categories?.let { categories ->
            categories.find { it.name == Keys.WarhammerAgeOfSigmar.Categories.generalKey }?.let {
                general = true
            }
        }
    }
}
