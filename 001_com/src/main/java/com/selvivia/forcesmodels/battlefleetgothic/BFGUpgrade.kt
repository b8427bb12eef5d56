/*
 * Builds a Battlefleet Gothic upgrade from a parsed SelectionVO. The init block first populates
 * rules through the interface's populateRules, then sorts each profile by its type name into
 * armaments, models or special rules. Each child selection is wrapped recursively as another
 * BFGUpgrade, and the points cost is then combined with the children's points. The abilities,
 * special rules and child upgrades are held in private mutable lists and exposed as fresh copies.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

class BFGUpgrade(var selection: SelectionVO) : UpgradeInterface {

    override var points: Int = 0
    /**
     * Stays "?" unless a points cost is found and parses; after that it holds the same total as
     * points, as text.
     */
    var primaryCost: String = "?"


    override var gameSystem: GameSystem = GameSystem.battlefleetGothic

    // Properties
    override var abilities: List<AbilityInterface> = emptyList()
        get() = _abilities.toList()

    var armaments: MutableList<BFGArmament> = ArrayList()

    var models: MutableList<BFGModel> = ArrayList()

    var specialRules: List<BFGSpecialRule> = emptyList()
        get() = _specialRules.toList()

    var childUpgrades: List<BFGUpgrade> = emptyList()
        get() = _childUpgrades.toList()

    // Interface properties
    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    override val rules: List<RuleInterface>
        get() = _rules.toList()
    override val _rules: MutableList<RuleInterface> = ArrayList()

    private var _abilities: MutableList<AbilityInterface> = ArrayList()

    private var _specialRules: MutableList<BFGSpecialRule> = ArrayList()

    private var _childUpgrades: MutableList<BFGUpgrade> = ArrayList()

    // Init bucket
    init {
        // Runs before the profiles and children are read, so rules are in place first.
        this.populateRules(selection)


        if (selection.profiles != null ) {
            for (profile: ProfileVO in selection.profiles) {
                val profileType = profile.typeName
                if (profileType  == Keys.BattlefleetGothic.Profiles.armamentKey) {
                    val armament = BFGArmament(profile)
                    armament.ownerName = selection.name
                    armaments.add(armament)
                } else if (profileType == Keys.BattlefleetGothic.Profiles.unitKey) {
                    val model: BFGModel = BFGModel(profile)
                    model.count = selection.number
                    models.add(model)
                } else {
                    val specialRule = BFGSpecialRule(profile)
                    _specialRules.add(specialRule)
                }
            }
        }

        if (selection.selections != null) {
            // The loop variable shadows the constructor parameter. Each child's points already
            // include its own children, because the child's init finishes before it is added.
            for (selection: SelectionVO in selection.selections) {
                var upgrade = BFGUpgrade(selection)
                _childUpgrades.add(upgrade)
            }
        }

        // The cost is matched by name; a null costs list or no match leaves points at 0.
        val pointCostsCost = selection.costs?.find {costVO: CostVO -> costVO.name == Keys.BattlefleetGothic.Costs.pointsKey}

        if (pointCostsCost != null) {
            // The value is parsed as a double and truncated, so "12.5" gives 12, while a
            // non-numeric value gives null and skips the rest.
            var pointCosts = pointCostsCost.value.toDoubleOrNull()?.toInt()
            if (pointCosts != null) {
                points = pointCosts
                // Children's points are added only when this upgrade's own cost parsed. For
                // example, an own cost of 10 with children worth 5 and 3 gives 18, and primaryCost
                // becomes "18".
                childUpgrades.forEach {
                    points = points.plus(it.points)
                }
                primaryCost = points.toString()
            }
        }
    }

    override fun populateRules(selection: SelectionVO) {
        super.populateRules(selection)
    }

    override val debugDescription: String get() {
        return super.debugDescription
    }
}
