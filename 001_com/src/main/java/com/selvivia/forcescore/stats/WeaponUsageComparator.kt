/*
 * Orders weapon stats by times used, most first, comparing b to a.
 */
package com.selvivia.forcescore.stats

import com.selvivia.forcescore.stats.database.WeaponStatEntity

class WeaponUsageComparator : Comparator<WeaponStatEntity> { override fun compare(a: WeaponStatEntity, b: WeaponStatEntity): Int = compareValues(b.timesUsed, a.timesUsed) }
