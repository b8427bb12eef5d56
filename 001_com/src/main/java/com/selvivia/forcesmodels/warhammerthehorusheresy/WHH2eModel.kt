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

class WHH2eModel(val selection: SelectionVO) {
    // Cost profile
    var points: Int = 0
    var power: Int = 0

    // Wargear and special rules
    var modelProfile: WHH2eModelProfile? = null
    var vehicleProfile: WHH2eVehicleProfile? = null
    var weapons = mutableListOf<WHH2eWeapon>()
    var upgrades = mutableListOf<WHH2eUpgrade>()
    var abilities = mutableListOf<W40K9eAbility>()
    var psyker: W40KPsyker? = null

    var rules: MutableList<RuleInterface> = mutableListOf<RuleInterface>()
    var powers = mutableListOf<W40KPower>()

    // Useful info stored retrieved from the selection's profile
    var profile: ProfileVO? = null
        set(value) {
            field = value
        }

    /**
     * Reads return a copy of _damageTable, so callers cannot change the stored list.
     */
    var damageTable: List<WHH2eModelProfile> = emptyList()
        get() = _damageTable.toList()

    private var _damageTable = mutableListOf<WHH2eModelProfile>()

    val id: String
        get() = selection.id

    val name: String
        get() = selection.name

    val primaryCost: String = "?"

    init {
        /**
         * First we parse all the selection's profiles, splitting up our weapons and abilities for easier access
         */
        for (prof in selection.profiles ?: listOf()) {
            // Only this check trims the type name, and it does not continue, so a unit profile
            // whose type also contains "vehicle" is kept as both. The last matching profile wins.
            if (prof.typeName.trim() == Keys.WarhammerTheHorusHeresy.Profiles.unitProfileTypeKey) {
                profile = prof
            }
            // This is a case-insensitive substring match checked before the weapon, ability and
            // psyker keys, so a type mentioning "vehicle" is never read as one of those.
            if (prof.typeName.lowercase().contains("vehicle")) {
                vehicleProfile = WHH2eVehicleProfile(prof)
                continue
            }
            if (prof.typeName == Keys.WarhammerTheHorusHeresy.Profiles.weaponProfileTypeKey) {
                weapons.add(WHH2eWeapon(prof))
                continue
            }
            if (prof.typeName == Keys.WarhammerTheHorusHeresy.Profiles.abilitiesTypeKey) {
                abilities.add(W40K9eAbility(prof))
                continue
            }

            if (prof.typeName == Keys.WarhammerTheHorusHeresy.Profiles.psykerKey) {
                psyker = W40KPsyker(prof)
                continue
            }
        }

        // Built once after the loop, so only the last unit profile is used.
        var mp = profile
        if (mp != null)
            modelProfile = WHH2eModelProfile(mp)

        for (sel in selection.selections ?: listOf()) {

            // Child selections of any other type are ignored.
            when (sel.type) {
                Keys.WarhammerTheHorusHeresy.Selections.upgradeKey -> {
                    val upgrade = WHH2eUpgrade(sel)
                    populateRules(sel)
                    upgrades.add(upgrade)

                    // Collect weapons from entry
                    weapons.addAll(upgrade.weapons)

                    // Check for a power
                    if (upgrade.power != null)
                        powers.add(upgrade.power!!)
                }
            }
        }
    }

    /** Iterates the rules of the provided selection, skipping any whose name
     *  already appeared among them, and places them ahead of the rules already on the model
     *
     * @param selection selection from which to derive rules
     */
    fun populateRules(selection: SelectionVO) {
        // Duplicates are only dropped within this selection. For example, existing rules [A] plus
        // incoming [B, C, B, A] give [B, C, A, A].
        var _rules = mutableListOf<RuleInterface>()
        selection.rules?.forEach { rule ->
            if (_rules.none { r ->
                    r.name == rule.name
                }) {
                _rules.add(GenericRule(rule = rule, GameSystem.warhammerTheHorusHeresy2ndEdition))
            }
        }
        _rules.addAll(this.rules)
        this.rules = _rules
    }

}
