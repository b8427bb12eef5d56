package com.selvivia.forcescore.repository

import com.selvivia.bsparse.BSParseK
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryGameSystem
import com.selvivia.forcesmodels.repository.RepositoryVersion
import java.io.File

/**
 * JVM filesystem implementation for desktop.
 *
 * Repositories live under [repositoriesDir] (`~/.forces/repositories`), one directory per
 * repository, with one sub-directory per version. Each version directory contains the
 * game-system XML and any catalogue files.
 *
 * All public methods are **blocking** — callers must invoke them from a background thread.
 */
internal class JvmRepositoryHelper : RepositoryHelper() {

    private var _repositories: MutableList<Repository> = mutableListOf()
    private val parser = BSParseK()

    override val repositories: List<Repository> get() = _repositories

    /**
     * `mkdirs()` runs on every access so the directory exists before it is listed. Its result is
     * ignored.
     */
    private val repositoriesDir: File
        get() = File(System.getProperty("user.home"), ".forces/repositories").also { it.mkdirs() }

    /** Scans the filesystem for downloaded repositories and rebuilds the in-memory list. */
    override fun refresh() {
        // A new list is assigned instead of clearing the old one, so a list handed out earlier by
        // `repositories` keeps its previous contents.
        _repositories = mutableListOf()
        // `listFiles()` returns null on an I/O error. In that case the list stays empty rather
        // than keeping stale entries.
        val dirs = repositoriesDir.listFiles() ?: return

        for (repoDir in dirs) {
            if (!repoDir.isDirectory) continue

            val repo = Repository(
                id = repoDir.name,
                name = repoDir.name,
                url = repoDir.absolutePath
            )
            val versions = mutableListOf<RepositoryVersion>()

            // An unreadable repository directory is skipped and never added.
            val versionDirs = repoDir.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: continue
            // Set once the repo's id and name come from a game system. Versions are visited in
            // name order, so the same version names the repository on every scan.
            var primaryParsed = false

            for (versionDir in versionDirs) {
                val gameSystemFilenames = mutableListOf<String>()
                val files = versionDir.listFiles() ?: continue
                val filenames = files.filter { it.isFile }.map { it.name }

                // Game-system files are detected from their first bytes (see RepositoryFileClassifier).
                val gameSystemFiles = RepositoryFileClassifier.gameSystemFilenames(filenames) { f ->
                    readHead(File(versionDir, f))
                }

                for (gsFilename in gameSystemFiles) {
                    val gsFile = File(versionDir, gsFilename)
                    gameSystemFilenames.add(gsFilename)
                    // Only the first game system found names the repository
                    if (!primaryParsed) {
                        primaryParsed = true
                        // If parsing fails, `id` keeps the directory name and only `name` changes
                        // to the file's base name.
                        try {
                            val gs = parseGameSystem(gsFile)
                            repo.id = gs.id
                            repo.name = gs.name
                        } catch (_: Exception) {
                            // Fall back to the file name
                            repo.name = gsFile.nameWithoutExtension
                        }
                    }
                }
                if (gameSystemFilenames.isNotEmpty()) {
                    if (gameSystemFilenames.size > 1) {
                        repo.hasMultipleGameSystems = true
                    }
                    // The first detected game system becomes the primary filename, and
                    // `allGameSystemFilenames` starts with the same name.
                    versions.add(RepositoryVersion(
                        name = versionDir.name,
                        gameSystemFilename = gameSystemFilenames.first(),
                        gameSystemFilenames = gameSystemFilenames
                    ))
                }
            }

            // A repository with no version holding a game system is left out entirely, and its
            // meta file is never read.
            if (versions.isNotEmpty()) {
                val metaProps = readMeta(repoDir)
                // The repository's own GitHub URL wins over the meta file's; the rest comes
                // from the meta file.
                _repositories.add(repo.copy(
                    versions = versions,
                    commitSha = metaProps["commitSha"],
                    githubUrl = repo.githubUrl ?: metaProps["githubUrl"],
                    lastUpdated = metaProps["lastUpdated"]?.toLongOrNull(),
                    publishedAt = metaProps["publishedAt"]?.toLongOrNull()
                ))
            }
        }
    }

    /** Reads the `.forces-meta` file inside [repoDir], or an empty map if it doesn't exist. */
    private fun readMeta(repoDir: File): Map<String, String> {
        val metaFile = File(repoDir, ".forces-meta")
        // With no meta file, `commitSha`, `lastUpdated` and `publishedAt` stay null.
        if (!metaFile.exists()) return emptyMap()
        return RepositoryMetaFormatter.parse(metaFile.readText())
    }

    /** Recursively deletes the repository directory and refreshes the in-memory list. */
    override fun delete(repository: Repository) {
        // `url` holds the absolute directory path set in `refresh()`.
        File(repository.url).deleteRecursively()
        refresh()
    }

