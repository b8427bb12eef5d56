package com.selvivia.forcesmodels.missions

/**
 * Resolves which 11e primary mission(s) apply for a given pair of force
 * dispositions and which game presets to offer. Pure function.
 *
 * An entry is returned iff its own recorded friendly/opposition pairing equals
 * the requested pair. No global fallback.
 */
object W40k11eMissionMatcher {

    /**
     * All primary missions whose pairing matches the requested dispositions, each
     * with the union of its recommended presets (deduped, appearance order).
     */
    fun match(
        missions: W40k11eMissions,
        friendly: String?,
        opposition: String?,
    ): List<W40k11eMissionMatch> {
        // Null or blank input returns no matches. Only the requested values are trimmed; stored
        // pairing values are compared as they are.
        val f = friendly?.trim().orEmpty()
        val o = opposition?.trim().orEmpty()
        if (f.isEmpty() || o.isEmpty()) return emptyList()

        // Both sides compare ignoring case, so "Assault" matches "assault".
        fun W40k11eForceDispositionPairing.isPair() =
            this.friendly.equals(f, ignoreCase = true) && this.opposition.equals(o, ignoreCase = true)

        return missions.primaryMissions.mapNotNull { mission ->
            val presets = mission.forceDispositionPairings
                .filter { it.isPair() }
                .flatMap { it.recommendedPresets }
                .distinct()
            // A mission still matches when its matching pairings list no presets; it then carries
            // an empty preset list.
            if (mission.forceDispositionPairings.any { it.isPair() }) {
                W40k11eMissionMatch(mission, presets)
            } else {
                null
            }
        }
    }

    /** The single matching primary mission iff exactly one is keyed to the pairing,
     *  else null (0 or ambiguous). */
    fun soleMatch(
        missions: W40k11eMissions,
        friendly: String?,
        opposition: String?,
    ): W40k11ePrimaryMission? =
        match(missions, friendly, opposition).singleOrNull()?.mission

    /** Convenience: match against the cached catalogue. */
    fun cachedMatches(friendly: String?, opposition: String?): List<W40k11eMissionMatch> =
        W40k11eMissionsCache.loadCached()?.let { match(it, friendly, opposition) } ?: emptyList()
}
