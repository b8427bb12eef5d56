/*
 * Orders WAPWeapon objects by their name values via compareValuesBy, so weapon lists sort by name.
 */
package com.selvivia.forcescore.compose.unitdetail

import com.selvivia.forcesmodels.warhammerarmiesproject.WAPWeapon

class WAPUnitDetailWeaponNameComparator<T> : Comparator<WAPWeapon> {
    override fun compare(a: WAPWeapon, b: WAPWeapon): Int = compareValuesBy(a, b) { it.name }
}
