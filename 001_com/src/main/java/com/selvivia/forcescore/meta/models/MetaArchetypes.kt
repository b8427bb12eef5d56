package com.selvivia.forcescore.meta.models

/**
 * Builds archetypes from the largest communities of a unit graph (those with at
 * least two units). Each archetype's units are ordered by pagerank; it is named
 * after the first community label found among them, or else after its two
 * top-ranked units.
 */
object MetaArchetypes {

    fun from(
        graph: UnitGraphDTO,
        limit: Int = 4,
        unitsPerArchetype: Int = 8,
    ): List<MetaArchetype> {
        if (graph.communities.isEmpty()) return emptyList()

        // Duplicate node names keep the last node's pagerank and community.
        val pageRankByName = graph.nodes.associate { it.name to it.pagerank }
        val representativeTypeByName = graph.nodes.associate { it.name to it.community }

        // The sort is stable, so communities of equal size keep their input order.
        return graph.communities.asSequence()
            .filter { it.size >= 2 }
            .sortedByDescending { it.size }
            .take(limit)
            .map { unitNames ->
                val ranked = unitNames.sortedByDescending { pageRankByName[it] ?: 0f }
                // Units missing from the nodes rank as 0f; if no unit has a community, the top two
                // names are joined.
                val representativeType = ranked
                    .firstNotNullOfOrNull { representativeTypeByName[it] }
                    ?: ranked.take(2).joinToString(" & ")
                val units = ranked.take(unitsPerArchetype)
                MetaArchetype(name = representativeType, units = units)
            }
            .toList()

    }
}
