package com.selvivia.forcescore.repository

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcescore.helpers.CatalogueNameVariations
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import com.selvivia.forcesmodels.repository.RepositoryVersion

abstract class RepositoryHelper {
    abstract val repositories: List<Repository>

    abstract fun refresh()
    abstract fun delete(repository: Repository)

    abstract fun getGameSystem(repository: Repository, version: RepositoryVersion): GameSystemVO
    /**
     * By default the filename is ignored, so every file resolves to the same game system.
     */
    open fun getGameSystem(repository: Repository, version: RepositoryVersion, filename: String): GameSystemVO {
        return getGameSystem(repository, version)
    }

    abstract fun getCatalogueNames(repository: Repository, version: RepositoryVersion): List<String>
    open fun readCatalogueHead(repository: Repository, version: RepositoryVersion, catalogueName: String): String? = null
    open fun readCatalogueTail(repository: Repository, version: RepositoryVersion, catalogueName: String): String? = null

    open fun getCatalogueNames(repository: Repository, version: RepositoryVersion, gameSystemId: String): List<String> {
        return RepositoryFileClassifier.catalogueNamesMatching(
            getCatalogueNames(repository, version),
            gameSystemId,
            { name -> try { readCatalogueHead(repository, version, name) ?: "" } catch (e: Exception) { "" } },
            { name -> try { readCatalogueTail(repository, version, name) ?: "" } catch (e: Exception) { "" } },
            { name -> try { getCatalogue(repository, version, name).gameSystemId } catch (e: Exception) { null } }
        )
    }
    abstract fun getCatalogue(repository: Repository, version: RepositoryVersion, catalogueName: String): CatalogueVO
    abstract fun getCatalogues(repository: Repository, version: RepositoryVersion): List<String>

    // Empty unless a subclass provides game systems.
    open fun getFlattenedGameSystems(): List<RepositoryGameSystem> = emptyList()

    /**
     * Resolves a catalogue name reference to the catalogue filename (without .cat/.catz)
     * found in [availableFilenames].
     *
     * Tries exact matches first, then, if [indexXmlContent] is given, a lookup of the
     * index's dataName and filePath fields, then name variations, and finally a keyword
     * match against the available .cat files.
     */
    fun resolveCatalogueFilename(
        catalogueName: String,
        availableFilenames: List<String>,
        indexXmlContent: String? = null
    ): String {
        val trimmed = catalogueName.trim()

        // Exact match without extension
        if (availableFilenames.any { it == trimmed }) return trimmed
        // Exact match with .cat
        if (availableFilenames.any { it == "$trimmed.cat" }) return trimmed
        // Strip extension from candidate and compare
        val withoutExt = trimmed.removeSuffix(".cat").removeSuffix(".catz")
        // The extension is stripped on both sides, so a request for "X.catz" matches a file
        // "X.cat" and returns "X".
        if (availableFilenames.any { it.removeSuffix(".cat").removeSuffix(".catz") == withoutExt }) return withoutExt

        // If index.xml content provided, try to resolve via dataName lookup
        if (indexXmlContent != null) {
            try {
                val index = BSParseK().decodeIndex(indexXmlContent)
                for (entry in index.dataIndexEntries ?: ArrayList()) {
                    // The first index entry whose dataName equals the name, or whose filePath
                    // contains it as a substring, wins. Decode errors fall through to the later
                    // strategies.
                    if (entry.dataName.trim() == trimmed || entry.filePath.contains(trimmed)) {
                        // ".catz" is removed before ".cat", because the other order would leave a
                        // stray "z". Both are removed anywhere in the path, and any directory part
                        // is kept.
                        return entry.filePath.replace(".catz", "").replace(".cat", "")
                    }
                }
            } catch (e: Exception) {}
        }

        // Try name variations from CatalogueNameVariations
        val variations = CatalogueNameVariations.getCatalogueNameVariations(trimmed)
        for (variation in variations) {
            if (availableFilenames.any { it.removeSuffix(".cat").removeSuffix(".catz") == variation }) {
                return variation
            }
        }

        // Fuzzy match: any .cat filename that contains all significant words from the name.
        // Stop words like "Library", "and", "the", "of" are ignored.
        val stopWords = setOf("library", "the", "and", "of")
        val keywords = trimmed.split(" ", "-", "_")
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.lowercase() !in stopWords }
        val fuzzy = availableFilenames.filter { filename ->
            val base = filename.removeSuffix(".cat").removeSuffix(".catz")
            // Only .cat files qualify, not .catz. If every word of the name is a stop word, the
            // keyword list is empty and every .cat file matches.
            filename.endsWith(".cat") && keywords.all { keyword -> !base.contains(keyword, ignoreCase = true) == false }
        }
        if (fuzzy.isNotEmpty()) {
            // Prefer the shortest match (most specific)
            return fuzzy.minByOrNull { it.length }!!.removeSuffix(".cat").removeSuffix(".catz")
        }

