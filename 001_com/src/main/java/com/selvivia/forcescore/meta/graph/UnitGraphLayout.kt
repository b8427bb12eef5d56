package com.selvivia.forcescore.meta.graph

/**
 * Every list defaults to empty, so UnitGraphLayout() is a valid empty graph.
 */
data class UnitGraphLayout(
    val nodes:       List<GraphNodeLayout> = emptyList(),
    val edges:       List<GraphEdgeLayout> = emptyList(),
    val communities: List<String>          = emptyList(),
)
