/*
 * Builds an upgrade tree from a parsed selection. Construction first fills rules through the
 * interface's populateRules, then sorts each profile by type into the operative profile, weapons,
 * equipment, abilities, actions or powers. It then recursively builds a child upgrade for every
 * nested selection. Each child's weapons, powers and rules are copied into the parent, so a
 * parent's lists also hold its descendants' entries. Points come from the matching cost entry,
 * parsed as a double and truncated to an integer.
 */
package com.selvivia.forcesmodels.killteam2e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

class KTUpgrade(val selection: SelectionVO) : UpgradeInterface {
    override val id: String
        get() = selection.id
    override val name: String
        get() = selection.name

    override var points: Int = 0
    /**
     * Stays "?" unless a points cost is found, and then holds the same number as points in text
     * form.
     */
    var primaryCost: String = "?"

    var operativeProfile: ProfileVO? = null

    override val abilities: MutableList<AbilityInterface> = arrayListOf()
    val uniqueRules: List<RuleInterface>
        get() = filterUniqueRules()

    var childUpgrades: MutableList<KTUpgrade> = arrayListOf()
    var weapons: MutableList<KTWeapon> = arrayListOf()
    /**
     * The getter returns a fresh copy of _equipment and never reads the backing field, so a value
     * assigned here is not what later reads return.
     */
    var equipment: List<KTEquipment> = listOf()
        get() {
            return _equipment.toList()
        }
    var powers: MutableList<KTPower> = arrayListOf()
    /**
     * Like equipment, reads return a snapshot of _actions rather than the assigned value.
     */
    var actions: List<KTAction> = listOf()
        get() {
            return _actions.toList()
        }

    override val rules: List<RuleInterface>
        get() = _rules.toList()

    override val _rules: MutableList<RuleInterface> = arrayListOf()

    private var _actions: MutableList<KTAction> = arrayListOf()
    private var _equipment: MutableList<KTEquipment> = arrayListOf()

    override val gameSystem: GameSystem
        get() = GameSystem.killTeam2ndEdition

    /**
     * True only when there are weapons and nothing else: no abilities, children, equipment,
     * actions or powers. Any child upgrade makes it false, even one that holds only weapons.
     */
    fun onlyContainsWeapon(): Boolean {
        if (weapons.isNotEmpty() && abilities.isEmpty() && childUpgrades.isEmpty() && equipment.isEmpty() && actions.isEmpty() && powers.isEmpty()) {
            return true
        }
        return false
    }

    override val debugDescription: String
        get() = super.debugDescription

    // Rules whose name contains an asterisk are treated as unique rules
    private fun filterUniqueRules(): List<RuleInterface> {
        var rulesToReturn: MutableList<RuleInterface> = mutableListOf()
        // Scans the copied rules, which already include the rules pulled up from child upgrades.
        rules.forEach {
            if (it.name.contains("*")) {
                rulesToReturn.add(it)
            }
        }
        return rulesToReturn
    }

    override fun populateRules(selection: SelectionVO) {
        super.populateRules(selection)
    }

    init {
        // Runs before the child loop, so this selection's own rules are added before any appended
        // from children.
        populateRules(selection)

        // Profiles with any other type name are ignored, and a later operative profile replaces an
        // earlier one.
        selection.profiles?.forEach { profileVO ->
            if (profileVO.typeName == Keys.KillTeam2e.Profiles.operativeKey) {
                operativeProfile = profileVO
            } else if (profileVO.typeName == Keys.KillTeam2e.Profiles.weaponsKey) {
                weapons.add(KTWeapon(profileVO))
            } else if (profileVO.typeName == Keys.KillTeam2e.Profiles.equipmentKey) {
                _equipment.add(KTEquipment(profileVO))
            } else if (profileVO.typeName == Keys.KillTeam2e.Profiles.abilitiesKey) {
                abilities.add(KTAbility(profileVO))
            } else if (profileVO.typeName == Keys.KillTeam2e.Profiles.uniqueActionsKey) {
                _actions.add(KTAction(profileVO))
            } else if (profileVO.typeName == Keys.KillTeam2e.Profiles.psychicPowerKey) {
                powers.add(KTPower(profileVO))
            }
        }

        // Each child is fully built, recursively, before its lists are merged. Grandchildren's
        // weapons and powers therefore arrive here through the child.
        selection.selections?.forEach { selection ->
            val childUpgrade = KTUpgrade(selection)

            childUpgrades.add(childUpgrade)
            weapons.addAll(childUpgrade.weapons)
            powers.addAll(childUpgrade.powers)
            _rules.addAll(childUpgrade.rules)
        }

        // Only the first cost with the points name is used. For example, "15.0" gives 15 and
        // "12.7" gives 12. A missing or non-numeric value leaves points at 0 and primaryCost at
        // "?".
        val kinggedpointsValue = selection.costs?.firstOrNull {
            it.name == Keys.KillTeam2e.Costs.costsPointsNameKey
        }?.value?.toDoubleOrNull()

        kinggedpointsValue?.toInt()?.let {
            this.points = it
            primaryCost = this.points.toString()
        }
    }
}
