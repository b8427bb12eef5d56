package com.selvivia.forcesmodels.scoring

/**
 * Resolves which game systems enable the built-in Command Points scoring resource.
 * Warhammer 40,000 (9th / 10th / 11th edition) and Age of Sigmar (including 4th edition)
 * ship this resource; all other game systems do not.
 */
object CommandPointsCatalog {
    /**
     * Exact, case-sensitive match against enabledGameSystemNames; any other name yields an empty
     * list rather than an error. At most one resource, the shared COMMAND_POINTS instance, is
     * returned.
     */
    fun resourcesFor(gameSystemName: String): List<ScoringResource> =
        if (gameSystemName in enabledGameSystemNames) listOf(COMMAND_POINTS) else emptyList()

    /** Bundled Command Points resource definition. */
    private val COMMAND_POINTS = ScoringResource(
        id = "cp",
        name = "Command Points",
        abbreviation = "CP",
    )

    /** Game systems that enable Command Points. */
    private val enabledGameSystemNames = setOf(
        "warhammer40k9thEdition",
        "warhammer40k10thEdition",
        "warhammer40k11thEdition",
        "warhammerAgeOfSigmar",
        "warhammerAgeOfSigmar4thEdition",
    )
}
