package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import kotlin.coroutines.cancellation.CancellationException

object CatalogueLoader {
    interface CatalogueLoaderInterface {
        suspend fun loadCatalogue(repositoryId: String, catalogueName: String): CatalogueVO?
        fun loadCatalogueSync(repositoryId: String, catalogueName: String): CatalogueVO?
    }

    /**
     * Tries each name variation in order and returns the first non-null catalogue. A throwing load
     * counts as a miss unless it was cancelled, so null means every variation failed or none were produced.
     */
    suspend fun loadCatalogueWithVariations(
        loader: CatalogueLoaderInterface,
        repositoryId: String,
        catalogueName: String
    ): CatalogueVO? {
        val namesToTry = CatalogueNameVariations.getCatalogueNameVariations(catalogueName)
        
        for (nameToTry in namesToTry) {
            try {
                val catalogue = loader.loadCatalogue(repositoryId, nameToTry)
                if (catalogue != null) return catalogue
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Continue trying other variations
            }
        }
        
        return null
    }

    /**
     * Blocking counterpart of loadCatalogueWithVariations, with the same order and the same
     * failure rules.
     */
    fun loadCatalogueWithVariationsSync(
        loader: CatalogueLoaderInterface,
        repositoryId: String,
        catalogueName: String
    ): CatalogueVO? {
        val namesToTry = CatalogueNameVariations.getCatalogueNameVariations(catalogueName)
        
        for (nameToTry in namesToTry) {
            try {
                val catalogue = loader.loadCatalogueSync(repositoryId, nameToTry)
                if (catalogue != null) return catalogue
            } catch (e: Exception) {
                // Continue trying other variations
            }
        }
        
        return null
    }

    suspend fun loadCatalogueSmartly(
        loader: CatalogueLoaderInterface,
        repositoryId: String,
        catalogueName: String
    ): CatalogueVO? {
        // Try the original name first
        try {
            // An exception other than cancellation is swallowed so the variations are still tried afterwards.
            val catalogue = loader.loadCatalogue(repositoryId, catalogueName)
            if (catalogue != null) return catalogue
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Continue with variations
        }
        
        // If original fails, try variations
        return loadCatalogueWithVariations(loader, repositoryId, catalogueName)
    }
}
