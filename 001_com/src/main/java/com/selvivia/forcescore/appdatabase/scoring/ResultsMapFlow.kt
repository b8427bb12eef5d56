package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcesmodels.scoring.ScoreResult
import com.selvivia.forcesmodels.scoring.ScoringSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted session to its results map, or an empty map when there is no session.
 */
class ResultsMapFlow(
    private val source: Flow<ScoringSession?>
) : Flow<Map<String, ScoreResult>> {
    /**
     * Each collect call collects source anew, and every upstream session, including null, yields
     * exactly one map downstream.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, ScoreResult>>) {
        source.collect(ResultsMapCollector(collector))
    }
}
