/*
 * Adapts a parsed ProfileVO to WHH3eSectionProfile for one Ordinatus section. The stat getters
 * forward to a SectionCharacteristics built once from the profile. section is the trimmed profile
 * name, and sortOrder ranks the profile by where its type name falls in a fixed key list.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

data class WHH3eOrdinatusProfile(val profile: ProfileVO): WHH3eSectionProfile {

    /**
     * This is built once at construction. It is a body property, so the data class equality
     * ignores it.
     */
    private val profileStats = SectionCharacteristics(profile)

    override val id: String get() = profile.id
    override val section: String get() = profile.name.trim()
    override val movement: String get() = profileStats.movement
    override val ballisticSkill: String get() = profileStats.ballisticSkill
    override val primaryArmour: String get() = profileStats.primaryArmour
    override val exposedArmour: String get() = profileStats.exposedArmour
    override val hullPoints: String get() = profileStats.hullPoints
    override val transportCapacity: String get() = profileStats.transportCapacity

    val modelType: String get() = profileStats.modelType
    /**
     * The type name is trimmed before lookup. indexOf gives -1 when the name is not in
     * ordinatusTypeKeys. For example, " B " against the list [A, B] gives 1.
     */
    val sortOrder: Int get() {
        return Keys.WarhammerTheHorusHeresy3rd.Profiles.ordinatusTypeKeys.indexOf(profile.typeName.trim())
    }
}
