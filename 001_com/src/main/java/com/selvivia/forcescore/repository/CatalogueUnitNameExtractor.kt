/*
 * Turns a parsed catalogue into download requests, one per visible unit or model entry, each
 * tagged with the catalogue's display name. Entries reached through links come first, and
 * top-level entries are appended after them. Both paths use the same type and visibility filter.
 */
package com.selvivia.forcescore.repository

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.helpers.CatalogueNameHelper
import com.selvivia.bsparse.vo.catalogues.CatalogueVO

object CatalogueUnitNameExtractor {

    /**
     * Returns a CatalogueDownloadUnit for each visible unit or model entry of a catalogue,
     * paired with the catalogue's display name. Library catalogues yield no units.
     */
    fun getUnitRequests(catalogue: CatalogueVO): List<CatalogueDownloadUnit> {
        // The flag is compared as a string, so only the exact value "true" marks a library; any
        // other value carries on.
        if (catalogue.library == "true") return emptyList()

        val catalogueName = CatalogueNameHelper.displayName(catalogue.name)
        val units = mutableListOf<CatalogueDownloadUnit>()

        // 1. entryLinks that reference unit-type selectionEntries by targetId.
        catalogue.entryLinks?.forEach { link ->
            if (link.type == "selectionEntry" && link.hidden != "true") {
                // A link whose target is found in neither list is skipped; return@forEach only
                // moves on to the next link.
                val entry = findSelectionEntry(link.targetId, catalogue) ?: return@forEach
                if (isUnitEntry(entry)) units.add(CatalogueDownloadUnit(entry.name, catalogueName))
            }
        }

        // 2. Top-level selectionEntries.
        catalogue.selectionEntries?.forEach { entry ->
            if (isUnitEntry(entry)) {
                units.add(CatalogueDownloadUnit(entry.name, catalogueName))
            }
        }

        return units
    }

    /**
     * Shared entries are searched first, so on an id clash the shared one wins; the result is null
     * if neither list holds the id.
     */
    private fun findSelectionEntry(targetId: String, catalogue: CatalogueVO): SelectionEntryVO? =
        catalogue.sharedSelectionEntries?.firstOrNull { it.id == targetId }
            ?: catalogue.selectionEntries?.firstOrNull { it.id == targetId }

    private fun isUnitEntry(entry: SelectionEntryVO): Boolean {
        // The type check ignores case, so "Unit" and "MODEL" both pass, while hidden must equal
        // "true" exactly to exclude an entry.
        val type = entry.type.lowercase()
        return (type == "unit" || type == "model") && entry.hidden != "true"
    }
}
