package com.selvivia.forcescore.compose.games.scoring

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.scoring.ScoringCondition
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.scoring.ScoringSource

// Diagnostics for why a manual scoring button ends up disabled: `atMax` or `exhausted`. Logs nothing
// when the button is enabled.
internal fun logDisabledButton(
    exhausted: Boolean, atMax: Boolean, source: ScoringSource, condition: ScoringCondition,
    used: Int, usedThisRound: Int, session: ScoringSession
) {
    // Either flag alone disables the button; the counts are printed against maximumOccurrences and
    // maximumOccurrencesPerRound to show which limit was hit.
    if (exhausted || atMax) {
        ForcesLog.d("[Scoring] button DISABLED '${source.name}' / '${condition.description}': atMax=$atMax " +
                "exhausted=$exhausted used=$used/${condition.maximumOccurrences} " +
                "usedThisRound=$usedThisRound/${condition.maximumOccurrencesPerRound} round=${session.currentRound}")
    }
}
