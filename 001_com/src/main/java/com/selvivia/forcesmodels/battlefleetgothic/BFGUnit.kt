/*
 * Builds a Battlefleet Gothic unit from a parsed selection. The constructor reads, in order, the
 * selection's profiles, the unit profile's characteristics, the child selections and the
 * categories, and fills private mutable lists that are exposed only as copies. Profiles become the
 * model, armaments or special rules. Child upgrades add abilities, armaments and models, with
 * duplicate checks merging repeats. The primary category sets one hull flag and supplies the role
 * and group strings, and points come from a cost lookup on the selection.
 */
package com.selvivia.forcesmodels.battlefleetgothic

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

class BFGUnit @Throws(Exception::class) constructor(override var selection: SelectionVO): GenericUnit() {
    override val type: UnitType = UnitType.Single
    override val id: String
        get() = selection.id

    override val count: String? = null

    override val name: String
        get() = selection.name
    override val customName: String?
        get() = selection.customName
    val customNotes: String?
        get() = selection.customNotes
    override val primaryCost: String
    override val secondaryCost: String? = null

    var points: Int = 0

    var bfgType: String = ""

    /**
     * Each read returns a fresh copy of the private list, so callers cannot add to or remove from
     * the unit's contents; models, upgrades, abilities and the two "all" lists work the same way.
     */
    var armaments: List<BFGArmament> = listOf()
        get() = _armaments.toList()

    var models: List<BFGModel> = listOf()
        get() = _models.toList()

    var upgrades: List<BFGUpgrade> = listOf()
        get() = _upgrades.toList()

    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()

    override var rules: MutableList<RuleInterface> = mutableListOf()

    override var isChief = false
    override var isTerrain = false
    override var isEndlessSpell = false
    override var isIncarnate = false

    var isBattleship = false
    var isCruiser = false
    var isHeavyCruiser = false
    var isEscort = false

    override var keywords: List<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var children: List<GenericUnit> = listOf()

    override var gameSystem: GameSystem = GameSystem.battlefleetGothic

    private var unitProfile: ProfileVO? = null
    private var primaryCategory: CategoryVO? = null

    private val _models: MutableList<BFGModel> = mutableListOf()
    private val _upgrades: MutableList<BFGUpgrade> = mutableListOf()
    private val _abilities: MutableList<AbilityInterface> = mutableListOf()
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()
    /**
     * Holds the abilities gathered from upgrades, one per distinct name.
     */
    private val _allAbilities: MutableList<AbilityInterface> = mutableListOf()
    private val _armaments: MutableList<BFGArmament> = mutableListOf()
    var allArmaments: List<BFGArmament> = listOf()
        get() = _allArmaments.toList()
    /**
     * Holds the unit's own armaments plus any upgrade armament that differs from every one already
     * stored.
     */
    private val _allArmaments: MutableList<BFGArmament> = mutableListOf()

