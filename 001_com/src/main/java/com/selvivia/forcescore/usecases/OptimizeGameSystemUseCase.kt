package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.BSParseK

/**
 * Converts a game-system XML string into the optimized JSON cache representation,
 * stamped with the current [OptimizedRepositoryFormat.VERSION].
 */
class OptimizeGameSystemUseCase(private val parser: BSParseK = BSParseK()) {
    operator fun invoke(xmlContent: String): String {
        // Whitespace-only input is rejected up front with IllegalArgumentException.
        require(xmlContent.isNotBlank()) { "Cannot optimize game system: XML content is empty" }
        val vo = parser.decodeGameSystem(xmlContent)
        // The stamp must wrap the final JSON. Encoding after stamping would drop or move the
        // marker.
        return OptimizedRepositoryFormat.stamp(parser.encodeGameSystemJson(vo))
    }

    /** Sibling filename for the JSON cache: the name with its last extension replaced by .json. */
    fun siblingFilename(gstFilename: String): String =
        gstFilename.substringBeforeLast('.') + ".json"
}
