package com.selvivia.forcescore.compose.games.scoring

import com.selvivia.forcesmodels.missions.W40k11eMissionMatcher
import com.selvivia.forcesmodels.scoring.MissionScoringConfiguration

// Both sides' rulesets from one pair query: first mine against theirs,
// then theirs against mine. Either side is null when the matcher has no
// single match or no configuration carries the matched mission's name.
private fun rulesetPair(
    mine: String,
    theirs: String,
    missions: List<MissionScoringConfiguration>
): Pair<MissionScoringConfiguration?, MissionScoringConfiguration?> =
    resolveMission(missions, mine, theirs) to resolveMission(missions, theirs, mine)

// Looks up the configuration whose name matches (ignoring case) the
// mission of the matcher's only match for this pairing.
private fun resolveMission(
    missions: List<MissionScoringConfiguration>,
    friendly: String,
    opposition: String
): MissionScoringConfiguration? {
    // An empty or ambiguous match list yields null rather than picking one pairing.
    val name = W40k11eMissionMatcher.cachedMatches(friendly, opposition)
        .singleOrNull()?.mission?.name ?: return null
    // If several configurations share the name, the first in list order wins; none found also
    // yields null.
    return missions.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
