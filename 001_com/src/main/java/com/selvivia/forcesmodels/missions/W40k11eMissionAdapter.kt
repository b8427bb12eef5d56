package com.selvivia.forcesmodels.missions

/**
 * Maps the synced 11e mission helper data onto the shared engine models.
 * All new ids are prefixed `11e-…`.
 */
object W40k11eMissionAdapter {

    /** Primary missions as engine [PrimaryMissionData]; objective text is folded
     *  into the description/scoring fields. */
    fun toPrimaryMissions(missions: W40k11eMissions): List<PrimaryMissionData> {
        // Counts ids already issued per base, so three missions named "Take and Hold" get
        // 11e-primary-take-and-hold, then -1, then -2.
        val seen = LinkedHashMap<String, Int>()
        return missions.primaryMissions.map { pm ->
            val base = "11e-primary-" + slug(pm.name)
            // n is the count before this mission, so the first use keeps the bare base id.
            val n = seen.getOrDefault(base, 0).also { seen[base] = it + 1 }
            val id = if (n == 0) base else "$base-$n"

            // Each objective becomes one line, "Name (when): score; score", with blank parts
            // dropped; no objectives gives null, not an empty string.
            val objText = pm.objectives.joinToString("\n") { o ->
                buildString {
                    append(o.name)
                    if (o.whenText.isNotBlank()) append(" (${o.whenText})")
                    val s = o.scoring.joinToString("; ")
                    if (s.isNotBlank()) append(": $s")
                }
            }.ifBlank { null }

            val scoringText = pm.objectives.flatMap { it.scoring }
                .joinToString("\n").ifBlank { null }

            val actions = pm.actions.map { a ->
                buildString {
                    append(a.name)
                    if (a.startsText.isNotBlank()) append(" (${a.startsText})")
                    if (a.effect.isNotBlank()) append(": ${a.effect}")
                }
            }.ifEmpty { null }

            val pairing = pm.forceDispositionPairings
                .joinToString("; ") { "${it.friendly} vs ${it.opposition}" }
                .ifBlank { null }

            PrimaryMissionData(
                id = id,
                name = pm.name,
                description = pm.lore,
                objectives = objText,
                scoringMethod = scoringText,
                actions = actions,
                specialRules = pairing,
            )
        }
    }

    /** One deployment map per distinct deployment, with an image resolved from
     *  the first preset that uses it (if any). */
    fun toDeploymentMaps(missions: W40k11eMissions): List<DeploymentMapData> =
        missions.deployments.distinct().map { deployment ->
            val preset = missions.presets.firstOrNull { it.deployment == deployment && it.mapImageUrl != null }
            // The image stays null when no preset for this deployment has a map image.
            DeploymentMapData(
                id = "11e-deploy-" + slug(deployment),
                name = deployment,
                imageUrl = preset?.mapImageUrl,
            )
        }

    /**
     * Runs of non-alphanumerics collapse to one hyphen and edge hyphens are trimmed, so "Take and
     * Hold!" becomes "take-and-hold".
     */
    private fun slug(value: String): String =
        value.lowercase().map { if (it.isLetterOrDigit()) it else '-' }
            .joinToString("").trim('-').replace(Regex("-+"), "-")
}
