/*
 * Wraps a results-map collector so it can take nullable sessions, converting each session before
 * passing it on.
 */
package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcesmodels.scoring.ScoreResult
import com.selvivia.forcesmodels.scoring.ScoringSession
import kotlinx.coroutines.flow.FlowCollector

internal class ResultsMapCollector(
    private val downstream: FlowCollector<Map<String, ScoreResult>>
) : FlowCollector<ScoringSession?> {
    override suspend fun emit(value: ScoringSession?) {
        // A null session becomes an empty map.
        downstream.emit(value?.results() ?: emptyMap())
    }
}
