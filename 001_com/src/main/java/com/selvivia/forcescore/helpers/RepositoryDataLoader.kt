package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.RepositoryData
import com.selvivia.forcescore.viewmodels.RepositoryVersionData

/**
 * Functions for loading repository data without Dispatchers dependency.
 */
internal object RepositoryDataLoader {
    
    /**
     * Transforms repository data to include a display name derived from its game system.
     * 
     * @param id The repository ID
     * @param name The repository name
     * @param url The repository URL
     * @param versions List of version data (version name, game system filename)
     * @return RepositoryData with the display name populated
     */
    fun transformRepositoryData(
        id: String,
        name: String,
        url: String,
        versions: List<Pair<String, String>>
    ): RepositoryData {
        val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(name)
        // Repos with no matching game system get a title built from the name, e.g.
        // "core-rules_set" becomes "Core Rules Set". Only first letters are uppercased, and
        // consecutive separators leave empty segments, so "a--b" becomes "A  B".
        val displayNameWithoutEdition = gameSystem?.displayNameWithoutEdition() 
            ?: name.replace("-", " ").replace("_", " ")
                .split(" ")
                .joinToString(" ") { it.capitalize() }
        
        val repositoryVersions = versions.map { (versionName, gameSystemFilename) ->
            RepositoryVersionData(versionName, gameSystemFilename)
        }
        
        return RepositoryData(id, name, displayNameWithoutEdition, url, repositoryVersions)
    }
    
    /**
     * Checks if the repository maps to a known game system.
     */
    fun isGameSystemSupportedForComposing(repositoryName: String): Boolean {
        // This is the same lookup transformRepositoryData uses, so a repo is supported exactly
        // when its display name comes from a game system.
        return GameSystemUtils.gameSystemFromAssociatedRepo(repositoryName) != null
    }
    
    /**
     * Creates a minimal set of catalogues for display purposes.
     * These only have names and IDs.
     */
    fun createMinimalCatalogues(catalogueNames: List<String>): List<CatalogueVO> {
        return catalogueNames.map { name ->
            CatalogueVO().apply {
                this.name = name
                // The name is reused as the ID, so duplicate names give duplicate IDs.
                this.id = name
            }
        }
    }
    
    /**
     * Loads the game system and, if a catalogue name is given, the matching catalogue.
     * 
     * @param repositoryId The repository ID
     * @param catalogueName The catalogue name to load, or null for game system only
     * @param gameSystemLoader Function that loads the game system given the repository ID
     * @param catalogueLoader Function that loads a catalogue given the repository ID and catalogue name
     * @param catalogueCache Catalogues already loaded, keyed by requested catalogue name
     * @return Pair of (GameSystemVO?, CatalogueVO?); both null if the game system failed to load
     */
    fun loadGameSystemAndCatalogue(
        repositoryId: String,
        catalogueName: String?,
        gameSystemLoader: (String) -> GameSystemVO?,
        catalogueLoader: (String, String) -> CatalogueVO?,
        catalogueCache: MutableMap<String, CatalogueVO>
    ): Pair<GameSystemVO?, CatalogueVO?> {
        // Load the game system first; without it nothing else is loaded
        val gameSystem = gameSystemLoader(repositoryId) ?: return Pair(null, null)
        
        // Reuse a cached catalogue, otherwise try each name variation in turn
        val catalogue = catalogueName?.let { name ->
            catalogueCache[name] ?: run {
                // Variations are tried in list order, and the first one that loads is used.
                val catalogueNameVariations = CatalogueNameVariations.getCatalogueNameVariations(name)
                
                var catalogueVO: CatalogueVO? = null
                for (nameToTry in catalogueNameVariations) {
                    catalogueVO = catalogueLoader(repositoryId, nameToTry)
                    if (catalogueVO != null) {
                        break // Found the catalogue, no need to try other variations
                    }
                }
                // The catalogue is cached under the requested name, not the variation that
                // matched, so repeat requests skip the search. A failed lookup is not cached and
                // is retried on the next call.
                catalogueVO?.also { catalogueCache[name] = it }
            }
        }
        
        // The game system is always non-null here. The catalogue is null when no name was given or
        // no variation loaded.
        return gameSystem to catalogue
    }
    
}
