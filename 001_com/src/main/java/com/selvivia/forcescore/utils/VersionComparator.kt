package com.selvivia.forcescore.utils

/**
 * Utility for comparing semantic versions
 * Handles various version formats: x.y.z, vx.y.z, version-x.y.z, and "latest"
 */
object VersionComparator {
    
    /**
     * Compare two version strings
     * @return negative if v1 < v2, 0 if equal, positive if v1 > v2
     */
    fun compare(v1: String, v2: String): Int {
        // Cleaning runs first, so "v1.2" and "1.2" compare as equal.
        val v1Clean = cleanVersion(v1)
        val v2Clean = cleanVersion(v2)
        
        // Handle "latest" cases
        val v1IsLatest = v1Clean.equals("latest", ignoreCase = true)
        val v2IsLatest = v2Clean.equals("latest", ignoreCase = true)
        
        // "latest" sorts below any other version
        if (v1IsLatest && !v2IsLatest) return -1
        if (!v1IsLatest && v2IsLatest) return 1
        if (v1IsLatest && v2IsLatest) return 0
        
        // Parse semantic versions
        val semVer1 = parseSemanticVersion(v1Clean)
        // A major part that is not an Int, including one beyond Int.MAX_VALUE, makes the parse
        // null, and both strings then fall back to plain string comparison.
        val semVer2 = parseSemanticVersion(v2Clean)
        
        // If both are valid semantic versions, compare them
        if (semVer1 != null && semVer2 != null) {
            return compareSemanticVersions(semVer1, semVer2)
        }
        
        // Otherwise, do basic string comparison
        return v1Clean.compareTo(v2Clean)
    }
    
    /**
     * Check if newVersion is newer than currentVersion
     */
    fun isNewer(currentVersion: String, newVersion: String): Boolean {
        val currentClean = cleanVersion(currentVersion)
        val newClean = cleanVersion(newVersion)
        
        val currentIsLatest = currentClean.equals("latest", ignoreCase = true)
        val newIsLatest = newClean.equals("latest", ignoreCase = true)
        val currentSemantic = !currentIsLatest && parseSemanticVersion(currentClean) != null
        val newSemantic = !newIsLatest && parseSemanticVersion(newClean) != null
        
        // If neither version is "latest" or semantic, treat both as opaque strings
        val bothNonSemanticNonLatest = !currentSemantic && !newSemantic && !currentIsLatest && !newIsLatest
        
        // Opaque strings have no order here, so isNewer is true in both directions whenever they
        // differ, unlike compare, which orders them lexically.
        return if (bothNonSemanticNonLatest) {
            // For non-semantic, non-latest versions, any difference counts as newer
            currentClean != newClean
        } else {
            // The raw inputs are passed on; compare cleans them again, so the result is the same.
            compare(currentVersion, newVersion) < 0
        }
    }
    
    /**
     * Clean version string by removing common prefixes
     */
    private fun cleanVersion(version: String): String {
        return version.trim()
            .removePrefix("version-")
            .removePrefix("Version-")
            .removePrefix("v")
            .removePrefix("V")
            .replace("/", "-")
            .trim()
    }
    
    /**
     * Parse semantic version string into components
     */
    private fun parseSemanticVersion(version: String): SemanticVersion? {
        try {
            // Handle special cases like "1.2.3-beta", "1.2.3-rc1", etc.
            val parts = version.split("-", limit = 2)
            // Only the first hyphen splits, so "1.2.3-rc-1" gives the main part "1.2.3" and the
            // prerelease "rc-1".
            val mainVersion = parts[0]
            val prerelease = parts.getOrNull(1)
            
            val segments = mainVersion.split(".")
            if (segments.isEmpty() || segments.size > 3) return null
            
            val major = segments.getOrNull(0)?.toIntOrNull() ?: return null
            // A missing or non-numeric minor or patch becomes 0, so "2" parses as 2.0.0 and
            // compares equal to "2.0.0".
            val minor = segments.getOrNull(1)?.toIntOrNull() ?: 0
            val patch = segments.getOrNull(2)?.toIntOrNull() ?: 0
            
            return SemanticVersion(major, minor, patch, prerelease)
        } catch (e: Exception) {
            return null
        }
    }
    
    /**
     * Compare two semantic versions
     */
    private fun compareSemanticVersions(v1: SemanticVersion, v2: SemanticVersion): Int {
        // Compare major
        if (v1.major != v2.major) return v1.major.compareTo(v2.major)
        
        // Compare minor
        if (v1.minor != v2.minor) return v1.minor.compareTo(v2.minor)
        
        // Compare patch
        if (v1.patch != v2.patch) return v1.patch.compareTo(v2.patch)
        
        // Handle prerelease comparison (prerelease versions are lower than release)
        if (v1.prerelease == null && v2.prerelease != null) return 1
        if (v1.prerelease != null && v2.prerelease == null) return -1
        if (v1.prerelease != null && v2.prerelease != null) {
            // Prerelease tags compare as case-sensitive strings, character by character.
            return v1.prerelease.compareTo(v2.prerelease)
        }
        
        return 0
    }
    
    /**
     * prerelease is null when no hyphen follows the main version.
     */
    private data class SemanticVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        val prerelease: String? = null
    )
}
