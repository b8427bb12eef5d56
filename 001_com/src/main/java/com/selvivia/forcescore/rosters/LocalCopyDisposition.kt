package com.selvivia.forcescore.rosters

/**
 * What the elevation flow does with the original local file.
 */
internal enum class LocalCopyDisposition {
    /** Delete the source file. */
    DELETE,

    /** Leave the source file untouched. */
    KEEP
}
