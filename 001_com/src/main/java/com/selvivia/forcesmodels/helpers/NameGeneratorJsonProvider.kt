package com.selvivia.forcesmodels.helpers

/**
 * Reads `names.json` off the JVM classpath.
 *
 * A missing `/names.json` resource throws IllegalStateException at the call site.
 */
object NameGeneratorJsonProvider {
    /**
     * `use` closes the stream after reading, and the leading slash resolves the path from the
     * classpath root.
     */
    fun loadNamesJson(): String =
        NameGeneratorJsonProvider::class.java.getResourceAsStream("/names.json")
            ?.use { it.bufferedReader().readText() }
            ?: throw IllegalStateException(
                "names.json not found on classpath — check desktopApp resource sourceSets " +
                "(it should ship `Kotlin/app/src/main/assets/names.json` under `/names.json`)."
            )
}
