/*
 * Computes viewport positions for a unit co-occurrence graph. layout keeps the highest-pagerank
 * nodes, turns qualifying edges into index-based links, runs simulate over all kept nodes and
 * sizes each one with radiusFor. It then drops nodes that have no link and passes the survivors to
 * fit. Because dropping renumbers nodes, edges are remapped through the same old-to-new table that
 * orders the fitted positions. No state is kept between calls.
 */
package com.selvivia.forcescore.meta.graph

import com.selvivia.forcescore.meta.models.UnitGraphDTO
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Client-side force layout for the unit co-occurrence graph.
 *
 * Seeded initial positions and a fixed tick count keep the result
 * deterministic. Positions are then fit into a supplied viewport with
 * per-node radius as margin.
 */
object UnitGraphLayoutEngine {
    private const val LINK_DISTANCE = 80.0f
    private const val LINK_STRENGTH = 0.30f
    private const val CHARGE_STRENGTH = -60.0f
    private const val VELOCITY_DECAY = 0.40f
    private const val ALPHA_DECAY = 0.0228f
    private const val ALPHA_MIN = 0.001f
    private const val COLLIDE_PADDING = 4.0f

    private const val MIN_RADIUS = 4.0f
    private const val AVERAGE_RADIUS_FRACTION = 0.045f
    private const val MAX_RADIUS_FRACTION = 0.2f / 1.4f

    private class Points(val x: FloatArray, val y: FloatArray)

    fun layout(
        graph: UnitGraphDTO,
        width: Float,
        height: Float,
        minCooccurrence: Int = 0,
        maxNodes: Int = 80,
        iterations: Int = 300,
    ): UnitGraphLayout {
        /**
         * A non-positive viewport, an empty node list and a graph where no node has a link all
         * return the empty default layout.
         */
        if (width <= 0f || height <= 0f) return UnitGraphLayout()

        val nodes = graph.nodes
            .sortedByDescending { it.pagerank }
            .take(maxNodes)
        /**
         * Built before the empty check; on an empty list it is just an empty map.
         */
        val nameToIndex = nodes.mapIndexed { i, n -> n.name to i }.toMap()
        if (nodes.isEmpty()) return UnitGraphLayout()

        /**
         * Edges whose endpoints fell outside the top maxNodes are skipped, as are self-loops, so
         * each link joins two distinct kept nodes.
         */
        val links = graph.edges.filter { it.cooccurrence >= minCooccurrence }
            .mapNotNull { edge ->
                val a = nameToIndex[edge.unitA] ?: return@mapNotNull null
                val b = nameToIndex[edge.unitB] ?: return@mapNotNull null
                if (a == b) return@mapNotNull null
                GraphEdgeLayout(
                    from = a,
                    to = b,
                    weight = edge.normalizedWeight(),
                    cooccurrence = edge.cooccurrence,
                )
            }

        // Nodes without any remaining edge are dropped so they don't show
        // up as stray points.
        val connected = BooleanArray(nodes.size)
        for (edge in links) {
            connected[edge.from] = true
            connected[edge.to] = true
        }

        /**
         * Unconnected nodes still take part in the simulation and repel the others, even though
         * they are dropped afterwards.
         */
        val raw = simulate(nodes.size, links, iterations)
        /**
         * Radii use the pre-filter node count, so dropping nodes does not change the size of the
         * remaining ones.
         */
        val radii = nodes.map { radiusFor(it.pagerank, nodes.size, width, height) }

        val keep = nodes.indices.filter { connected[it] }
        if (keep.isEmpty()) return UnitGraphLayout()

        /**
         * Maps each old node index to its position in keep, which is also its index in the fitted
         * arrays.
         */
        val oldToNew = keep.withIndex().associate { (newIndex, oldIndex) -> oldIndex to newIndex }
        val fitted = fit(
            xs = keep.map { raw.x[it] },
            ys = keep.map { raw.y[it] },
            radii = keep.map { radii[it] },
            width = width,
            height = height,
        )

        val layoutNodes = keep.mapIndexed { newIndex, oldIndex ->
            val node = nodes[oldIndex]
            GraphNodeLayout(
                name = node.name,
                x = fitted.x[newIndex],
                y = fitted.y[newIndex],
                radius = radii[oldIndex],
                community = node.community,
                armiesCount = node.armiesCount,
                thumbnailURL = node.thumbnailURL,
            )
        }
        /**
         * Every link has both ends marked connected, so both lookups succeed and each link is kept
         * with renumbered endpoints.
         */
        val layoutEdges = links.mapNotNull { edge ->
            val from = oldToNew[edge.from] ?: return@mapNotNull null
            val to = oldToNew[edge.to] ?: return@mapNotNull null
            edge.copy(from = from, to = to)
        }
        /**
         * Ordered by first appearance among the kept nodes.
         */
        val communities = layoutNodes.mapNotNull { it.community }.distinct()

        return UnitGraphLayout(layoutNodes, layoutEdges, communities)
    }

