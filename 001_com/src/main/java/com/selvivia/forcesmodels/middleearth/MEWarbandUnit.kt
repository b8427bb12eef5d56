/*
 * Builds one Middle-earth warband entry from a parsed selection when it is constructed. The init
 * block finds the model selection and copies the named characteristics of the first profile into
 * the stat strings. It then turns each child selection into an MEUpgrade, gathers shooting weapons
 * from those upgrades and from the unit's own profiles, and sets points through calculateCost. The
 * parsing runs once, so later changes to selection do not update the stats, though id and name
 * read selection live. Collections are kept in private mutable lists and exposed only as copies.
 */
package com.selvivia.forcesmodels.middleearth

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UnitType

/*
 * A Middle-earth warband unit built from a selection. The stats are read from the
 * first profile of the selection; child selections become upgrades.
 */
@StabilityInferred(parameters = 0)
class MEWarbandUnit(override var selection: SelectionVO) : MEGenericUnit(), GameSystemIdentifiableInterface {
    override val id: String
        get() = this.selection.id
    override val name: String
        get() = this.selection.name
    override val customName: String?
        get() = this.selection.customName

    override val type: UnitType
        get() = UnitType.Single
    /**
     * Placeholder until init replaces it with the model selection's number.
     */
    override var count: String? = "?"
    var points: Int = 0
    override var primaryCost: String = "?"
    override val secondaryCost: String? = null
    override var movement: String = ""
    override var fight: String = ""
    override var defence: String = ""
    override var strength: String = ""
    override var attacks: String = ""
    override var wounds: String = ""
    override var courage: String = ""
    override var might: String = ""
    override var will: String = ""
    override var fate: String = ""

    private var modelProfile: ProfileVO? = null
    private var modelSelection: SelectionVO? = null
    private val _abilities = mutableListOf<AbilityInterface>()
    /**
     * The getter returns a new copy of the private list, so callers get a snapshot and cannot
     * change the unit's own list; the other list properties below work the same way.
     */
    override var abilities: List<AbilityInterface> = listOf()
        get() = _abilities.toList()
    private val _allAbilities = mutableListOf<AbilityInterface>()
    override var allAbilities: List<AbilityInterface> = listOf()
        get() = _allAbilities.toList()
    private val _children = mutableListOf<GenericUnit>()
    override var children: List<GenericUnit> = listOf()
        get() = _children.toList()
    private val _allShootingWeapons = mutableListOf<MEShootingWeapon>()
    override var allShootingWeapons: List<MEShootingWeapon> = listOf()
        get() = _allShootingWeapons.toList()
    private val _allUpgrades = mutableListOf<MEUpgrade>()
    override var allUpgrades: List<MEUpgrade> = listOf()
        get() = _allUpgrades.toList()
    override var rules: MutableList<RuleInterface> = mutableListOf()
    override var isChief: Boolean = false
    override var isTerrain: Boolean = false
    override var isEndlessSpell: Boolean = false
    override var isIncarnate: Boolean = false
    var isHeroOfLegend: Boolean = false
    var isHeroOfValour: Boolean = false
    var isHeroOfFortitude: Boolean = false
    var isMinorHero = false
    var isIndependentHero = false
    override var keywords: List<String> = mutableListOf()
    override val keywordGroups: Map<String, List<String>> = mutableMapOf()
    override var gameSystem: GameSystem = GameSystem.middleEarth
    private val _heroicActions = mutableListOf<MEHeroicAction>()
    override var heroicActions: List<MEHeroicAction> = listOf()
        get() = _heroicActions.toList()

    override fun pinnedAbilities(): List<String> {
        return listOf()
    }
    override fun battlefieldRoles(): List<String> {
        return listOf()
    }

    override fun group(): String = ""
    override fun hasTrait(): Boolean = false
    override fun hasRelic(): Boolean = false
    override fun hasMountTrait(): Boolean = false

    val customNotes: String?
        get() = selection.customNotes
    val childSelections: List<SelectionVO>
        get() = selection.selections?.toList() ?: listOf()

    init {
        //simple unwrapping of object.
        selection.selections?.let {
            // Only the first child whose type matches the model key is taken; later matches are
            // ignored.
            modelSelection = it.firstOrNull { s -> s.type == Keys.MiddleEarth.Selections.modelKey }
        }

        // When no child matches, a selection that is itself of the model type serves as its own
        // model, as for a single-model entry.
        if (modelSelection == null && selection.type == Keys.MiddleEarth.Selections.modelKey) {
            modelSelection = selection
        }

        selection.profiles?.let {
            // Only the first profile feeds the stats, and a non-null profile list must hold at
            // least one profile because first() throws on an empty list.
            modelProfile = it.first()
        }

        // parse the model's characteristics.
        modelProfile?.characteristics?.forEach { c ->
            when (c.name) {
                // Characteristic names not matched below are ignored, and a repeated name
                // overwrites the earlier value.
                Keys.MiddleEarth.Characteristics.movementKey -> movement = c.value()
                Keys.MiddleEarth.Characteristics.fightKey -> fight = c.value()
                Keys.MiddleEarth.Characteristics.defenceKey -> defence = c.value()
                Keys.MiddleEarth.Characteristics.strengthKey -> strength = c.value()
                Keys.MiddleEarth.Characteristics.courageKey -> courage = c.value()
                Keys.MiddleEarth.Characteristics.attackKey -> attacks = c.value()
                Keys.MiddleEarth.Characteristics.woundsKey -> wounds = c.value()
                Keys.MiddleEarth.Characteristics.mightKey -> might = c.value()
                Keys.MiddleEarth.Characteristics.willKey -> will = c.value()
                Keys.MiddleEarth.Characteristics.fateKey -> fate = c.value()

                // The value holds one heroic action per line: for "Heroic Move\n\n Heroic Strike "
                // the blank line is dropped and each part is trimmed, giving two actions, "Heroic
                // Move" and "Heroic Strike".
                Keys.MiddleEarth.Characteristics.heroicActionsKey -> {
                    c.value()
                        .split("\n")
                        .filter { it.isNotBlank() }
                        .forEach {
                            _heroicActions.add(MEHeroicAction(it.trim()))
                        }
                }

                else -> {}
            }
        }

        // Needs a model selection from one of the two steps above; if neither found one, the
        // non-null assertion throws and construction fails.
        count = this.modelSelection!!.number

        // unpack upgrades first
        selection.selections?.forEach { s: SelectionVO ->
            val upgrade = MEUpgrade(s)
            // Every child selection becomes an upgrade, including the model selection when it is a
            // child, and each upgrade's shooting weapons are appended in child order.
            _allUpgrades.add(upgrade)
            _allShootingWeapons.addAll(upgrade.shootingWeapons)
        }

        //unpack Shooting weapons.
        selection.profiles?.forEach { p: ProfileVO ->
            if (p.typeName.lowercase() ==  Keys.MiddleEarth.Profiles.shootingWeaponKey) {
                _allShootingWeapons.add(MEShootingWeapon(p))
            }
        }

        points = this.calculateCost(selection, Keys.MiddleEarth.Costs.pointsKey)
        // primaryCost mirrors points as text, so 25 becomes "25" and replaces the "?" placeholder.
        primaryCost = points.toString()
    }
}
