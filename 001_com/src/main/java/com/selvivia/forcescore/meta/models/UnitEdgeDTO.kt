package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Represents an edge (connection) between two units in the meta graph
 */
@Serializable
data class UnitEdgeDTO(
	val unitA: String,
	val unitB: String,
	val cooccurrence: Int = 0,
	val weightedCooccurrence: Int = 0,
	val jaccard: Float = 0f,
	val pmi: Float = 0f,
	val lift: Float = 0f,
	val conditionalBGivenA: Float = 0f,
	val conditionalAGivenB: Float = 0f
)
