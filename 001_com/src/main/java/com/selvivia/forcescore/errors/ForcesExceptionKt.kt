/*
 * Builds the CantFindCatalogue message; JvmName fixes the generated class name that Java callers
 * see.
 */
@file:JvmName("ForcesExceptionKt")

package com.selvivia.forcescore.errors

internal fun buildCantFindCatalogueMessage(
    requestedCatalogue: String?,
    availableCatalogues: List<String>?
): String {
    // A null request gives the generic text whatever the list holds.
    return if (requestedCatalogue != null) {
        buildString {
            append("Cannot find catalogue file '$requestedCatalogue'.\n\n")
            // A null or empty list skips the whole section, leaving only the heading line and the
            // closing advice.
            if (availableCatalogues != null && availableCatalogues.isNotEmpty()) {
                append("Available catalogues:\n")
                // At most ten names are listed; for example, 14 available prints ten, then "...
                // and 4 more".
                availableCatalogues.take(10).forEach { cat ->
                    append("  • $cat\n")
                }
                if (availableCatalogues.size > 10) {
                    append("  ... and ${availableCatalogues.size - 10} more\n")
                }
                append("\n")
            }
            append("Try updating the repository or selecting a different faction.")
        }
    } else {
        "You seem to be missing a crucial catalogue file for this repository, please update the repository. If this persists please contact us."
    }
}
