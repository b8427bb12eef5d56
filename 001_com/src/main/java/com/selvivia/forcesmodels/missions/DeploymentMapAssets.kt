package com.selvivia.forcesmodels.missions

/**
 * Utility object for managing deployment map asset filenames.
 */
object DeploymentMapAssets {

    /**
     * Get the filename for a deployment map SVG asset.
     * @param mapName The deployment map name (e.g., "Dawn of War", "Sweeping Engagement")
     * @return The SVG asset filename or null if no asset exists for this map
     */
    fun getAssetFileName(mapName: String): String? {
        // Only lowercases and turns spaces into underscores, so "Dawn of War" becomes
        // "dawn_of_war"; surrounding spaces are kept, so " Dawn of War" matches nothing.
        val normalized = mapName.lowercase().replace(" ", "_")

        // Both Tipping Point spellings share one file; any unlisted name yields null.
        return when (normalized) {
            "dawn_of_war" -> "dawn_of_war.svg"
            "crucible_of_battle" -> "crucible_of_battle.svg"
            "hammer_and_anvil" -> "hammer_and_anvil.svg"
            "search_and_destroy" -> "search_and_destroy.svg"
            "sweeping_engagement" -> "sweeping_engagement.svg"
            "tipping_point", "tipping_point_map" -> "tipping_point_map.svg"
            else -> null
        }
    }

    /**
     * Check if an asset exists for the given map
     */
    fun hasAsset(mapName: String): Boolean {
        return getAssetFileName(mapName) != null
    }

    /**
     * Get all available map asset filenames
     */
    fun getAllAssetFileNames(): List<String> {
        // Written out separately from the table above, so the two lists must be edited together.
        return listOf(
            "dawn_of_war.svg",
            "crucible_of_battle.svg",
            "hammer_and_anvil.svg",
            "search_and_destroy.svg",
            "sweeping_engagement.svg",
            "tipping_point_map.svg"
        )
    }
}
