/*
 * Builds a ship view from a selection and the profile chosen for it. Stats come from the profile's
 * characteristics. Weapons and launch assets come from the selection's own profiles and from
 * nested selections that have no ship profile. Both lists are filled once in init and handed out
 * as copies.
 */
package com.selvivia.forcesmodels.dropfleetcommander

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.Keys

class DFCShip(val selection: SelectionVO, val profile: ProfileVO) {

    val id: String
        get() = selection.id

    val name: String
        get() = selection.name

    /**
     * A missing or non-numeric number defaults to 1, so "3" gives 3 and "x" gives 1.
     */
    val count: Int
        get() = selection.number?.toIntOrNull() ?: 1

    fun isSpaceStation(): Boolean {
        return profile.typeName == Keys.DropfleetCommander.Profiles.spaceStationKey
    }

    var thrust: String = ""
    var scan: String = ""
    var signature: String = ""
    var hull: String = ""

    var evasionSave: String = ""
    var killSave: String = ""
    var bulkheadSave: String = ""
    var groups: String = ""
    var special: String = ""

    /**
     * Each read returns a copy of _weapons, so callers cannot change the ship's own list.
     */
    var weapons: List<DFCWeapon> = listOf()
        get() = _weapons.toList()

    var launchAssets: List<DFCLaunchAsset> = listOf()
        get() = _launchAssets.toList()


    /**
     * These lists are initialized before the init block below, because it comes later in
     * declaration order and collectFrom needs them.
     */
    private val _weapons: MutableList<DFCWeapon> = mutableListOf<DFCWeapon>()
    private val _launchAssets: MutableList<DFCLaunchAsset> = mutableListOf<DFCLaunchAsset>()

    init {
        profile.characteristics?.forEach {
            when(it.name) {
                Keys.DropfleetCommander.Characteristics.thrustKey -> thrust = it.value()
                Keys.DropfleetCommander.Characteristics.scanKey -> scan = it.value()
                Keys.DropfleetCommander.Characteristics.signatureKey -> signature = it.value()
                Keys.DropfleetCommander.Characteristics.hullKey -> hull = it.value()
                Keys.DropfleetCommander.Characteristics.evasionSaveKey -> evasionSave = it.value()
                Keys.DropfleetCommander.Characteristics.killSaveKey -> killSave = it.value()
                Keys.DropfleetCommander.Characteristics.bulkheadSaveKey -> bulkheadSave = it.value()
                Keys.DropfleetCommander.Characteristics.groupsKey -> groups = it.value()
                Keys.DropfleetCommander.Characteristics.specialKey -> special = it.value()
            }
        }


        // Passing true adds the ship selection's own profiles as well as those of its descendants.
        collectFrom(selection, true)
    }

    // Gathers weapon and launch asset profiles from nested selections that are not ships themselves.
    private fun collectFrom(node: SelectionVO, includeOwnProfiles: Boolean) {
        if (includeOwnProfiles) {
            node.profiles?.forEach { addProfile(it) }
        }
        // A child with a ship profile is skipped along with its whole subtree, so another ship's
        // weapons are never attached to this one.
        node.selections?.forEach { child ->
            if (DFCUnit.shipProfile(child) == null) {
                child.profiles?.forEach { addProfile(it) }
                // The child's profiles were already added above, so the recursion passes false to
                // avoid adding them twice. For ship, then upgrade, then weapon, the upgrade's
                // profiles are added here, and the recursive call adds the weapon's.
                collectFrom(child, false)
            }
        }
    }

    private fun addProfile(profile: ProfileVO) {
        // Profiles of any other type are dropped. Load and launch asset profiles share one list
        // and differ only in isLoad.
        when (profile.typeName) {
            Keys.DropfleetCommander.Profiles.weaponKey ->
                _weapons.add(DFCWeapon(profile))
            Keys.DropfleetCommander.Profiles.loadKey ->
                _launchAssets.add(DFCLaunchAsset(profile, isLoad = true))
            Keys.DropfleetCommander.Profiles.launchAssetKey ->
                _launchAssets.add(DFCLaunchAsset(profile, isLoad = false))
        }
    }

    /**
     * A blank or "-" special counts as having none.
     */
    fun hasSpecial(): Boolean = special.isNotBlank() && special != "-"
}