    // Node radius grows with sqrt(pagerank * nodeCount), capped at a fraction
    // of the viewport's short edge.
    private fun radiusFor(
        pagerank: Float,
        nodeCount: Int,
        width: Float,
        height: Float,
    ): Float {
        // Example: short edge 400 gives averageRadius 18; pagerank 0.02 with 50 nodes gives
        // relativeWeight 1, so the radius is 4 + 18 = 22, under the cap of about 57.1.
        if (nodeCount <= 0) return MIN_RADIUS
        val shortEdge = min(width, height)
        val averageRadius = shortEdge * AVERAGE_RADIUS_FRACTION
        val relativeWeight = max(pagerank * nodeCount, 0f)
        return min(
            MIN_RADIUS + sqrt(relativeWeight) * averageRadius,
            shortEdge * MAX_RADIUS_FRACTION,
        )
    }

    private fun simulate(
        count: Int,
        links: List<GraphEdgeLayout>,
        iterations: Int,
    ): Points {
        val px = FloatArray(count)
        val py = FloatArray(count)
        val vx = FloatArray(count)
        val vy = FloatArray(count)

        // Each node is seeded on a spiral at radius 10·sqrt(0.5 + i), turning by this angle per
        // index. Node 0 starts at (7.07, 0).
        val goldenAngle = Math.PI.toFloat() * (3f - sqrt(5f))
        for (i in 0 until count) {
            val radius = 10f * sqrt(0.5f + i)
            px[i] = radius * cos(goldenAngle * i)
            py[i] = radius * sin(goldenAngle * i)
        }

        var alpha = 1f
        var remaining = iterations
        // alpha moves 2.28% of the way toward ALPHA_MIN each tick and stays above it, so with the
        // default 300 iterations the tick count ends the loop; alpha is then about 0.002.
        while (remaining > 0 && alpha > ALPHA_MIN) {
            alpha += (ALPHA_MIN - alpha) * ALPHA_DECAY
            // Many-body repulsion (O(N^2) all pairs).
            for (i in 0 until count) {
                for (j in i + 1 until count) {
                    var dx = px[j] - px[i]
                    var dy = py[j] - py[i]
                    var distanceSquared = dx * dx + dy * dy
                    if (distanceSquared < 0.01f) {
                        // Deterministic jitter for (nearly) overlapping nodes.
                        dx = 0.01f * (j - i)
                        dy = 0.01f
                        distanceSquared = dx * dx + dy * dy
                    }
                    // Force is negative, so i is pushed away from j and j away from i. The
                    // magnitude of the push is proportional to alpha divided by the distance.
                    val force = CHARGE_STRENGTH * alpha / distanceSquared
                    val fx = dx * force
                    val fy = dy * force
                    vx[i] += fx
                    vy[i] += fy
                    vx[j] -= fx
                    vy[j] -= fy
                }
            }
            // Link springs.
            for (edge in links) {
                val a = edge.from
                val b = edge.to
                var dx = px[b] - px[a]
                var dy = py[b] - py[a]
                val distance = sqrt(dx * dx + dy * dy).coerceAtLeast(0.01f)
                // Positive when the link is longer than LINK_DISTANCE, which pulls the ends
                // together, and negative when it is shorter, which pushes them apart. At distance
                // 100 with alpha 1 the force is 0.06, so dx = 100 adds 6 to vx[a].
                val force = (distance - LINK_DISTANCE) / distance * alpha * LINK_STRENGTH
                dx *= force
                dy *= force
                vx[a] += dx
                vy[a] += dy
                vx[b] -= dx
                vy[b] -= dy
            }
            // Integrate + recentre each tick.
            var cx = 0f
            var cy = 0f
            for (i in 0 until count) {
                cx += px[i]
                cy += py[i]
            }
            cx /= count
            cy /= count
            for (i in 0 until count) {
                // Velocities are damped before they are applied and carry over between ticks.
                vx[i] *= VELOCITY_DECAY
                vy[i] *= VELOCITY_DECAY
                px[i] += vx[i] - cx
                py[i] += vy[i] - cy
            }
            remaining--
        }
        return Points(px, py)
    }

    // Aspect-preserving fit into the viewport, minus node-radius margins so
    // edge circles never clip the canvas.
    private fun fit(
        xs: List<Float>,
        ys: List<Float>,
        radii: List<Float>,
        width: Float,
        height: Float,
    ): Points {
        // Uses the largest radius as a uniform margin on all sides.
        val maxRadius = radii.maxOrNull() ?: 0f
        val margin = maxRadius + COLLIDE_PADDING

        val minX = xs.min()
        val maxX = xs.max()
        val minY = ys.min()
        val maxY = ys.max()

        val spanX = (maxX - minX).coerceAtLeast(0.01f)
        val spanY = (maxY - minY).coerceAtLeast(0.01f)
        val usableWidth = (width - 2f * margin).coerceAtLeast(1f)
        val usableHeight = (height - 2f * margin).coerceAtLeast(1f)
        // The smaller axis scale keeps the aspect ratio. Spans of 200 by 100 in a 400 by 300
        // viewport with margin 30 give usable sizes of 340 by 240 and a scale of min(1.7, 2.4) =
        // 1.7.
        val scale = min(usableWidth / spanX, usableHeight / spanY)

        // Centres the scaled drawing: in the example above, offsetX = (400 − 340) / 2 = 30 and
        // offsetY = (300 − 170) / 2 = 65.
        val offsetX = (width - spanX * scale) / 2f
        val offsetY = (height - spanY * scale) / 2f

        val outX = FloatArray(xs.size) { i -> (xs[i] - minX) * scale + offsetX }
        val outY = FloatArray(ys.size) { i -> (ys[i] - minY) * scale + offsetY }
        return Points(outX, outY)
    }
}
