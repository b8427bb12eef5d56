package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.BSParseK

/**
 * Converts a catalogue XML string into the optimized JSON cache representation,
 * stamped with the current [OptimizedRepositoryFormat.VERSION].
 */
class OptimizeCatalogueUseCase(private val parser: BSParseK = BSParseK()) {
    operator fun invoke(xmlContent: String): String {
        // Blank input throws IllegalArgumentException before the parser ever sees it.
        require(xmlContent.isNotBlank()) { "Cannot optimize catalogue: XML content is empty" }
        val vo = parser.decodeCatalogue(xmlContent)
        // Stamping happens after encoding, so the marker becomes the first key that isCurrent
        // checks.
        return OptimizedRepositoryFormat.stamp(parser.encodeCatalogueJson(vo))
    }

    /** Sibling filename for the JSON cache: the name with its last extension replaced by .json. */
    fun siblingFilename(catFilename: String): String =
        catFilename.substringBeforeLast('.') + ".json"
}
