/*
 * Exposes a titan section profile through the section-profile interface. Every statistic is read
 * from a single SectionCharacteristics built from the profile when the object is created.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

data class WHH3eTitanProfile(
    val profile: ProfileVO,
) : WHH3eSectionProfile {
    private val stats = SectionCharacteristics(profile)

    override val id: String get() = profile.id
    override val section: String get() = profile.name.trim()
    override val movement: String get() = stats.movement
    override val ballisticSkill: String get() = stats.ballisticSkill
    override val primaryArmour: String get() = stats.primaryArmour
    override val exposedArmour: String get() = stats.exposedArmour
    override val hullPoints: String get() = stats.hullPoints
    override val transportCapacity: String get() = stats.transportCapacity
    val modelType: String get() = stats.modelType
    /**
     * Position of the trimmed type name in titanTypeKeys. An unknown type gives -1, so it sorts
     * ahead of all known types in ascending order.
     */
    val sortOrder: Int get() = Keys.WarhammerTheHorusHeresy3rd.Profiles.titanTypeKeys.indexOf(profile.typeName.trim())
}
