/*
 * Reads the JVM host's OS name and version from system properties and compares that version
 * against a major.minor.patch threshold.
 */
package com.selvivia.forcescore.utils

/** Platform information for Desktop (JVM)
 */
class PlatformInfo {
    fun getOsVersion(): String = System.getProperty("os.version") ?: "unknown"
    fun isOsVersionAtLeast(major: Int, minor: Int = 0, patch: Int = 0): Boolean {
        // Non-numeric parts are dropped and missing ones count as 0, so "10.15" compares as 10,
        // 15, 0.
        val currentVersion = getOsVersion().split(".").mapNotNull { it.toIntOrNull() }
        val currentMajor = currentVersion.getOrNull(0) ?: 0
        val currentMinor = currentVersion.getOrNull(1) ?: 0
        val currentPatch = currentVersion.getOrNull(2) ?: 0

        return when {
            currentMajor > major -> true
            currentMajor < major -> false
            currentMinor > minor -> true
            currentMinor < minor -> false
            else -> currentPatch >= patch
        }
    }
    fun getPlatformName(): String = "Desktop (${System.getProperty("os.name")})"
}
