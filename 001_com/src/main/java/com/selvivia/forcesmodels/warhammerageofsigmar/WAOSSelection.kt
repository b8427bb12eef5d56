/*
 * Wraps a parsed SelectionVO as a Warhammer Age of Sigmar selection, sorting its data into typed
 * collections once, at construction. The init block routes each profile by its type name,
 * recursively wraps child selections and may pick one of them as the subfaction, then turns each
 * rule into a GenericRule. The public list properties read from private mutable lists filled
 * there, so the object is populated in one pass and only read afterwards.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.SelectionInterface

class WAOSSelection(val selection: SelectionVO) : SelectionInterface {
    val id: String
        get() = selection.id
    override val name: String
        get() = selection.name

    /**
     * The getter returns a fresh copy of _rules, so callers cannot change the list built in init.
     */
    override var rules: List<RuleInterface> = listOf()
        get() {
            return _rules.toList()
        }
        set(value) {
            field = value
        }
    private val _rules = mutableListOf<RuleInterface>()
    private val _attacks = mutableListOf<WAOSAttack>()
    var attacks = listOf<WAOSAttack>()
        get() = _attacks.toList()
        set(value) {
            field = value
        }
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
        set(value) {
            field = value
        }
    private val _abilities = mutableListOf<AbilityInterface>()
    override var selections: List<SelectionInterface> = listOf()
        get() = _selections.toList()
        set(value) {
            field = value
        }
    private val _selections = mutableListOf<SelectionInterface>()
    override var tertiaryCost: String? = null
        private set

    var flexibleAbilityGroups: Map<String, List<GenericFlexibleAbility>> = mapOf<String, List<GenericFlexibleAbility>>()

    var subfaction: SelectionInterface? = null

    private val _grandStrategies = mutableListOf<WAOSGrandStrategy>()
    var grandStrategies: List<WAOSGrandStrategy> = listOf<WAOSGrandStrategy>()
        get() {
            return _grandStrategies.toList()
        }
        set(value) {
            field = value
        }
    private val _battleTactics = mutableListOf<WAOSBattleTactic>()
    var battleTactics: List<WAOSBattleTactic> = listOf<WAOSBattleTactic>()
        get() {
            return _battleTactics.toList()
        }
        set(value) {
            field = value
        }

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the private
     * lists it fills; moved above them, those lists would still be null here.
     */
    init {
        val _flexibleAbilities = mutableListOf<GenericFlexibleAbility>()

        //Abilities
        selection.profiles?.forEach {
            if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battleTraitKey) {
                _abilities.add(WAOSBattleTrait(it))
            } else if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battleTacticKey) {
                _battleTactics.add(WAOSBattleTactic(it))
            } else if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.grandStrategyKey) {
                _grandStrategies.add(WAOSGrandStrategy(it))
            } else if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.weaponKey) {
                _attacks.add(WAOSAttack(it))
            } else if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.commandAbilityKey) {
                _abilities.add(WAOSCommandAbility(it))
            } else if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battalionOrganisationKey) {
                // Battalion organisation profiles are skipped entirely and land in no collection.
                return@forEach
            } else if (it.typeName == Keys.WarhammerAgeOfSigmar.Profiles.battalionAbility) {
                _abilities.add(WAOSBatallionAbility(it))
            } else {
                // Any other type becomes an ability only if WAOSAbility finds an ability
                // characteristic in it; otherwise it is kept as a flexible ability for grouping.
                val basicAbility = WAOSAbility(it)

                if (basicAbility.abilityCharacteristic != null) {
                    _abilities.add(basicAbility)
                } else {
                    val flexiAbility = GenericFlexibleAbility(it, GameSystem.warhammerAgeOfSigmar)

                    _flexibleAbilities.add(flexiAbility)
                }
            }
        }

        // groupBy keeps keys in order of first appearance, so profiles of type A, then B, then A
        // give {A: [first, third], B: [second]}.
        flexibleAbilityGroups = _flexibleAbilities.groupBy {
            it.type
        }.toMap()

        //Subselections
        selection.selections?.let {
            var extractSubfactionProfile = false
            if (Keys.WarhammerAgeOfSigmar.Selections.subfactionSelectionNames.contains(selection.name)) {
                extractSubfactionProfile = true
            }

            it.forEach {
                // Each child is wrapped recursively, so its own profiles, sub-selections and rules
                // are already processed when the check below reads its selections.
                val selectionToAdd = WAOSSelection(it)
                _selections.add(selectionToAdd)

                // Reassigned for every child, so with several children the last one wins; a child
                // with exactly one sub-selection is replaced by that sub-selection, e.g. a child
                // holding only X yields X.
                if (extractSubfactionProfile) {
                    subfaction = selectionToAdd
                    if (selectionToAdd.selections.size == 1) {
                        subfaction = selectionToAdd.selections.first()
                    }
                }
            }
        }

        //Rules
        selection.rules?.forEach {
            val generatedRule = GenericRule(it, GameSystem.warhammerAgeOfSigmar)
            _rules.add(generatedRule)
        }
    }
}
