package com.selvivia.forcescore.helpers

object CatalogueNameHelper {
    // Catalogue file extensions to strip for display
    private val catalogueExtensions = listOf(".json", ".catz", ".cat", ".gst")
    
    // Grouping prefixes stripped for display
    private val groupingPrefixes = listOf(
        "Chaos - ",
        "Order - ",
        "Death - ",
        "Destruction - ",
        "Imperium - ",
        "Xenos - "
    )
    
    // Separator between parent and child parts of a nested catalogue name
    private const val NESTING_SEPARATOR = " - "
    
    /**
     * Whether the name marks a library catalogue
     */
    fun isLibrary(name: String): Boolean {
        return name.contains("Library", ignoreCase = true)
    }
    
    fun isLegends(name: String): Boolean {
        // Only the bracketed form matches. Plain "Legends" does not.
        return name.contains("[legends]", ignoreCase = true)
    }
    
    fun isLibraryOrLegends(name: String): Boolean {
        return isLibrary(name) || isLegends(name)
    }
    
    fun getTextOpacity(name: String): Float {
        return if (isLibraryOrLegends(name)) 0.5f else 1.0f
    }
    
    /**
     * Strip file extension from catalogue name for clean display
     * e.g. "Necrons - Warhammer 40,000.catz" -> "Necrons - Warhammer 40,000"
     */
    fun stripFileExtension(name: String): String {
        val trimmedName = name.trim()
        for (ext in catalogueExtensions) {
            // Only the first matching extension is removed, so "a.cat.json" becomes "a.cat".
            // trimEnd drops any spaces left before the extension.
            if (trimmedName.endsWith(ext, ignoreCase = true)) {
                return trimmedName.dropLast(ext.length).trimEnd()
            }
        }
        return trimmedName
    }
    
    /**
     * Get display name by stripping extension, prefixes, and parent path
     * e.g. "Chaos - Imperial Armour Vol 2 - Blood of the Dragon.catz" -> "Blood of the Dragon"
     */
    fun displayName(name: String): String {
        // First strip extension
        var cleanName = stripFileExtension(name)
        
        // Strip grouping prefixes
        for (prefix in groupingPrefixes) {
            // At most one grouping prefix is stripped. The break keeps "Chaos - Order - X" from
            // losing both.
            if (cleanName.startsWith(prefix, ignoreCase = true)) {
                cleanName = cleanName.substring(prefix.length)
                break
            }
        }
        
        // For nested catalogues, extract only the child name after last " - "
        val lastSep = cleanName.lastIndexOf(NESTING_SEPARATOR)
        // A separator at index 0 is ignored. Example: "Imperial Armour Vol 2 - Blood of the
        // Dragon" yields "Blood of the Dragon". "Necrons - Library" keeps its full name because
        // "Library" is special.
        if (lastSep > 0) {
            val lastPart = cleanName.substring(lastSep + NESTING_SEPARATOR.length).trim()
            // Only use the last part if it contains letters/numbers (not just symbols)
            // and isn't a special suffix like [Legends] or Library
            val hasName = lastPart.any { it.isLetterOrDigit() }
            val isSpecial = isLibraryOrLegends(lastPart)
            if (hasName && !isSpecial) {
                return lastPart
            }
        }
        
        return cleanName
    }
    
    /**
     * Compare with Library and Legends sorted last
     */
    fun compareWithLibraryAndLegendsLast(a: String, b: String): Int {
        fun priority(name: String): Int {
            return when {
                // Library is checked first, so a name that is both Library and Legends sorts with
                // Library, after all Legends names.
                isLibrary(name) -> 2
                isLegends(name) -> 1
                else -> 0
            }
        }
        
        val priorityDiff = priority(a).compareTo(priority(b))
        if (priorityDiff != 0) return priorityDiff
        
        // If same priority, sort alphabetically
        return a.compareTo(b, ignoreCase = true)
    }
}
