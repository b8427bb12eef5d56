/*
 * Map image origin; the first three each select one PdfMapBlock field.
 */
package com.selvivia.forcescore.export.pdf

enum class PdfMapSource {
    VECTOR_11E,
    BUNDLED_ASSET,
    REMOTE_URL,
    NONE,
}
