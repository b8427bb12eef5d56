package com.selvivia.forcescore.thumbnails

import com.selvivia.forcescore.utils.ForcesIcon

/**
 * Configuration for static icons displayed on unit rows.
 */
object ThumbnailStaticIconConfig {

    /**
     * Map of (unit name pattern, category pattern) to static icons.
     * Uses regex patterns for flexible matching.
     */
    private val unitIcons = mapOf(
        // Configuration units
        "Battle Size" to "Configuration" to ForcesIcon.roleBattleSize,
        "Force Disposition" to "Configuration" to ForcesIcon.roleReference,
        "Detachments?" to "Configuration" to ForcesIcon.roleConfiguration,
        "Detachment Choice" to "Configuration" to ForcesIcon.roleConfiguration,
        "Show/Hide Options" to "Configuration" to ForcesIcon.roleConfiguration,
        "Show .* Daemons" to "Configuration" to ForcesIcon.roleConfiguration,
        "Game Type" to "Configuration" to ForcesIcon.roleConfiguration,
        "Order of Battle" to "Configuration" to ForcesIcon.roleConfiguration,
        "Code Chivalric" to "Configuration" to ForcesIcon.roleReference,

        // Army Composition units
        "Battle Formation" to "Army Composition" to ForcesIcon.roleConfiguration,
        "Manifestation Lore" to "Army Composition" to ForcesIcon.endlessSpell,
        "Prayer Lore" to "Army Composition" to ForcesIcon.rolePriest,
        "Spell Lore" to "Army Composition" to ForcesIcon.roleWizard,
        "Battle Tactic Cards" to "Army Composition" to ForcesIcon.roleConfiguration,

        // Configuration options
        "Hide Core Abilities" to "Configuration" to ForcesIcon.roleConfiguration,
        "Allow Legends" to "Configuration" to ForcesIcon.roleConfiguration,

        // Reference units
        "Battle Traits: .*" to "Reference" to ForcesIcon.roleReference,
        "Equipment Reference" to "Reference" to ForcesIcon.roleReference,
        "Rituals Reference" to "Configuration" to ForcesIcon.roleReference,

        // Army settings
        "Points Limit" to "Army Configuration" to ForcesIcon.roleBattleSize,
        "Zone Mortalis" to "Army Configuration" to ForcesIcon.terrain,

        // Allegiance category - all units get flag icon
        ".*" to "Allegiance" to ForcesIcon.flag,

        // Army Configuration category - all units get config icon
        ".*" to "Army Configuration" to ForcesIcon.roleConfiguration
    )

    /**
     * Get the static icon for a unit based on its name and category.
     *
     * @param unitName The unit name (selection name)
     * @param categoryName The category/parent group name
     * @return ForcesIcon to display, or null if no static icon defined
     */
    fun iconForUnit(unitName: String, categoryName: String?): ForcesIcon? {
        // Every entry needs a category match, so a missing category can never yield an icon.
        if (categoryName == null) return null

        // Check each pattern
        for ((key, icon) in unitIcons) {
            val namePattern = key.first
            val categoryPattern = key.second

            // matches() needs the whole name to fit, so "Detachments?" takes "Detachment" or
            // "Detachments" but not "Detachment Choice", which has its own entry.
            val nameMatches = Regex(namePattern, RegexOption.IGNORE_CASE).matches(unitName)
            // Category names are patterns too and match ignoring case, so "army configuration"
            // still hits both Army Configuration entries.
            val categoryMatches = Regex(categoryPattern, RegexOption.IGNORE_CASE).matches(categoryName)

            // mapOf keeps insertion order, so the first fitting entry wins: "Points Limit" under
            // Army Configuration gets roleBattleSize before the catch-all gives roleConfiguration.
            // Keep ".*" entries last.
            if (nameMatches && categoryMatches) {
                return icon
            }
        }

        return null
    }
}
