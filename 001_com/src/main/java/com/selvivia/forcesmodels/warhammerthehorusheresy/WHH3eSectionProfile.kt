/*
 * A read-only contract for a section's stat line, with every value kept as a string as read.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

interface WHH3eSectionProfile {
    val id: String
    val section: String
    val movement: String
    val ballisticSkill: String
    val primaryArmour: String
    val exposedArmour: String
    val hullPoints: String
    val transportCapacity: String
}