        // Fallback: return the trimmed name
        return trimmed
    }

    /** Compares version names part by part, with runs of digits compared by numeric value. */
    fun compareVersionNames(a: String, b: String): Int {
        val pa = Regex("\\d+|\\D+").findAll(a).map { it.value }.toList()
        val pb = Regex("\\d+|\\D+").findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(pa.size, pb.size)) {
            val x = pa[i]
            val y = pb[i]
            val c = if (x[0] in '0'..'9' && y[0] in '0'..'9') {
                val nx = x.trimStart('0')
                val ny = y.trimStart('0')
                if (nx.length != ny.length) nx.length - ny.length else nx.compareTo(ny)
            } else x.compareTo(y)
            if (c != 0) return c
        }
        return pa.size - pb.size
    }

    // Collects the ids of all game systems in the latest version of each repository;
    // game systems that fail to load are skipped.
    open fun getAllGameSystemIds(): List<String> {
        val ids = mutableListOf<String>()
        for (repo in repositories) {
            // The version with the greatest name, digit runs compared as numbers, is used.
            // Repositories with no versions are skipped.
            val version = repo.versions.maxWithOrNull { a, b -> compareVersionNames(a.name, b.name) } ?: continue
            for (filename in version.allGameSystemFilenames) {
                try {
                    val gs = getGameSystem(repo, version, filename)
                    ids.add(gs.id)
                } catch (e: Exception) {}
            }
        }
        return ids
    }

    /**
     * gameSystemFilename is null for an id or name match.
     */
    data class ResolvedRepository(
        val repository: Repository,
        val version: RepositoryVersion,
        /** Set when the game system was found by reading a specific game system file. */
        val gameSystemFilename: String?
    )

    // Finds the repository for a game system: first by repository id, then by reading
    // each game system file, then by repository name.
    fun findRepositoryForGameSystem(gameSystemId: String, gameSystemName: String? = null): ResolvedRepository? {
        /**
         * This uses the first listed version, unlike getAllGameSystemIds. A matching repository
         * with no versions falls through to the file scan.
         */
        val directMatch = repositories.firstOrNull { it.id == gameSystemId }
        if (directMatch != null) {
            val version = directMatch.versions.firstOrNull()
            if (version != null) return ResolvedRepository(directMatch, version, null)
        }
        for (repo in repositories) {
            val version = repo.versions.firstOrNull() ?: continue
            for (gstFilename in version.allGameSystemFilenames) {
                try {
                    val gst = getGameSystem(repo, version, gstFilename)
                    if (gst.id == gameSystemId) return ResolvedRepository(repo, version, gstFilename)
                } catch (e: Exception) {}
            }
        }
        if (gameSystemName != null) {
            val nameMatch = repositories.firstOrNull { it.name == gameSystemName }
            if (nameMatch != null) {
                // A name match with no versions returns null without trying other repositories.
                val version = nameMatch.versions.firstOrNull() ?: return null
                return ResolvedRepository(nameMatch, version, null)
            }
        }
        return null
    }
}
