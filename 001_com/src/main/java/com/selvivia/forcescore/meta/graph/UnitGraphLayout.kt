/*
 * Bundles a graph's nodes, edges and community names, each empty by default.
 */
package com.selvivia.forcescore.meta.graph

import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import kotlin.math.min

data class UnitGraphLayout(
    val nodes:       List<GraphNodeLayout> = emptyList(),
    val edges:       List<GraphEdgeLayout> = emptyList(),
    val communities: List<String>          = emptyList(),
)

/**
 * Scales linearly up to 1.0 at 200: 50 gives 0.25, and 300 is capped at 1.0.
 */
fun UnitEdgeDTO.normalizedWeight(): Float = min(1.0f, cooccurrence / 200.0f)