    /**
     * The steps must run in this order: the profile loop sets unitProfile before the
     * characteristics loop reads it. If no profile has the unit key, bfgType keeps its initial
     * value.
     */
    init {
        populateRules(selection)

        // Read Profiles
        for (p in selection.profiles.orEmpty()) {
            if (p.typeName.equals(Keys.BattlefleetGothic.Profiles.unitKey)) {
                // This is the main unit profile
                unitProfile = p
                // A second unit profile with the same name does not add a model; it raises the
                // existing model's count instead.
                appendModelIfUnique(BFGModel(p))
            } else if (p.typeName.equals(Keys.BattlefleetGothic.Profiles.armamentKey)) {
                val a = BFGArmament(p)
                _armaments.add(a)
                // The unit's own armaments skip the duplicate check, so two identical armament
                // profiles both appear in allArmaments.
                _allArmaments.add(a)
            } else {
                // All other profiles are special rules.
                rules.add(BFGSpecialRule(p))
            }
        }


        // Read Characteristics
        for (ch in unitProfile?.characteristics.orEmpty()) {
            if (ch.name == Keys.BattlefleetGothic.Characteristics.typeKey) {
                bfgType = ch.value()
            }
        }

        // Read Child Selections
        for (e in selection.selections.orEmpty()) {
            // Each child selection becomes one upgrade, which is kept whole and also merged into
            // the unit's combined ability, armament and model lists.
            val u = BFGUpgrade(e)
            _upgrades.add(u)
            for (supersetUpgradeAbility in u.abilities) {
                appendAbilityIfUnique(supersetUpgradeAbility)
            }
            for (supersetUpgradeArmament in u.armaments) {
                appendArmamentIfUnique(supersetUpgradeArmament)
            }
            // Armaments are taken from the upgrade's direct child upgrades as well, one level
            // down; their abilities and models are not read here.
            for (superSetChild in u.childUpgrades) {
                for (childArmament in superSetChild.armaments) {
                    appendArmamentIfUnique(childArmament)
                }
            }
            for (childModel in u.models) {
                appendModelIfUnique(childModel)
            }
        }

        // Read Categories
        primaryCategory = selection.categories!!.firstOrNull { x -> x.primary == "true" }
        // If categories is null, the !! throws out of the constructor. Only the first matching key
        // sets a flag, and no flag is set when there is no primary category.
        if (primaryCategory?.name == Keys.BattlefleetGothic.Categories.crusierKey)
            isCruiser = true
        else if(primaryCategory?.name == Keys.BattlefleetGothic.Categories.battleshipKey)
            isBattleship = true
        else if (primaryCategory?.name == Keys.BattlefleetGothic.Categories.heavyCruiserKey)
            isHeavyCruiser = true
        else if (primaryCategory?.name == Keys.BattlefleetGothic.Categories.escortKey)
            isEscort = true

        // Read Costs
        points = calculateCost(selection, Keys.AeronauticaImperialis.Costs.pointsKey)
        // primaryCost is the text form of points, for example 180 becomes "180".
        primaryCost = points.toString()
    }

    /**
     * Example: owner names "A", "A", null and "B" leave the distinct non-null set {A, B}. Its size
     * is 2, so the result is true.
     */
    val armamentsSpanMultipleShips: Boolean
        get() = allArmaments.map { x -> x.ownerName }.filterNotNull().distinct().size > 1

    override fun pinnedAbilities(): List<String> {
        return listOf()
    }

    /**
     * Gives an empty list when the primary category is missing or its name is blank.
     */
    override fun battlefieldRoles(): List<String> {
        return listOfNotNull(
            if (primaryCategory?.name.isNullOrBlank()) null else primaryCategory?.name
        )
    }

    override fun group(): String {
        // With at most one role, the group is the primary category name, or empty when there is
        // none.
        return battlefieldRoles().joinToString()
    }

    override fun hasRelic(): Boolean = false
    override fun hasTrait(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    private fun appendArmamentIfUnique(armament: BFGArmament) {
        // All four fields must match. An armament with the same name but a different fire arc is
        // kept as a separate entry.
        val found = allArmaments.firstOrNull {
            it.name == armament.name &&
                    it.fireArc == armament.fireArc &&
                    it.rangeSpeed == armament.rangeSpeed &&
                    it.firepowerStrength == armament.firepowerStrength
        }

        if (found == null) {
            _allArmaments.add(armament)
        }
    }

    private fun appendAbilityIfUnique(ability: AbilityInterface) {
        // Matching is by name alone, so the first ability with a given name wins and later ones
        // are dropped.
        val found = allAbilities.firstOrNull { it.name == ability.name }
        if (found == null) {
            _allAbilities.add(ability)
        }
    }

    private fun appendModelIfUnique(model: BFGModel) {
        // The models getter copies the list but shares the elements, so changing found.count
        // updates the stored model. For example, a count of "1" becomes "2".
        val found = models.firstOrNull { it.name == model.name }
        if (found != null) {
            found.count = (found.count.toInt() + 1).toString()
        } else {
            _models.add(model)
        }
    }
}