    override fun getGameSystem(repository: Repository, version: RepositoryVersion): GameSystemVO {
        // Use the first target filename if the allGameSystemFilenames list is populated
        val filename = version.allGameSystemFilenames.firstOrNull()
            ?: version.gameSystemFilename
        return getGameSystem(repository, version, filename)
    }

    override fun getGameSystem(repository: Repository, version: RepositoryVersion, filename: String): GameSystemVO {
        val xmlFile = File(repository.url, version.name + "/" + filename)
        return parseGameSystem(xmlFile)
    }

    override fun getCatalogueNames(repository: Repository, version: RepositoryVersion): List<String> {
        val versionDir = File(repository.url, version.name)
        val files = versionDir.listFiles() ?: return emptyList()
        return RepositoryFileClassifier.catalogueFilenames(files.filter { it.isFile }.map { it.name }) { f ->
            readHead(File(versionDir, f))
        }
    }

    override fun getCatalogues(repository: Repository, version: RepositoryVersion): List<String> {
        return getCatalogueNames(repository, version)
    }

    override fun getCatalogue(repository: Repository, version: RepositoryVersion, catalogueName: String): CatalogueVO {
        val versionDir = File(repository.url, version.name)
        // The message runs name resolution a second time, only to show what the name resolved to.
        val catFile = resolveCatalogueFile(repository, version, catalogueName)
            ?: throw IllegalStateException(
                "Catalogue not found: '$catalogueName' (resolved: '${resolveCatalogueName(repository, version, catalogueName)}') " +
                "in ${versionDir.absolutePath}"
            )
        return parseCatalogue(catFile)
    }

    /**
     * Resolve the actual catalogue file for [catalogueName]:
     * 1. Exact match.
     * 2. The name resolved via [resolveCatalogueName] with `.cat` appended.
     * 3. The resolved name as-is.
     */
    private fun resolveCatalogueFile(repository: Repository, version: RepositoryVersion, catalogueName: String): File? {
        val versionDir = File(repository.url, version.name)

        // 1. Try exact match first (fast path)
        var catFile = File(versionDir, catalogueName)
        // The exact name is tried first, so the costlier resolution (directory listing, head reads
        // of every file, `index.xml`) only runs on a miss.
        if (catFile.exists()) return catFile

        // 2. Resolve the filename
        val resolved = resolveCatalogueName(repository, version, catalogueName) ?: return null

        // 3. Try with .cat extension
        catFile = File(versionDir, "$resolved.cat")
        if (catFile.exists()) return catFile

        // 4. Try the resolved name as-is
        catFile = File(versionDir, resolved)
        if (catFile.exists()) return catFile

        return null
    }

    /**
     * Resolve a (possibly malformed) catalogue name to the actual filename, using the
     * version's catalogue filenames and its `index.xml` when present.
     */
    private fun resolveCatalogueName(repository: Repository, version: RepositoryVersion, catalogueName: String): String? {
        val versionDir = File(repository.url, version.name)
        val availableFilenames = getCatalogueNames(repository, version)

        val indexFile = File(versionDir, "index.xml")
        val indexXml = if (indexFile.exists()) indexFile.readText(Charsets.UTF_8) else null

        return resolveCatalogueFilename(catalogueName, availableFilenames, indexXml)
    }

    override fun readCatalogueHead(repository: Repository, version: RepositoryVersion, catalogueName: String): String? {
        val catFile = resolveCatalogueFile(repository, version, catalogueName) ?: return null
        // An empty result means unreadable or empty, and maps to null like a missing catalogue.
        return readHead(catFile, bytes = 8192).takeIf { it.isNotEmpty() }
    }

    override fun readCatalogueTail(repository: Repository, version: RepositoryVersion, catalogueName: String): String? {
        val catFile = resolveCatalogueFile(repository, version, catalogueName) ?: return null
        return readTail(catFile, bytes = 32768).takeIf { it.isNotEmpty() }
    }

    /**
     * A readable optimized sibling, plus whether one exists but is STALE (a pre-v14 shape
     * that can't be decoded without XML). A stale sibling isn't usable as-is, so callers
     * parse the XML instead and then rewrite the sibling current (heal-on-read, below).
     */
    private class JsonSibling(val current: String?, val stale: Boolean)

