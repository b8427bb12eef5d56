/*
 * Drives the install, list, read, update and delete jobs through AddGameSystemViewModel,
 * RepositoryManagerViewModel and RepositoryViewModel. They run against a stub server and a
 * temporary user.home, both set up once for the class. Every test that installs deletes its
 * install at the end and waits for the local list to empty, because the next test's single() on
 * localRepositories needs exactly one install. Results are awaited by collecting the view models'
 * StateFlows with awaitState. Version histories list the newest entry first; the checks rely on
 * first being the newest commit and last the older one.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.repository.DownloadStatus
import com.selvivia.forcescore.repository.JvmPlatformFileOperations
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.ReleaseTracker
import com.selvivia.forcescore.repository.UpdateCheckResult
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcesmodels.repository.Repository
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * The game-system data jobs through the view models, against the replacement server, which
 * serves the made-up game system under the GitHub repository of the first installable catalog entry.
 */
class GameSystemJobsTest {
    companion object {
        /**
         * The catalog entry whose GitHub URL the stub server is made to answer for.
         */
        private val entry = GameSystemCatalog.available.first()
        private lateinit var server: StubServerProcess
        private lateinit var home: File
        private var oldHome: String? = null

        @BeforeClass @JvmStatic
        fun start() {
            val (owner, repo) = entry.githubUrl.removePrefix("https://github.com/").split("/")
            // The hook gets the server's data directory and rewrites the quoted placeholder names
            // in github.json to this entry's owner and repository.
            server = StubServerProcess { data ->
                val github = File(data, "github.json")
                github.writeText(github.readText().replace("\"made-up-data\"", "\"$owner\"").replace("\"made-up-skirmish\"", "\"$repo\""))
            }
            // Kept so that stop can restore it.
            oldHome = System.getProperty("user.home")
            home = Files.createTempDirectory("forces-home").toFile()
            System.setProperty("user.home", home.absolutePath)
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.close()
            System.setProperty("user.home", oldHome!!)
            // Removes the temporary home along with everything installed there.
            home.deleteRecursively()
        }
    }

    /**
     * A StateFlow always holds a current value, so a predicate that is already met returns at
     * once; otherwise this waits up to 60 seconds for a matching emission.
     */
    private suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T = withTimeout(60_000) { first(predicate) }

    private val fileOperations = JvmPlatformFileOperations()

    private suspend fun AddGameSystemViewModel.awaitDownload() {
        // Stops on completion or on an error message. The null check comes first, so a failure
        // shows the message instead of a bare false.
        val done = downloadComplete.awaitState { it || errorMessage.value != null }
        assertNull(errorMessage.value)
        assertTrue(done)
    }

    @Test
    fun browsesTheRepositoryIndexAndTheCatalog(): Unit = runBlocking {
        val vm = RepositoryManagerViewModel(fileOperations, null)
        vm.fetchAvailableRepositories()
        val listed = vm.filteredRepositories.awaitState { list -> list.any { it.githubUrl == entry.githubUrl } }
        // Without a filter, the filtered list equals the whole fetched index.
        assertEquals(listed, vm.availableRepositories.value!!.repositories)
        vm.filterRepositories("no such game system")
        // Checked right after the call without waiting, so the filter updates the list before
        // returning.
        assertTrue(vm.filteredRepositories.value.isEmpty())
        // The entry must also be offered among the installable game systems.
        assertTrue(entry in AddGameSystemViewModel(fileOperations, null, createHttpClient()).getAvailableGameSystems())
    }

    @Test
    fun installsListsReadsAndDeletesTheLatestRelease(): Unit = runBlocking {
        val add = AddGameSystemViewModel(fileOperations, null, createHttpClient())
        add.downloadGameSystem(entry, DownloadOption.LATEST_RELEASE)
        add.awaitDownload()

        val manager = RepositoryManagerViewModel(fileOperations, null)
        manager.initialize()
        val installed = manager.localRepositories.awaitState { it.isNotEmpty() }.single()
        // A latest-release install holds just that release's version directory.
        assertEquals(listOf("v1.1.0"), installed.versions.map { it.name })
        assertEquals(entry.githubUrl, installed.githubUrl)
        // A full 40-character commit hash is recorded.
        assertEquals(40, installed.commitSha?.length)
        val versionDir = File(installed.url, "v1.1.0")
        assertTrue(File(versionDir, "Made-Up Faction.json").isFile)

        val helper = JvmRepositoryHelper().apply { refresh() }
        // Finds the install by its name among those the refreshed helper lists.
        val repositoryVm = RepositoryViewModel(helper, installed.name)
        assertEquals("Made-Up Skirmish", repositoryVm.gameSystemValue.awaitState { it != null }!!.name)
        val catalogue = repositoryVm.catalogues.awaitState { it.isNotEmpty() }.single()
        repositoryVm.loadCatalogueUnitsForDownload(catalogue)
        assertTrue(repositoryVm.catalogueDownloadUnits.awaitState { it != null }!!.isNotEmpty())

        manager.deleteRepository(installed)
        manager.localRepositories.awaitState { it.isEmpty() }
        // Deleting removes the repository's directory from disk.
        assertTrue(!File(installed.url).exists())
    }

