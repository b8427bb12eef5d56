/*
 * Holds one primary objective's text, actions and caps, plus lists of secondaries and battle
 * tactics, for serialization.
 */
package com.selvivia.forcesmodels.viewmodels

import kotlinx.serialization.Serializable

/**
 * Only primary lacks a default, so decoding input that omits any other field still succeeds.
 */
@Serializable
data class ObjectivesInfo(
    val primary: String,
    val primaryDescription: String? = null,
    val primaryScoring: String? = null,
    val primaryActions: List<String> = emptyList(),
    val primaryVpGameCap: Int = 0,
    val primaryVpRoundCap: Int = 0,
    val secondaries: List<String> = emptyList(),
    val battleTactics: List<String> = emptyList()
)
