/*
 * Builds a Horus Heresy third-edition model from one parsed selection, with all the work done in
 * the init block. The block walks the selection's profiles once and sorts each one by its type
 * name into a profile slot or into the weapon, ability or psyker fields. It then builds
 * modelProfile and walks the child upgrade selections, adding their weapons, wargear, powers and
 * rules.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericRule
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.warhammer40k9e.W40K9eAbility
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower
import com.selvivia.forcesmodels.warhammer40k9e.W40KPsyker

class WHH3eModel(
    val selection: SelectionVO
    ) {
    val id: String
        get() = selection.id
    val name: String
        get() = selection.name
    var points = 0
    var power = 0
    val primaryCost: String = "?"
    var modelProfile: WHH3eModelProfile? = null
    var vehicleProfile: WHH3eVehicleProfile? = null
    var knightProfile: WHH3eKnightProfile? = null
    var titanProfiles: List<WHH3eTitanProfile> = listOf()
    var ordinatusProfiles: List<WHH3eOrdinatusProfile> = listOf()
    var fortificationProfile: WHH3eFortificationProfile? = null
    var weapons: MutableList<WHH3eWeapon> = arrayListOf()
    var upgrades: MutableList<WHH3eUpgrade> = arrayListOf()
    var wargear: MutableList<WHH3eWargear> = arrayListOf()
    var abilities: MutableList<W40K9eAbility> = arrayListOf()
    var psyker: W40KPsyker? = null
    var rules: List<RuleInterface> = arrayListOf()
    var powers: MutableList<W40KPower> = arrayListOf()
    var profile: ProfileVO? = null
    /**
     * The getter reads only the private backing list and returns a fresh copy, so callers can't
     * change it. The setter stores the value and replaces the backing list's contents.
     */
    var damageTable: List<WHH3eModelProfile> = listOf()
        get() {
            return _damageTable.toList()
        }
        set(value) {
            field = value
            _damageTable.clear()
            _damageTable.addAll(value)
        }
    private val _damageTable: MutableList<WHH3eModelProfile> = mutableListOf()

    init {

        // These wrapped selection-level rules go to every weapon so its keyword rules can be
        // resolved. The list is empty when the selection has no rules.
        val selectionRules = selection.rules?.map { GenericRule(it, GameSystem.warhammerTheHorusHeresy3rdEdition) } ?: listOf()
        selection.profiles?.let { profiles ->
            for(p in profiles) {
                // This check sits outside the when, so the same profile can also be routed below.
                // If several profiles match, the last one wins.
                if (p.typeName.trim() == Keys.WarhammerTheHorusHeresy3rd.Profiles.profileTypeKey) {
                    profile = p
                }

                val profileKeys = Keys.WarhammerTheHorusHeresy3rd.Profiles
                val typeName = p.typeName.trim()
                // The first matching branch wins. Any type name containing "vehicle", in any case,
                // goes to vehicleProfile before the exact-key checks. Single slots are overwritten
                // by later matches.
                when {
                    p.typeName.lowercase()
                        .contains("vehicle") -> vehicleProfile = WHH3eVehicleProfile(p)

                    typeName == profileKeys.knightTypeKey -> knightProfile = WHH3eKnightProfile(p)
                    // Titan and ordinatus profiles build up in lists, and each list is re-sorted
                    // by sortOrder after every addition.
                    profileKeys.titanTypeKeys.contains(typeName) -> titanProfiles = titanProfiles.plus(WHH3eTitanProfile(p)).sortedBy { it.sortOrder }
                    profileKeys.ordinatusTypeKeys.contains(typeName) -> ordinatusProfiles = ordinatusProfiles.plus(WHH3eOrdinatusProfile(p)).sortedBy { it.sortOrder }
                    typeName == profileKeys.fortificationTypeKey  -> fortificationProfile = WHH3eFortificationProfile(p)
                    p.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.rangedWeaponTypeKey
                        || p.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.meleeWeaponTypeKey
                        || p.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.psychicWeaponTypeKey -> {
                        val weapon = WHH3eWeapon(p)
                        weapon.populateKeywordRules(selectionRules)
                        // A number that doesn't parse falls back to 1, so "3" gives 3 and "x"
                        // gives 1.
                        weapon.count = selection.number.toIntOrNull() ?: 1
                        weapons.add(weapon)
                    }
                    p.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.abilitiesTypeKey -> abilities.add(W40K9eAbility(p))
                    p.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psykerKey -> psyker = W40KPsyker(p)
                }
            }

        }

        // This runs after the loop so it uses the final matched profile. modelProfile stays null
        // if nothing matched.
        profile?.let {
            modelProfile = WHH3eModelProfile(it)
        }

        selection.selections?.let {
            // The loop variable shadows the constructor's selection, so inside the loop selection
            // means the child.
            for(selection in it) {
                if (selection.type == Keys.WarhammerTheHorusHeresy.Selections.upgradeKey) {
                    val upgrade: WHH3eUpgrade = WHH3eUpgrade(selection)

                    populateRules(selection)

                    upgrades.add(upgrade)

                    // Upgrade weapons are appended after the model's own weapons.
                    weapons.addAll(upgrade.weapons)

                    selection.profiles?.let {
                        wargear.addAll(it.filter { it.typeName == Keys.WarhammerTheHorusHeresy3rd.Profiles.wargearTypeKey }.map { WHH3eWargear(it) })
                    }

                    upgrade.power?.let {
                        powers.add(it)
                    }
                }
            }
        }
    }

    /**
     * Collects the given selection's rules, skipping names already taken from that selection, then
     * appends the existing rules. For example, existing [A] with child rules [B, B, C] gives [B,
     * C, A]. Names are only deduplicated within the new selection.
     */
    fun populateRules(selection: SelectionVO) {
        val _rules = arrayListOf<RuleInterface>()
        selection.rules?.forEach {
            if(!_rules.any {   rule -> rule.name == it.name }) {
                _rules.add(GenericRule(it, GameSystem.warhammerTheHorusHeresy3rdEdition))
            }
        }
        _rules.addAll(rules)
        this.rules = _rules
    }
}
