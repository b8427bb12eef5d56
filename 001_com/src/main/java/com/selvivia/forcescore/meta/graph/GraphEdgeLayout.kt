/*
 * Holds one graph edge for drawing: its endpoint numbers, weight and co-occurrence count.
 */
package com.selvivia.forcescore.meta.graph

data class GraphEdgeLayout(
    val from:         Int,
    val to:           Int,
    val weight:       Float,
    val cooccurrence: Int,
)
