package com.selvivia.forcescore.repository

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcesmodels.repository.Repository
import com.selvivia.forcesmodels.repository.RepositoryVersion
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlin.time.Clock

/**
 * Desktop [PlatformFileOperations]: game systems live in
 * `~/.forces/repositories/<repo>/<version>/`, with `.forces-meta` in the repo folder.
 */
class JvmPlatformFileOperations : PlatformFileOperations {

    private val repositoriesDir: File
        get() = File(System.getProperty("user.home"), ".forces/repositories")

    private val helper = JvmRepositoryHelper()

    private fun repoDirOf(repository: Repository): File =
        File(repository.url).takeIf { it.isAbsolute } ?: File(repositoriesDir, sanitizeRepositoryDirName(repository.name))

    /**
     * Unpacks [indexData] (a zip of data files, a GitHub archive, or a .bsi index whose listed files
     * are fetched beside [RepositoryInfo.indexUrl]) into the version folder.
     */
    override suspend fun processRepositoryDownload(
        indexData: ByteArray,
        repositoryInfo: RepositoryInfo,
        onProgress: (DownloadProgress) -> Unit,
        httpClient: HttpClient
    ): Repository = withContext(Dispatchers.IO) {
        val repoDir = File(repositoriesDir, sanitizeRepositoryDirName(repositoryInfo.name))
        val versionDir = File(repoDir, repositoryInfo.version)
        versionDir.mkdirs()
        val files = unzip(indexData)
        val dataFiles = files.filterKeys { !it.equals("index.xml", ignoreCase = true) }
        if (dataFiles.isNotEmpty()) {
            dataFiles.entries.forEachIndexed { i, (name, bytes) ->
                File(versionDir, name).writeBytes(bytes)
                onProgress(DownloadProgress(0.1f + 0.8f * (i + 1) / dataFiles.size, DownloadStatus.EXTRACTING, dataFiles.size - i - 1, name))
            }
        } else {
            val index = files.entries.firstOrNull()?.value?.toString(Charsets.UTF_8)
                ?: throw IllegalStateException("Download of ${repositoryInfo.name} holds no files")
            val paths = Regex("filePath=\"([^\"]+)\"").findAll(index).map { it.groupValues[1] }.toList()
            val base = repositoryInfo.indexUrl.substringBeforeLast('/')
            paths.forEachIndexed { i, path ->
                val bytes = httpClient.get("$base/$path").body<ByteArray>()
                unzip(bytes, path).forEach { (name, data) -> File(versionDir, name).writeBytes(data) }
                onProgress(DownloadProgress(0.1f + 0.8f * (i + 1) / paths.size, DownloadStatus.DOWNLOADING, paths.size - i - 1, path))
            }
        }
        val repository = Repository(
            id = repositoryInfo.id,
            name = repositoryInfo.name,
            url = repoDir.absolutePath,
            versions = listOf(RepositoryVersion(name = repositoryInfo.version)),
            githubUrl = repositoryInfo.githubUrl.ifBlank { null },
        )
        helper.refresh()
        helper.repositories.firstOrNull { it.url == repoDir.absolutePath } ?: repository
    }

    /**
     * The files of a zip, by base name; a file that is not a zip comes back as itself under
     * [fallbackName]. Zipped data files (.gstz/.catz) are unpacked in turn.
     */
    private fun unzip(bytes: ByteArray, fallbackName: String? = null): Map<String, ByteArray> {
        val isZip = bytes.size > 3 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
        if (!isZip) return fallbackName?.let { mapOf(it.substringAfterLast('/').removeSuffix("z") to bytes) } ?: emptyMap()
        val out = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name.substringAfterLast('/')
                if (entry.isDirectory || name.isBlank() || name.startsWith(".")) continue
                val data = zip.readBytes()
                if (name.endsWith(".gstz") || name.endsWith(".catz")) out.putAll(unzip(data, name))
                else out[name] = data
            }
        }
        return out
    }

    override suspend fun getLocalRepositories(): List<Repository> = withContext(Dispatchers.IO) {
        helper.refresh()
        helper.repositories
    }

    override suspend fun deleteRepository(repository: Repository) {
        withContext(Dispatchers.IO) { repoDirOf(repository).deleteRecursively() }
    }

    override suspend fun getGameSystem(repository: Repository, version: RepositoryVersion): Any? =
        withContext(Dispatchers.IO) { helper.getGameSystem(repository, version) }

    override suspend fun getCatalogueNames(repository: Repository, version: RepositoryVersion): List<String> =
        withContext(Dispatchers.IO) { helper.getCatalogueNames(repository, version) }

    /** Clears the version folders but keeps the repository folder and its meta file. */
    override suspend fun deleteRepositoryForUpdate(repository: Repository) {
        withContext(Dispatchers.IO) {
            repoDirOf(repository).listFiles()?.filter { it.isDirectory }?.forEach { it.deleteRecursively() }
        }
    }

    override suspend fun writeRepositoryMeta(repository: Repository, commitSha: String, githubUrl: String) {
        withContext(Dispatchers.IO) {
            val dir = repoDirOf(repository).also { it.mkdirs() }
            File(dir, RepositoryMetaFormatter.FILE_NAME).writeText(
                RepositoryMetaFormatter.format(commitSha, githubUrl, Clock.System.now().toEpochMilliseconds(), repository.publishedAt)
            )
        }
    }

    override suspend fun optimizeRepository(repository: Repository): Int? = withContext(Dispatchers.IO) {
        try {
            RepositoryOptimizer().optimize(repoDirOf(repository)) { file, e ->
                ForcesLog.d("JvmPlatformFileOperations: skipped ${file.name}: ${e.message}")
            }
        } catch (e: Exception) {
            ForcesLog.d("JvmPlatformFileOperations: optimisation failed: ${e.message}")
            null
        }
    }
}
