package com.selvivia.forcescore.compose.games

import com.selvivia.forcesmodels.missions.W40k11eForceDispositions

/** The 11e force-disposition labels for the matchup section, read from the dispositions cache. */
internal suspend fun loadMatchupDispositions(): List<String> = W40k11eForceDispositions.cached()
