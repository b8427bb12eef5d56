package com.selvivia.forcescore.utils

/**
 * Small helpers for roster/force file paths.
 */
object RosterPaths {
    // Strips both '/' and '\' separated directories
    fun leafName(path: String): String =
        path.substringAfterLast('/').substringAfterLast('\\')
}
