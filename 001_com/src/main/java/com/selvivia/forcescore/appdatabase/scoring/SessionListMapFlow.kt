/*
 * Exposes a nullable session flow as a flow of session lists with zero or one element.
 */
package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcesmodels.scoring.ScoringSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionListMapFlow(
    private val source: Flow<ScoringSession?>
) : Flow<List<ScoringSession>> {
    override suspend fun collect(collector: FlowCollector<List<ScoringSession>>) {
        // Each collect call collects the source again.
        source.collect(SessionListMapCollector(collector))
    }
}
