package com.selvivia.forcescore.usecases

/**
 * Optimized JSON cache format identification, shared by game systems and catalogues.
 *
 * JSON written by [OptimizeGameSystemUseCase] / [OptimizeCatalogueUseCase] carries the
 * marker immediately after the opening brace, e.g.
 * ```
 * {"forcesOptimizerVersion":14,...}
 * ```
 */
object OptimizedRepositoryFormat {
    /** Current generation of the optimized JSON format. */
    const val VERSION = 14

    const val KEY = "forcesOptimizerVersion"
    /**
     * Anchored at the start and tolerant of whitespace. versionOf searches only the first 128
     * characters, so the marker must lead.
     */
    private val stampRegex = Regex("^\\s*\\{\\s*\"$KEY\"\\s*:\\s*(\\d+)")

    /** Inserts the version marker as the first key of a compact JSON object. */
    fun stamp(json: String): String {
        // Any text before the first brace is copied unchanged. For example, {"a":1} becomes
        // {"forcesOptimizerVersion":14,"a":1}.
        val open = json.indexOf('{')
        require(open >= 0) { "Not a JSON object" }
        // The extra 32 characters leave room for the inserted marker.
        return buildString(json.length + 32) {
            append(json, 0, open + 1)
            append('"').append(KEY).append("\":").append(VERSION).append(',')
            append(json, open + 1, json.length)
        }
    }

    /** Declared format version, or 1 for un-stamped files. */
    fun versionOf(json: String): Int =
        stampRegex.find(json.take(128))?.groupValues?.get(1)?.toIntOrNull() ?: 1

    /** True when [json] was produced by the current optimized format. */
    fun isCurrent(json: String): Boolean = versionOf(json) == VERSION
}
