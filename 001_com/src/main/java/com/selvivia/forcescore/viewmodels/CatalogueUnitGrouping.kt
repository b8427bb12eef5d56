/*
 * Wraps catalogue units in a lazy Kotlin Grouping keyed by each unit's catalogueName, for counting
 * or folding per catalogue.
 */
package com.selvivia.forcescore.viewmodels

import kotlin.collections.Grouping

class CatalogueUnitGrouping(
    private val source: Iterable<ResearchViewModel.CatalogueUnit>
) : Grouping<ResearchViewModel.CatalogueUnit, String> {
    override fun sourceIterator(): Iterator<ResearchViewModel.CatalogueUnit> = source.iterator()
    override fun keyOf(element: ResearchViewModel.CatalogueUnit): String = element.catalogueName
}
