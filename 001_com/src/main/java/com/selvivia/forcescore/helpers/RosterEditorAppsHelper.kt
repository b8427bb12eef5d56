package com.selvivia.forcescore.helpers

/**
 * Helper for managing roster editor app information
 */
object RosterEditorAppsHelper {
    
    /**
     * Represents a roster editor app with platform-specific URLs
     */
    data class RosterEditorApp(
        val name: String,
        val description: String,
        val iosUrl: String? = null,
        val androidUrl: String? = null,
        val webUrl: String? = null
    )
    
    // App descriptions (shared across platforms)
    val listForgeDescription = 
        "ListForge is a list building app designed to work with publicly available data across different war games."
    
    /**
     * Descriptions are public properties, so they can be reused outside getAllApps.
     */
    val newRecruitDescription = 
        "A web based .ros file editor, great for viewing and editing rosters from your favourite browser."
    
    /**
     * Get all available roster editor apps
     * 
     * @param platform currently not used to filter the list
     */
    fun getAllApps(platform: String): List<RosterEditorApp> {
        // The platform argument is ignored, so every caller gets both apps. New Recruit has no
        // Android URL, so its androidUrl stays null and callers must handle a missing per-platform
        // link.
        return listOf(
            // ListForge
            RosterEditorApp(
                name = "ListForge",
                description = listForgeDescription,
                iosUrl = "https://listforge.club",
                androidUrl = "https://listforge.club",
                webUrl = "https://listforge.club"
            ),
            
            // New Recruit
            RosterEditorApp(
                name = "New Recruit",
                description = newRecruitDescription,
                iosUrl = "https://apps.apple.com/ca/app/new-recruit/id6742231365",
                webUrl = "https://www.newrecruit.eu"
            )
        )
    }
}
