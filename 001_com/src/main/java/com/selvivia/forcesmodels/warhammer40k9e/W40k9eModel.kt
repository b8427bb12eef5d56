/*
 * Builds one 9th-edition model from a parsed selection, doing all its work once in init. The
 * selection's profiles are sorted into a main unit profile, damage-table rows, weapons, transport,
 * abilities and psyker, with profilesAreDamageTable run first to pick the main profile. Child
 * selections then become upgrades, whose weapons, abilities and powers are folded into this model,
 * or nested sub-models. Same-named weapons are merged, category names become keywords, and power
 * and points are totalled from the selection's costs plus each upgrade's.
 */
package com.selvivia.forcesmodels.warhammer40k9e

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.Keys

class W40k9eModel(val selection: SelectionVO) {
    var profile: ProfileVO? = null
    var points: Int = 0
    var power: Int = 0

    /**
     * Stays "?" when there is no points cost entry; when the points value is not numeric it holds
     * that raw text instead.
     */
    var primaryCost: String = "?"

    var modelProfile: W40k9eModelProfile? = null

    var transport: W40KTransport? = null

    var weapons: MutableList<W40k9eWeapon> = arrayListOf()
    var upgrades: MutableList<W40k9eUpgrade> = arrayListOf()
    var abilities: MutableList<W40K9eAbility> = arrayListOf()
    var psyker: W40KPsyker? = null
    var powers: MutableList<W40KPower> = arrayListOf()
        set(value) {
            field = value
        }
    var keywords: MutableList<String> = arrayListOf()

    var subModels: MutableList<W40k9eModel> = arrayListOf()

    val id get() = selection.id
    val name get() = selection.name

    private val _damageTable: MutableList<W40k9eModelProfile> = arrayListOf()

    /**
     * Reads always come from _damageTable, which init fills with every unit profile other than the
     * main one when a damage table is detected.
     */
    var damageTable: List<W40k9eModelProfile> = emptyList()
        get() = _damageTable

