package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Versioned container for one game system's scoring ruleset. [gameSystemName]
 * binds this ruleset to a game system by name.
 *
 * Versions sort by [RulesetVersion.effectiveFrom] ascending (null sorts
 * first/oldest) with list position as a tiebreaker; [latestVersion] is the
 * version with the greatest [RulesetVersion.effectiveFrom].
 */
@Serializable
data class ScoringRuleset(
    val id: String,
    val gameSystemName: String,
    val name: String,
    val versions: List<RulesetVersion>
) {
    val latestVersion: RulesetVersion?
        get() = versions.maxWithOrNull(
            // Strictly greater effectiveFrom wins; ties fall to list position (later entry wins).
            compareBy<RulesetVersion>({ it.effectiveFrom ?: 0L }, { versions.indexOf(it) })
        )

    /**
     * The newest version effective as of [atMillis], or [latestVersion]
     * if no versioned entry is effective at [atMillis].
     */
    fun versionEffective(atMillis: Long): RulesetVersion? {
        // effectiveFrom is inclusive and effectiveUntil exclusive; a null start counts as zero and
        // a null end never expires.
        val eligible = versions.filter { v ->
            (v.effectiveFrom ?: 0L) <= atMillis &&
                (v.effectiveUntil ?: Long.MAX_VALUE) > atMillis
        }
        // Ties here go to the earlier list entry, unlike latestVersion; the fallback may not be
        // effective at atMillis, and null means no versions.
        return eligible.maxByOrNull { it.effectiveFrom ?: 0L } ?: latestVersion
    }
}
