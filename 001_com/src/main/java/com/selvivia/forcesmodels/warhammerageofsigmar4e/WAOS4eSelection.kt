/*
 * Builds a read-only model of one parsed selection for 4th-edition Age of Sigmar. The init block
 * walks the selection's profiles once and sorts each by its type name into ability buckets, battle
 * tactics, grand strategies or weapons. A profile that matches no key becomes a WAOSAbility when
 * it carries an ability characteristic, and otherwise becomes a flexible ability grouped by type.
 * Child selections are wrapped recursively, so building the root builds the whole tree, and
 * unit-type children are also parsed as WAOS4eUnit. Rules are wrapped last, and the public list
 * getters hand out copies of private lists that only init fills.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSAbility
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSAttack
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSBatallionAbility
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSBattleTactic
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSBattleTrait
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSCommandAbility
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSGrandStrategy

@Suppress("MemberVisibilityCanBePrivate")
class WAOS4eSelection(
        val selection: SelectionVO
) : SelectionInterface {

    val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    /**
     * Always null, so this selection never reports a third cost.
     */
    override val tertiaryCost: String? = null

    /**
     * Backing lists are declared above init because Kotlin runs initializers in declaration order,
     * and init writes to them; nothing outside init adds to them.
     */
    private var _rules: MutableList<RuleInterface> = mutableListOf()
    private var _attacks: MutableList<WAOSAttack> = mutableListOf()
    private var _abilities: MutableList<AbilityInterface> = mutableListOf()
    private var _selections: MutableList<SelectionInterface> = mutableListOf()
    private val _grandStrategies: MutableList<WAOSGrandStrategy> = mutableListOf()
    private val _battleTactics: MutableList<WAOSBattleTactic> = mutableListOf()
    private val _units: MutableList<WAOS4eUnit> = mutableListOf()

    /**
     * Flexible abilities keyed by their type, in order of first appearance; assigned once at the
     * end of the profile pass.
     */
    var flexibleAbilityGroups: Map<String, List<GenericFlexibleAbility>> = mapOf()

    /**
     * This getter and the similar ones below ignore the stored field and return a fresh copy of
     * the private list on every read, so callers cannot change the selection's contents.
     */
    var grandStrategies: List<WAOSGrandStrategy> = emptyList()
        get() = _grandStrategies.toList()

    var battleTactics: List<WAOSBattleTactic> = emptyList()
        get() = _battleTactics.toList()

    var attacks: List<WAOSAttack> = emptyList()
        get() = _attacks.toList()

    var units: List<WAOS4eUnit> = emptyList()
        get() = _units.toList()

    /**
     * Unlike the copied lists above, these four are exposed as the mutable lists that init fills
     * directly.
     */
    var activeAbilities = mutableListOf<WAOS4eAbility>()

    var passiveAbilities = mutableListOf<WAOS4eAbility>()

    var spellAbilities = mutableListOf<WAOS4eAbility>()

    var prayerAbilities = mutableListOf<WAOS4eAbility>()

    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()

    var subfaction: SelectionInterface? = null

    override var selections: List<SelectionInterface> = emptyList()
        get() = _selections.toList()

    override var rules: List<RuleInterface> = emptyList()
        get() = _rules.toList()


    init {
        val _flexibleAbilities: MutableList<GenericFlexibleAbility> = mutableListOf()

        // Branch order matters: isActivatedStyleAbility is tested before any exact key match, so a
        // type it accepts never reaches the later branches. A null profile list yields nothing.
        selection.profiles?.forEach { profile ->
            when {
                isActivatedStyleAbility(profile.typeName) -> activeAbilities.add(WAOS4eAbility(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.passiveAbility -> passiveAbilities.add(WAOS4eAbility(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.prayerAbility -> prayerAbilities.add(WAOS4eAbility(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.spellAbility -> spellAbilities.add(WAOS4eAbility(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battleTraitKey -> _abilities.add(WAOSBattleTrait(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battleTacticKey -> _battleTactics.add(WAOSBattleTactic(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.grandStrategyKey -> _grandStrategies.add(WAOSGrandStrategy(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.weaponKey -> _attacks.add(WAOSAttack(profile))
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.commandAbilityKey -> _abilities.add(WAOSCommandAbility(profile))
                // Battalion organisation profiles are matched and discarded here so that they
                // never fall through to the fallback branch.
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battalionOrganisationKey -> Unit
                profile.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battalionAbility -> _abilities.add(WAOSBatallionAbility(profile))
                else -> {
                    // Fallback: a profile that parses with an ability characteristic counts as a
                    // plain ability; anything else is kept as a flexible ability to be grouped by
                    // type.
                    val ability = WAOSAbility(profile)
                    if (ability.abilityCharacteristic != null) {
                        _abilities.add(ability)
                    } else {
                        _flexibleAbilities.add(GenericFlexibleAbility(profile, GameSystem.warhammerAgeOfSigmar))
                    }
                }
            }
        }

        // groupBy keeps first-seen order, so flexible abilities of types A, B, A give keys A then
        // B, with A holding both.
        this.flexibleAbilityGroups = _flexibleAbilities.groupBy { it.type }.toMap()

        // Each child is wrapped recursively; the local name shadows the selection property inside
        // this loop. A child whose type is the unit key is parsed a second time as WAOS4eUnit, so
        // it appears in both the selections and the units lists.
        selection.selections?.forEach { profile ->
            val selection = WAOS4eSelection(profile)
            _selections.add(selection)
            if (profile.type == Keys.WarhammerAgeOfSigmar4e.Selections.unitKey) {
                _units.add(WAOS4eUnit(profile))
            }
        }

        // Rules are wrapped after abilities and children; their order follows the source list.
        selection.rules?.forEach { rule ->
            _rules.add(GenericRule(rule, GameSystem.warhammerAgeOfSigmar))
        }
    }
}
