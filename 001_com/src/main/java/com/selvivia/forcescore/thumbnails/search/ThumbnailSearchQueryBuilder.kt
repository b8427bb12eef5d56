/*
 * Builds a free-text image search query from a unit name, an optional catalogue name and a game
 * system name. The catalogue name is stripped of a few fixed prefixes and suffixes. The game
 * system is mapped to a fixed keyword phrase. The object is stateless, so calls are independent.
 */
package com.selvivia.forcescore.thumbnails.search

object ThumbnailSearchQueryBuilder {
    
    /**
     * Builds a search query for a unit based on game system and catalogue/faction.
     */
    fun buildQuery(
        unitName: String,
        catalogueName: String?,
        gameSystemName: String
    ): String {
        // For example, ("Intercessors", "Imperium - Space Marines", "Warhammer 40,000") cleans the
        // catalogue to "Space Marines" and matches "40,000". The result is "Intercessors Space
        // Marines warhammer 40k miniature painted".
        val gameSystemKeywords = getGameSystemKeywords(gameSystemName)
        // A null catalogue, or one that cleans down to blank, gives the two-part query with no
        // faction words.
        val factionKeywords = catalogueName?.let { cleanCatalogueName(it) } ?: ""
        
        return if (factionKeywords.isNotBlank()) {
            "$unitName $factionKeywords $gameSystemKeywords"
        } else {
            "$unitName $gameSystemKeywords"
        }
    }
    
    /**
     * Cleans up catalogue names to extract faction information.
     * Removes common suffixes like "- Index", "- Library", etc.
     */
    private fun cleanCatalogueName(catalogueName: String): String {
        // Each pattern runs once, in order. "X - Legends - Index" loses "- Index" and then "-
        // Legends", giving "X". "X - Index - Legends" becomes only "X - Index".
        var cleaned = catalogueName
        
        // Remove common suffixes
        cleaned = cleaned.replace(Regex("""\s*-\s*Index$""", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("""\s*-\s*Library$""", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("""\s*-\s*Legends$""", RegexOption.IGNORE_CASE), "")
        
        // Remove common prefixes
        cleaned = cleaned.replace(Regex("""^Imperium\s*-\s*""", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("""^Chaos\s*-\s*""", RegexOption.IGNORE_CASE), "")
        cleaned = cleaned.replace(Regex("""^Xenos\s*-\s*""", RegexOption.IGNORE_CASE), "")
        
        // The trim removes whitespace left at either end after the patterns run.
        return cleaned.trim()
    }
    
    /**
     * Maps the game system name to search keywords.
     */
    private fun getGameSystemKeywords(gameSystemName: String): String {
        val normalized = gameSystemName.lowercase()
        
        // Branches are case-insensitive substring tests, and the first match wins. So "Warhammer
        // 40,000: Kill Team" gets the 40k phrase, not the kill team one.
        return when {
            "40k" in normalized || "40,000" in normalized || "40000" in normalized -> 
                "warhammer 40k miniature painted"
            "age of sigmar" in normalized || "aos" in normalized -> 
                "age of sigmar miniature painted"
            "horus heresy" in normalized || "30k" in normalized -> 
                "horus heresy 30k miniature painted"
            "kill team" in normalized -> 
                "kill team miniature painted"
            "necromunda" in normalized -> 
                "necromunda miniature painted"
            "blood bowl" in normalized -> 
                "blood bowl miniature painted"
            "middle-earth" in normalized || "lotr" in normalized -> 
                "middle-earth miniature painted"
            "old world" in normalized || "warhammer fantasy" in normalized -> 
                "warhammer fantasy miniature painted"
            "legions imperialis" in normalized || "epic" in normalized -> 
                "legions imperialis epic miniature painted"
            else -> 
                "miniature painted wargaming"
        }
    }
}
