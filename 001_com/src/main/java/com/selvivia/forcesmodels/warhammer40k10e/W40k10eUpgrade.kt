/*
 * Builds a 10th-edition upgrade from a parsed selection. Its initializer sorts the selection's
 * profiles into a psychic power, weapons, abilities and leftover child abilities, and sets the
 * relic, warlord-trait and warlord flags. It then walks the child selections recursively. A child
 * selection with a unit profile, or of model type, becomes a model. Any other child becomes a
 * nested upgrade, and that upgrade's models, weapons and abilities are merged into this one.
 * Weapon relic status and the points total are set only after the children are parsed, because
 * both depend on them.
 */
package com.selvivia.forcesmodels.warhammer40k10e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.CharacteristicResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericFlexibleAbility
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.helpers.symmetricDifference
import com.selvivia.forcesmodels.warhammer40k.W40kUpgrade
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

class W40k10eUpgrade(
    val selection: SelectionVO,
    private val resolver: CharacteristicResolver? = null
) : W40kUpgrade {
    override var points = 0
    override var primaryCost: String = "?"
    override var warlord: Boolean = false
    override var relic: Boolean = false
    override var warlordTrait: Boolean = false
    override var models: MutableList<W40k10eModel> = mutableListOf()
    override var weapons: MutableList<W40k10eWeapon> = mutableListOf()
    override var power: W40KPower? = null
    override var abilities: MutableList<AbilityInterface> = mutableListOf()
    override val _rules: MutableList<RuleInterface> = mutableListOf()
    override var childUpgrades: MutableList<W40k10eUpgrade> = mutableListOf()
    override var childAbilities: List<GenericFlexibleAbility>
        get() = _childAbilities.toList()
        set(value) { _childAbilities = value.toMutableList() }
    override var gameSystem: GameSystem = GameSystem.warhammer40k10thEdition
    private var _childAbilities = mutableListOf<GenericFlexibleAbility>()

    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name
    override val rules: List<RuleInterface>
        get() = this._rules.toList()

    override val debugDescription: String
        get() = super.debugDescription

    init {
        // Rules must be filled first, because each weapon built below reads this.rules to populate
        // its keyword rules; moving this call later would leave weapons without them.
        this.populateRules(selection)

        // Kept as the full profile set so that profiles not claimed as power, weapon or ability
        // can be found afterwards.
        val allProfiles = selection.profiles?.toMutableSet() ?: mutableSetOf()

        val allPowerProfiles = mutableListOf<ProfileVO>()
        // Only the first psychic-power profile becomes the power.
        val psychicPower = this.selection.profiles?.find { profile ->
            profile.typeName == Keys.Warhammer40k10e.Profiles.psychicPowerKey
        }
        if (psychicPower != null) {
            this.power = W40KPower(psychicPower)
            allPowerProfiles.add(psychicPower)
        }

        val allWeaponProfiles = this.selection.profiles?.filter { profile ->
            (profile.typeName == Keys.Warhammer40k10e.Profiles.rangedWeaponsKey)
                    || (profile.typeName == Keys.Warhammer40k10e.Profiles.meleeWeaponsKey)
        } ?: listOf()
        weapons = allWeaponProfiles.map {  profile ->
            val weapon = W40k10eWeapon(profile = profile, targetSelection = this.selection, resolver = resolver).apply {
                populateKeywordRules(this@W40k10eUpgrade.rules)
                // The weapon count follows the selection number, so "3" gives 3, while a
                // non-numeric value such as "x" falls back to 1.
                this.count = this@W40k10eUpgrade.selection.number.toIntOrNull() ?: 1
            }
            return@map weapon
        }.toMutableList()
        val allAbilityProfiles = this.selection.profiles?.filter { profile ->
            if (profile.typeName == Keys.Warhammer40k10e.Profiles.abilityKey || profile.typeName == Keys.Warhammer40k10e.Profiles.abilitiesTypeKey) {
                return@filter true
            }
            false
        } ?: listOf()
        allAbilityProfiles.forEach {
            abilities.add(W40K10eAbility(it))
        }

        // Relic is checked before warlord trait, so a name matching both marks only a relic.
        if (isRelic(this.name)) {
            this.relic = true
        }
        else if (this.name.lowercase().contains("warlord trait")) {
            this.warlordTrait = true
        }

        // The warlord flag is independent of the relic and warlord-trait flags and is set when any
        // category matches the warlord key.
        this.selection.categories?.find { cat ->
            cat.name == Keys.Warhammer40k10e.Categories.warlordCategoryKey
        }?.also {
            this.warlord = true
        }

        // profiles which were not caught as powers, weapons or abilities become child abilities
        val caughtNames = (allPowerProfiles + allWeaponProfiles + allAbilityProfiles).toSet()
        symmetricDifference(caughtNames, allProfiles).forEach {
            _childAbilities.add(GenericFlexibleAbility(it, GameSystem.warhammer40k10thEdition))
        }
        // Sorted by name, so the order does not depend on set iteration.
        _childAbilities = _childAbilities.sortedBy {
            it.name
        }.toMutableList()

        // A child selection that carries a unit profile is parsed as a model rather than as an
        // upgrade.
        this.selection.selections?.forEach { selection ->
            var foundInvalidType = false
            // The flag records that a unit profile was found, which keeps the same selection from
            // also going through the type check below.
            selection.profiles?.also { profiles ->
                if (profiles.isNotEmpty()) {
                    profiles.find { profile ->
                        profile.typeName == Keys.Warhammer40k10e.Profiles.unitProfileTypeKey
                    }?.also {
                        foundInvalidType = true
                        this.models.add(
                            W40k10eModel(selection = selection, resolver = resolver)
                        )
                        ForcesLog.d("\uD83D\uDE31 parsed a unit which was mis-typed as `upgrade`")
                    }
                }
            }
            if (!foundInvalidType) {
                // A model-typed selection becomes a model even without a unit profile.
                if (selection.type == Keys.Warhammer40k10e.Selections.modelKey) {
                    this.models.add(W40k10eModel(selection = selection, resolver = resolver))
                } else {
                    // The nested upgrade has already merged its own descendants, so these lists
                    // collect everything below this upgrade. Inside the with block, unqualified
                    // names refer to the nested upgrade.
                    with(W40k10eUpgrade(selection = selection, resolver = resolver)) {
                        this@W40k10eUpgrade.childUpgrades.add(this)
                        this@W40k10eUpgrade.models.addAll(models)
                        this@W40k10eUpgrade.weapons.addAll(weapons)
                        this@W40k10eUpgrade.abilities.addAll(abilities)
                    }
                }
            }
        }

        // all weapons, including those of child upgrades, take this upgrade's relic status
        weapons.forEach {
            // This runs after children are merged, so inherited weapons take this upgrade's relic
            // flag in place of their own.
            it.isRelic = this.relic
        }

        // points are this upgrade's own cost plus the points of its child upgrades;
        // a non-numeric cost is used as the primary cost as it is
        this.selection.costs?.find { cost ->
            cost.name == Keys.Warhammer40k10e.Costs.pointsKey
        }?.also { pointCost ->
            pointCost.value?.let { pointString ->
                pointString.toDoubleOrNull()?.also { value ->
                    var pointTotal: Int = value.toInt()
                    // Child points are added only when this upgrade's own cost is numeric; each
                    // child's points already include its own children.
                    childUpgrades.forEach { child ->
                        pointTotal += child.points
                    }
                    this.points = pointTotal
                    this.primaryCost = pointTotal.toString()
                } ?: run {
                    // A non-numeric cost leaves points at 0, and a missing points cost keeps "?"
                    // and 0.
                    this.primaryCost = pointString
                }
            }
        }
    }

    override fun populateRules(selection: SelectionVO) {
        // Delegates explicitly to the W40kUpgrade default implementation.
        super<W40kUpgrade>.populateRules(selection)
    }

    private fun isRelic(name: String): Boolean {
        val n = name.lowercase()

        // "relic shield" alone does not count, but "relic: relic shield" still returns true
        // through the next check.
        if (n.contains("relic") && !n.contains("relic shield")) { return true }
        if (n.contains("relic:")) return true

        return false
    }
}
