/*
 * Holds one drawable graph node: name, position, size, optional community and thumbnail, and army
 * count.
 */
package com.selvivia.forcescore.meta.graph

data class GraphNodeLayout(
    val name:        String,
    val x:           Float,
    val y:           Float,
    val radius:      Float,
    val community:   String?,
    val armiesCount: Int,
    val thumbnailURL: String?,
)
