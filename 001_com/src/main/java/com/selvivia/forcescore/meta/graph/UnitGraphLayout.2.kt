/*
 * Holds the layout engine's output: positioned nodes, edges that refer to nodes by their index in
 * the nodes list, and the distinct community ids.
 */
package com.selvivia.forcescore.meta.graph

import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import kotlin.math.min

data class GraphNodeLayout(
    val name: String,
    val x: Float,
    val y: Float,
    val radius: Float,
    val community: String?,
    val armiesCount: Int,
    val thumbnailURL: String?,
)

data class GraphEdgeLayout(
    val from: Int,
    val to: Int,
    val weight: Float,
    val cooccurrence: Int,
)

data class UnitGraphLayout(
    val nodes: List<GraphNodeLayout> = emptyList(),
    val edges: List<GraphEdgeLayout> = emptyList(),
    val communityIds: List<String> = emptyList(),
)

/**
 * Scales linearly and clamps at 1, so a cooccurrence of 50 gives 0.25 and 400 gives 1.0.
 */
fun UnitEdgeDTO.normalizedWeight(): Float = min(1.0f, cooccurrence / 200.0f)
