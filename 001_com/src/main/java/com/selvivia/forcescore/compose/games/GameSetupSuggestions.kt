package com.selvivia.forcescore.compose.games

import com.selvivia.forcesmodels.missions.W40k11eMissionMatch
import com.selvivia.forcesmodels.missions.W40k11eMissionMatcher

/** The cached 11e mission matches for the form's two force-disposition levels. */
internal suspend fun loadSetupSuggestions(state: GameFormState): List<W40k11eMissionMatch>? =
    W40k11eMissionMatcher.cachedMatches(state.myForceDisposition, state.opponentForceDisposition)
