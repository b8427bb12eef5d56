/*
 * Builds an Age of Sigmar 4th edition upgrade from a parsed selection, doing all of its work in
 * the constructor. It sorts the selection's profiles by type name into attacks, a single command
 * trait, mount trait and artefact, and several ability lists. Profiles left over become child
 * abilities sorted by name. Each nested selection is wrapped recursively as a child upgrade, and
 * its attacks, spells and ability lists are merged into this one. The general flag is set when a
 * child upgrade, a category or the selection itself matches the general key.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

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
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSAbility
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSArtefact
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSCommandTrait
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSMountTrait

class WAOS4eUpgrade(val selection: SelectionVO): UpgradeInterface, GameSystemIdentifiableInterface {
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override var points = 0
    var attacks: List<WAOS4eAttack> = emptyList()
        get() = _attacks.toList()
    var artefact: WAOSArtefact? = null
    var commandTrait: WAOSCommandTrait? = null
    var mountTrait: WAOSMountTrait? = null
    override var abilities:MutableList<AbilityInterface> = mutableListOf()
    var activatedAbilities: MutableList<WAOS4eAbility> = mutableListOf()
    var passiveAbilities: MutableList<WAOS4eAbility> = mutableListOf()
    var prayerAbilities: MutableList<WAOS4eAbility> = mutableListOf()
    var spells: MutableList<WAOS4eAbility> = mutableListOf()
    var general = false
    var childUpgrades:MutableList<WAOS4eUpgrade> = mutableListOf()
    var childAbilities:List<GenericFlexibleAbility> = listOf()
        get() = _childAbilities

    override val _rules: MutableList<RuleInterface> = mutableListOf()
    override val rules: List<RuleInterface>
        get() = _rules.toList()

    override var gameSystem: GameSystem
        = GameSystem.warhammerAgeOfSigmar4thEdition

    /**
     * Declared above the init block on purpose: Kotlin runs property initializers and init blocks
     * in source order, so moving this below init would leave it uninitialized while init fills it.
     */
    private val _attacks = mutableListOf<WAOS4eAttack>()

    /**
     * Also declared above init for the same ordering reason; it is replaced by a sorted copy at
     * the end of profile handling.
     */
    private var _childAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

    init {
        populateRules(selection)

        selection.profiles?.let { profiles ->
            val allProfiles = profiles.toMutableSet()
            val allAttackProfiles = mutableListOf<ProfileVO>()
            val commandTraitProfiles = mutableListOf<ProfileVO>()
            val mountTraitProfiles = mutableListOf<ProfileVO>()
            val artefactProfiles = mutableListOf<ProfileVO>()
            val abilityProfiles = mutableListOf<ProfileVO>()
            val spellProfiles = mutableListOf<ProfileVO>()
            profiles.filter { profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.weaponKey }
                .forEach{
                    _attacks.add(WAOS4eAttack(it))
                    allAttackProfiles.add(it)
                }
            profiles.filter { profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.rangedWeaponKey }
                .forEach {
                    _attacks.add(WAOS4eAttack(it))
                    allAttackProfiles.add(it)
                }
            // Only the first command-trait profile is used and recorded as claimed; a second one
            // is not added to commandTraitProfiles, so it ends up among the child abilities.
            profiles.firstOrNull {
                    profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.commandTraitKey
            }?.let {
                commandTrait = WAOSCommandTrait(it)
                commandTraitProfiles.add(it)
            }
            profiles.firstOrNull {
                    profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.mountTraitKey
            }?.let {
                mountTrait = WAOSMountTrait(it)
                mountTraitProfiles.add(it)
            }
            profiles.firstOrNull {
                    profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.artefactKey
            }?.let {
                artefact = WAOSArtefact(it)
                artefactProfiles.add(it)
            }
            profiles.filter { profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.unitAbilitiesKey }
                .forEach {
                    // Unit abilities go into the inherited abilities list, which, unlike the 4e
                    // lists, is not merged up from child upgrades.
                    abilities.add(WAOSAbility(it))
                    abilityProfiles.add(it)
                }
            // The else-if chain puts each profile in at most one of these three lists, and the
            // activated-style check wins when several would match.
            profiles.forEach {
                if ( isActivatedStyleAbility(it.typeName) ) {
                    activatedAbilities.add(WAOS4eAbility(it))
                    abilityProfiles.add(it)
                }
                else if ( it.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.passiveAbility ) {
                    passiveAbilities.add(WAOS4eAbility(it))
                    abilityProfiles.add(it)
                }
                else if ( it.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.prayerAbility ) {
                    prayerAbilities.add(WAOS4eAbility(it))
                    abilityProfiles.add(it)
                }
            }
            profiles.filter { profile -> profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.spellKey }.forEach {
                spells.add(WAOS4eAbility(it))
                spellProfiles.add(it)
            }

            // Profiles not claimed by any of the categories above become child abilities
            val otherProfiles = allAttackProfiles.toSet() +
                    commandTraitProfiles.toSet() +
                    mountTraitProfiles.toSet() +
                    artefactProfiles.toSet() +
                    abilityProfiles.toSet() +
                    spellProfiles.toSet()
            // Every claimed profile is taken from the same profiles, so the claimed set holds
            // nothing outside allProfiles.
            symmetricDifference(otherProfiles, allProfiles).forEach{
                this._childAbilities.add(GenericFlexibleAbility(it, GameSystem.warhammerAgeOfSigmar4thEdition))
            }

            // sortedBy builds a new list ordered by name, keeping the input order when names are
            // equal, and it replaces the field.
            this._childAbilities = this._childAbilities.sortedBy { it.name }.toMutableList()
        }

        // Each child is constructed fully first, including its own children, so attacks and
        // abilities from deeper levels also reach this upgrade. Child unit abilities and child
        // abilities are not merged.
        selection.selections?.forEach { selection ->
            val upgrade = WAOS4eUpgrade(selection)
            childUpgrades.add(upgrade)
            // The attacks getter already returns a copy, so the child's internal list is never
            // shared.
            if (upgrade.attacks.isNotEmpty()) {
                this._attacks.addAll(upgrade.attacks)
            }
            this.spells.addAll(upgrade.spells)
            this.activatedAbilities.addAll(upgrade.activatedAbilities)
            this.passiveAbilities.addAll(upgrade.passiveAbilities)
            this.prayerAbilities.addAll(upgrade.prayerAbilities)
            // The flag is only ever set to true, never cleared, so any single source is enough to
            // mark this upgrade as general.
            if (upgrade.name == Keys.WarhammerAgeOfSigmar4e.Categories.generalKey)
                this.general = true
        }

        // Only the category name is compared; the category object itself is not used.
        selection.categories?.firstOrNull { cat -> cat.name == Keys.WarhammerAgeOfSigmar4e.Categories.generalKey }
            ?.let {
                this.general = true
            }
        if (selection.name == Keys.WarhammerAgeOfSigmar4e.Categories.generalKey)
            this.general = true
    }
}
