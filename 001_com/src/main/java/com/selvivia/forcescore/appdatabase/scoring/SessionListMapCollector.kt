/*
 * Adapts a session-list collector to nullable sessions, so each session is forwarded as a
 * one-element list.
 */
package com.selvivia.forcescore.appdatabase.scoring

import com.selvivia.forcesmodels.scoring.ScoringSession
import kotlinx.coroutines.flow.FlowCollector

internal class SessionListMapCollector(
    private val downstream: FlowCollector<List<ScoringSession>>
) : FlowCollector<ScoringSession?> {
    override suspend fun emit(value: ScoringSession?) {
        // Null becomes an empty list.
        downstream.emit(listOfNotNull(value))
    }
}
