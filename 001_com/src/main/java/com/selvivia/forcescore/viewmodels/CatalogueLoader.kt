/*
 * Suspending lookup of a catalogue by name; null results are allowed.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.catalogues.CatalogueVO

// Interface for catalogue loading
interface CatalogueLoader {
    suspend fun loadCatalogue(catalogueName: String): CatalogueVO?
}
