/*
 * Lists attack kinds; missile is its only constant.
 */
package com.selvivia.forcesmodels.warhammerageofsigmar

enum class WAOSAttackType {
    missile
}
