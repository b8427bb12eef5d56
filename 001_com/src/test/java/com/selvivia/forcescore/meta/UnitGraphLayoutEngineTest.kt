/*
 * Lays out a small unit graph with UnitGraphLayoutEngine at a minCooccurrence of 5. It checks
 * which nodes and edges survive the filter, how edge weights are scaled, which communities are
 * listed, and that every node circle fits inside the 400 by 300 area. It also checks that two runs
 * on the same input give equal layouts.
 */
package com.selvivia.forcescore.meta

import com.selvivia.forcescore.meta.graph.UnitGraphLayoutEngine
import com.selvivia.forcescore.meta.models.UnitEdgeDTO
import com.selvivia.forcescore.meta.models.UnitGraphDTO
import com.selvivia.forcescore.meta.models.UnitNodeDTO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class UnitGraphLayoutEngineTest {

    @Test
    fun keepsConnectedUnitsInsideTheViewport() {
        val graph = UnitGraphDTO(
            nodes = listOf(
                UnitNodeDTO("Lonely", pagerank = 0.9f, community = "c"),
                UnitNodeDTO("Boyz", pagerank = 0.5f, community = "a"),
                UnitNodeDTO("Warboss", pagerank = 0.3f, community = "a"),
                UnitNodeDTO("Trukk", pagerank = 0.2f, community = "b"),
            ),
            edges = listOf(
                UnitEdgeDTO("Boyz", "Warboss", cooccurrence = 50),
                UnitEdgeDTO("Boyz", "Trukk", cooccurrence = 400),
                UnitEdgeDTO("Warboss", "Trukk", cooccurrence = 2),
                UnitEdgeDTO("Boyz", "Boyz", cooccurrence = 90),
            ),
        )
        val layout = UnitGraphLayoutEngine.layout(graph, width = 400f, height = 300f, minCooccurrence = 5)

        // The unit with no edge left is dropped, and edges point into the kept list.
        assertEquals(listOf("Boyz", "Warboss", "Trukk"), layout.nodes.map { it.name })
        // Edge ends are indexes into layout.nodes, so they are mapped back to names here.
        val named = layout.edges.map { layout.nodes[it.from].name to layout.nodes[it.to].name to it.weight }
        // Warboss to Trukk at 2 falls under the minimum of 5, and the Boyz self-loop is dropped.
        // The strongest kept edge, at 400, gets weight 1, and the one at 50 gets 0.25.
        assertEquals(listOf(("Boyz" to "Warboss") to 0.25f, ("Boyz" to "Trukk") to 1f), named)
        // Community "c" belonged only to Lonely, so it leaves the list along with that unit
        // despite its top pagerank.
        assertEquals(listOf("a", "b"), layout.communities)
        layout.nodes.forEach {
            assertTrue(it.x - it.radius >= 0f && it.x + it.radius <= 400f, "x of ${it.name}")
            assertTrue(it.y - it.radius >= 0f && it.y + it.radius <= 300f, "y of ${it.name}")
        }
        // The same input always lays out the same way.
        assertEquals(layout, UnitGraphLayoutEngine.layout(graph, width = 400f, height = 300f, minCooccurrence = 5))
    }
}
