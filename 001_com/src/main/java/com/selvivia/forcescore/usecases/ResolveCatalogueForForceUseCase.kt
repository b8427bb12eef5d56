package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.CatalogueNameVariations

/**
 * Use case for resolving which catalogue should be used for a force.
 *
 * This use case encapsulates the catalogue resolution strategy:
 * 1. Try exact match by catalogueId
 * 2. Try exact match by catalogueName
 * 3. Try match by catalogueId among all catalogues
 * 4. Try variation matching
 * 5. Try fuzzy matching by name among all catalogues
 */
class ResolveCatalogueForForceUseCase {

    /**
     * Resolve the appropriate catalogue for a force.
     *
     * @param force The force for which we need to find a catalogue
     * @param getByKey Function to get a catalogue by key
     * @param allCatalogues Function to get all catalogues
     * @return The resolved catalogue or null if no match found
     */
    fun execute(
        force: ForceVO,
        getByKey: (String) -> CatalogueVO?,
        allCatalogues: () -> Collection<CatalogueVO>
    ): CatalogueVO? {
        // Try exact match by catalogueId
        if (force.catalogueId.isNotEmpty()) {
            // A keyed lookup by id comes first; an empty id or name skips every step that uses it.
            getByKey(force.catalogueId)?.let { return it }
        }

        // Try exact match by catalogueName
        if (force.catalogueName.isNotEmpty()) {
            // The catalogue name is tried as a lookup key too.
            getByKey(force.catalogueName)?.let { return it }
        }

        // Try match by catalogueId among all catalogues
        if (force.catalogueId.isNotEmpty()) {
            // Scans every catalogue's id, covering catalogues whose lookup key is not their id.
            allCatalogues().firstOrNull { it.id == force.catalogueId }?.let { return it }
        }

        // Try variation matching
        if (force.catalogueName.isNotEmpty()) {
            val variations = CatalogueNameVariations.getCatalogueNameVariations(force.catalogueName)
            for (variation in variations) {
                // The first variation that resolves wins, in the order the variations are
                // returned.
                getByKey(variation)?.let { return it }
            }
        }

        // Try fuzzy matching by name among all catalogues
        if (force.catalogueName.isNotEmpty()) {
            // The loosest match runs last. The first catalogue in collection order wins, and the
            // result is null if none match.
            return allCatalogues().firstOrNull {
                CatalogueNameVariations.areNamesLikelyEqual(it.name, force.catalogueName)
            }
        }

        // Couldn't find any match
        return null
    }
}