    @Test
    fun installsAnOlderCommitFromTheHistoryFindsTheUpdateAndUpdates(): Unit = runBlocking {
        val add = AddGameSystemViewModel(fileOperations, null, createHttpClient())
        add.loadVersionHistory(entry, "latest", null)
        add.isLoadingVersionHistory.awaitState { !it }
        // Keeps only entries with a commit hash, one per hash; the server offers two commits.
        val commits = add.versionHistory.value!!.filter { it.commitSha != null }.distinctBy { it.commitSha }
        assertEquals(2, commits.size)
        // The last entry is the older commit; after the update below, the install holds the first
        // one.
        add.downloadVersion(entry, commits.last())
        add.awaitDownload()

        val manager = RepositoryManagerViewModel(fileOperations, null)
        manager.initialize()
        val installed = manager.localRepositories.awaitState { it.isNotEmpty() }.single()
        assertEquals(commits.last().commitSha, installed.commitSha)
        manager.checkForUpdates()
        // With the older commit installed, the check must report an update.
        manager.updateCheckStatus.awaitState { it == DownloadStatus.UPDATE_AVAILABLE }
        manager.updateRepository(installed)
        manager.downloadStatus.awaitState { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR }
        assertNull(manager.errorMessage.value)
        // singleOrNull keeps the predicate from throwing while the list is empty or holds several
        // entries.
        val updated = manager.localRepositories.awaitState { it.singleOrNull()?.commitSha != installed.commitSha }.single()
        assertNotEquals(installed.commitSha, updated.commitSha)
        assertEquals(commits.first().commitSha, updated.commitSha)
        manager.deleteRepository(updated)
        manager.localRepositories.awaitState { it.isEmpty() }
    }

    /** Installs the older release, as picked from the release history, and lists it in a repository manager. */
    private suspend fun installTheOlderRelease(): Pair<RepositoryManagerViewModel, Repository> {
        val add = AddGameSystemViewModel(fileOperations, null, createHttpClient())
        add.downloadSpecificVersion(entry, "v1.0.0")
        add.awaitDownload()
        val manager = RepositoryManagerViewModel(fileOperations, null).also { it.initialize() }
        val installed = manager.localRepositories.awaitState { it.isNotEmpty() }.single()
        add.loadVersionHistory(entry, installed.versions.single().name, installed.commitSha)
        add.isLoadingVersionHistory.awaitState { !it }
        // Passing the installed version and hash marks v1.0.0 as installed, and the newer tag is
        // listed first.
        assertEquals(listOf("v1.1.0" to false, "v1.0.0" to true), add.versionHistory.value!!.map { it.tag to it.isInstalled })
        return manager to installed
    }

    @Test
    fun updatesAReleaseInstallToTheNewerReleaseTag(): Unit = runBlocking {
        val (manager, installed) = installTheOlderRelease()
        manager.checkForUpdates()
        manager.updateCheckStatus.awaitState { it == DownloadStatus.UPDATE_AVAILABLE }
        manager.updateRepository(installed)
        manager.downloadStatus.awaitState { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR }
        assertNull(manager.errorMessage.value)
        // Waits until the single install holds exactly the v1.1.0 version directory.
        val updated = manager.localRepositories.awaitState { it.singleOrNull()?.versions?.map { v -> v.name } == listOf("v1.1.0") }
        manager.deleteRepository(updated.single())
        manager.localRepositories.awaitState { it.isEmpty() }
    }

    @Test
    fun anUpdateToAReleaseTheServerLacksLeavesTheInstallInPlace(): Unit = runBlocking {
        val (manager, installed) = installTheOlderRelease()
        // Records an update check that names a release the server does not have, without asking
        // the server.
        manager.rememberUpdateCheck(UpdateCheckResult(installed, "v1.0.0", "v9.9.9", hasUpdate = true))
        manager.updateRepository(installed)
        // The update ends in ERROR, and the older release's files stay.
        assertEquals(DownloadStatus.ERROR, manager.downloadStatus.awaitState { it == DownloadStatus.COMPLETE || it == DownloadStatus.ERROR })
        assertTrue(File(installed.url, "v1.0.0/Made-Up Faction.cat").isFile)
        manager.deleteRepository(installed)
        manager.localRepositories.awaitState { it.isEmpty() }
    }

    @Test
    fun installingAVersionTheServerLacksLeavesTheInstalledReleaseInPlace(): Unit = runBlocking {
        val (manager, installed) = installTheOlderRelease()
        val add = AddGameSystemViewModel(fileOperations, null, createHttpClient())
        // The entry is given the installed repository's name, so the failing install targets the
        // name already installed.
        add.downloadSpecificVersion(entry.copy(displayName = installed.name), "v9.9.9")
        add.errorMessage.awaitState { it != null }
        // The earlier install's files survive the failed download.
        assertTrue(File(installed.url, "v1.0.0/Made-Up Faction.cat").isFile)
        manager.deleteRepository(installed)
        manager.localRepositories.awaitState { it.isEmpty() }
    }

    @Test
    fun aVersionTagWithTheWordPrefixIsOrderedByItsNumbers() {
        // The numbers are compared part by part, so 1.10.0 counts as newer than 1.9.0 even though
        // it sorts before it as text; the word prefix is ignored whether or not it is capitalised.
        assertTrue(ReleaseTracker.isNewVersionAvailable("version-1.9.0", "version-1.10.0"))
        // Going from 1.10.0 back to 1.9.0 is not a new version.
        assertFalse(ReleaseTracker.isNewVersionAvailable("Version-1.10.0", "Version-1.9.0"))
    }
}