    private fun jsonSiblingOf(xmlFile: File): JsonSibling {
        /**
         * A `.json` file passed in directly is decoded as-is, with no format version check.
         */
        if (xmlFile.extension.equals("json", ignoreCase = true)) return JsonSibling(xmlFile.readText(), false)
        val sibling = File(xmlFile.parentFile, "${xmlFile.nameWithoutExtension}.json")
        if (!sibling.isFile) return JsonSibling(null, false)
        val text = sibling.readText()
        /**
         * Only a sibling in the current format is decoded. Anything older falls back to the XML.
         */
        return if (com.selvivia.forcescore.usecases.OptimizedRepositoryFormat.isCurrent(text)) {
            JsonSibling(text, stale = false)
        } else {
            // Pre-v14: skip (we parse the XML), but remember to rewrite it current below.
            com.selvivia.forcescore.helpers.ForcesLog.d(
                "RepositoryHelper: stale optimized sibling ${sibling.name} (v${
                    com.selvivia.forcescore.usecases.OptimizedRepositoryFormat.versionOf(text)
                } < v14) — parsing XML and rewriting it"
            )
            JsonSibling(null, stale = true)
        }
    }

    /** Heal a stale sibling: overwrite it with a current one so the next read goes the fast path. */
    private fun healSibling(xmlFile: File, json: () -> String) {
        try {
            // A failed rewrite is only logged. The already parsed value is still returned and the
            // stale sibling stays.
            com.selvivia.forcescore.repository.RepositoryOptimizer().writeSibling(xmlFile, json())
        } catch (e: Exception) {
            com.selvivia.forcescore.helpers.ForcesLog.d("RepositoryHelper: could not rewrite stale sibling for ${xmlFile.name}: ${e.message}")
        }
    }

    private fun parseCatalogue(xmlFile: File): CatalogueVO {
        val sib = jsonSiblingOf(xmlFile)
        if (sib.current != null) return parser.decodeCatalogueJson(sib.current)
        val catalogue = parser.decodeCatalogue(xmlFile.readText())
        // The lambda runs only when the sibling is stale, so JSON encoding costs nothing on the
        // normal path.
        if (sib.stale) healSibling(xmlFile) {
            com.selvivia.forcescore.usecases.OptimizedRepositoryFormat.stamp(parser.encodeCatalogueJson(catalogue))
        }
        return catalogue
    }

    private fun parseGameSystem(xmlFile: File): GameSystemVO {
        val sib = jsonSiblingOf(xmlFile)
        if (sib.current != null) return parser.decodeGameSystemJson(sib.current)
        val gs = parser.decodeGameSystem(xmlFile.readText())
        if (sib.stale) healSibling(xmlFile) {
            com.selvivia.forcescore.usecases.OptimizedRepositoryFormat.stamp(parser.encodeGameSystemJson(gs))
        }
        return gs
    }

    /** Read the initial bytes of the file as a String (UTF-8), without loading the whole file. */
    private fun readHead(file: File, bytes: Int = 256): String = try {
        file.inputStream().use { stream ->
            val buf = ByteArray(bytes)
            val read = stream.read(buf)
            // A single `read()` may return fewer than `bytes` bytes, and the head is whatever it
            // returns. Cutting mid-character in UTF-8 yields a replacement character.
            if (read <= 0) "" else String(buf, 0, read, Charsets.UTF_8)
        }
    } catch (_: Exception) { "" }

    /** Read the last [bytes] bytes of the file as a String (UTF-8), without loading the whole file. */
    private fun readTail(file: File, bytes: Int): String = try {
        val len = file.length()
        when {
            // `File.length()` is also 0 for a missing file, so that case returns "" without
            // opening a stream.
            len <= 0L -> ""
            else -> file.inputStream().use { stream ->
                // Skip to the tail start. skip() can return short, so loop until we reach it.
                var toSkip = (len - bytes).coerceAtLeast(0L)
                while (toSkip > 0L) {
                    val skipped = stream.skip(toSkip)
                    // A zero or negative skip stops the loop so it can't spin, and reading then
                    // starts wherever the stream stands.
                    if (skipped <= 0L) break
                    toSkip -= skipped
                }
                String(stream.readBytes(), Charsets.UTF_8)
            }
        }
    } catch (_: Exception) { "" }

    override fun getFlattenedGameSystems(): List<RepositoryGameSystem> {
        val results = mutableListOf<RepositoryGameSystem>()
        // This uses the list from the last `refresh()` and does not rescan the disk.
        for (repo in _repositories) {
            // Only expose the latest (highest) version entry
            val latestVersion = repo.versions.maxWithOrNull { a, b -> compareVersionNames(a.name, b.name) } ?: continue
            for (filename in latestVersion.allGameSystemFilenames) {
                val gs = try {
                    getGameSystem(repo, latestVersion, filename)
                } catch (_: Exception) {
                    // Skip unreadable game systems silently
                    continue
                }
                results += RepositoryGameSystem(
                    repository = repo,
                    version = latestVersion,
                    gameSystemFilename = filename,
                    gameSystemName = gs.name
                )
            }
        }
        return results
    }
}