    init {
        // Setup profiles
        selection.profiles?.let { profiles ->
            val hasDamageProfiles: Pair<Boolean, String> =
                profilesAreDamageTable(selection.name, profiles)
            profiles.forEach { profile ->
                when (profile.typeName) {
                    Keys.Warhammer40k9e.Profiles.unitProfileTypeKey -> {
                        // With a damage table, only the profile named by the pair becomes the main
                        // profile. For name "Rhino" with profiles "Rhino", "Rhino1" and "Rhino2",
                        // the pair names "Rhino", so "Rhino1" and "Rhino2" become damage rows.
                        if (hasDamageProfiles.first) {
                            if (profile.name == hasDamageProfiles.second) {
                                this.profile = profile
                            } else {
                                _damageTable.add(W40k9eModelProfile(profile))
                            }
                        } else if (this.profile == null) {
                            this.profile = profile
                        } else {
                            // If there are multiple unit profiles, but no damage
                            // profiles, take the last one that isn't empty
                            val newModelProfile = W40k9eModelProfile(profile)
                            newModelProfile.count = selection.number.toIntOrNull()
                            // Ignore if everything is empty
                            if (newModelProfile.movement == "" &&
                                newModelProfile.wounds == "" &&
                                newModelProfile.attacks == "" &&
                                newModelProfile.ballisticSkill == "" &&
                                newModelProfile.weaponSkill == ""
                            ) {
                                return@forEach
                            } else {
                                this.profile = profile
                            }
                        }
                    }
                    Keys.Warhammer40k9e.Profiles.weaponProfileTypeKey -> {
                        weapons.add(W40k9eWeapon(profile))
                    }
                    Keys.Warhammer40k9e.Profiles.transportTypeKey -> {
                        transport = W40KTransport(profile)
                    }
                    Keys.Warhammer40k9e.Profiles.abilitiesTypeKey -> {
                        abilities.add(W40K9eAbility(profile))
                    }
                    Keys.Warhammer40k9e.Profiles.psykerKey -> {
                        psyker = W40KPsyker(profile)
                    }
                }
            }
        }
        // Uses whichever profile won above; count is null when selection.number is not an integer.
        this.profile?.let {
            modelProfile = W40k9eModelProfile(it)
            modelProfile?.count = selection.number.toIntOrNull()
        }
        // Selections of type upgrade or unit both become upgrades, type model recurses into a
        // sub-model built the same way, and any other type is ignored.
        selection.selections?.let { selections ->
            selections.forEach { selection ->
                when (selection.type) {
                    Keys.Warhammer40k9e.Selections.upgradeKey -> {
                        val upgrade = W40k9eUpgrade(selection)
                        upgrades.add(upgrade)
                        weapons.addAll(upgrade.weapons)
                        (upgrade.abilities as? MutableList<W40K9eAbility>)?.let { abilities.addAll(it) }
                        upgrade.power?.let { powers.add(it) }
                    }
                    Keys.Warhammer40k9e.Selections.modelKey -> {
                        // The sub-model's own points and power are not added to this model's
                        // totals.
                        val model = W40k9eModel(selection)
                        subModels.add(model)
                    }
                    Keys.Warhammer40k9e.Selections.unitKey -> {
                        ForcesLog.d("Found upgrade mislabelled as type `unit`")
                        val upgrade = W40k9eUpgrade(selection)
                        upgrades.add(upgrade)
                        weapons.addAll(upgrade.weapons)
                        (upgrade.abilities as? MutableList<W40K9eAbility>)?.let { abilities.addAll(it) }
                        upgrade.power?.let { powers.add(it) }
                    }
                }
            }
        }
        // Merge weapons with the same name into a single entry
        val uniqueWeaponNames: MutableSet<String> = mutableSetOf()
        weapons.forEach { uniqueWeaponNames.add(it.name) }
        // Each name's entries are removed and re-added as one, so the list ends up in order of
        // first appearance. Two "Bolter" entries with counts 1 and 3 become one "Bolter" with
        // count 4.
        uniqueWeaponNames.forEach { weaponName ->
            var weaponSet = weapons.filter { it.name == weaponName }
            weapons.removeAll { it.name == weaponName }
            if (weaponSet.size > 1) {
                val toAppend = weaponSet.first()
                weaponSet.forEachIndexed { index, weapon ->
                    // Note: this assumes that if two weapons have the same name, they're equivalent
                    //   which isn't necessarily true, but is a decent assumption.
                    if (index != 0) {
                        toAppend.count += weapon.count
                    }
                }
                weaponSet = listOf(weaponSet.first())
            }
            weapons.addAll(weaponSet)
        }

        // Get keywords
        selection.categories?.forEach { category ->
            keywords.add(category.name)
        }
        // Only the first cost entry with each name is used.
        val powerCost = selection.costs?.firstOrNull { it.name == Keys.Warhammer40k9e.Costs.powerKey }
        val pointsCost =
            selection.costs?.firstOrNull { it.name == Keys.Warhammer40k9e.Costs.pointsKey }
        // Power is parsed as a decimal and truncated, so "5.0" gives 5. Upgrade power levels are
        // added whenever the value is non-null, even if it failed to parse.
        powerCost?.value?.let { power ->
            power.toDoubleOrNull()?.let {
                this.power = it.toInt()
            }
            upgrades.forEach {
                this.power += it.powerLevel
            }
        }
        // Upgrade points are added only when the base value parses. "85.0" with upgrades of 10 and
        // 5 gives points 100 and primaryCost "100"; a non-numeric value leaves points at 0.
        pointsCost?.value?.let { points ->
            points.toDoubleOrNull()?.let {
                this.points += it.toInt()
                upgrades.forEach {
                    this.points += it.points
                }
                primaryCost = this.points.toString()
            }  ?: run {
                primaryCost = points
            }
        }
    }

    companion object {
        /**
         * Returns true with the main profile's name, or false with an empty name. The checks use
         * substring matching, so "$name 1" also matches "$name 10". Later matches overwrite
         * earlier ones, and the spaceless check runs last, so it wins. It then prefers a profile
         * named exactly name, falling back to the numbered one.
         */
        fun profilesAreDamageTable(
            name: String,
            profiles: List<ProfileVO>
        ): Pair<Boolean, String> {
            var damageProfilePattern: Pair<Boolean, String> = Pair(false, "")
            profiles.forEach { profile ->
                if (profile.name.contains("$name 1") ||
                    profile.name.contains("$name [1]")
                ) {
                    damageProfilePattern = Pair(true, profile.name)
                }
            }
            // Also check for profiles numbered without a separating space
            profiles.forEach { profile ->
                if (profile.name.contains("${name}1")) {
                    val unitProfile = profiles.firstOrNull { it.name == name }
                    damageProfilePattern = Pair(true, unitProfile?.name ?: profile.name)
                }
            }
            return damageProfilePattern
        }
    }
}
