/*
 * Orders battlefield role stats by total points, highest first, by comparing b against a.
 */
package com.selvivia.forcescore.stats

import com.selvivia.forcescore.stats.database.BattlefieldRoleStatEntity

class BattlefieldRoleComparator : Comparator<BattlefieldRoleStatEntity> { override fun compare(a: BattlefieldRoleStatEntity, b: BattlefieldRoleStatEntity): Int = compareValues(b.totalPoints, a.totalPoints) }
