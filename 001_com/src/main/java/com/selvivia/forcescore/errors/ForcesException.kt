/*
 * Defines a closed set of domain errors, each with a fixed user-facing message except
 * CantFindCatalogue, whose message is built from the requested name and the available list.
 */
package com.selvivia.forcescore.errors

/**
 * Being sealed, a when over these errors can cover every subclass without an else branch.
 */
sealed class ForcesException(message: String) : Exception(message) {
    class MissingRepository : ForcesException("Repository missing")
    class MissingRepositoryFile : ForcesException("You seem to be missing a crucial file for this repository, please update the repository. If this persists please contact us.")
    /**
     * Both fields default to null; with no requested name the message falls back to the generic
     * missing-catalogue text.
     */
    class CantFindCatalogue(
        val requestedCatalogue: String? = null,
        val availableCatalogues: List<String>? = null
    ) : ForcesException(
        buildCantFindCatalogueMessage(requestedCatalogue, availableCatalogues)
    )
    class CantFindIndex : ForcesException("You seem to be missing a crucial index file for this repository, please update the repository. If this persists please contact us.")

    class RequiresPro : ForcesException("Requires Forces Pro")

    /** Thrown when a repository URL is invalid. */
    class InvalidURL : ForcesException("The repository URL is invalid.")

    /** Thrown when a file's bytes cannot be decoded as valid UTF-8. */
    class InvalidData : ForcesException("The file data could not be read as valid UTF-8 text.")
}
