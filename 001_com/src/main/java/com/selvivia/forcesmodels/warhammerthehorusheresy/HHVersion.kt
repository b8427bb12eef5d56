/*
 * Two constants that distinguish the second and third rule editions.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

enum class HHVersion {
    SECOND_EDITION,
    THIRD_EDITION
}
