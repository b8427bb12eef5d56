/*
 * Runs the App services jobs against one stub server shared by every test, started once with a
 * temporary home and freshly initialized databases. Each test builds real repositories, view
 * models or services, drives them through their public calls, and waits on StateFlows or
 * callback-backed deferreds with 60-second timeouts before asserting. The tests share the server's
 * state and the settings store, so they use different device ids. The stored device id is saved at
 * start and restored at the end.
 */
package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.alerts.repository.AlertRepositoryImpl
import com.selvivia.forcescore.alerts.viewmodels.RepoAlertState
import com.selvivia.forcescore.alerts.viewmodels.RepositoryAlertsViewModel
import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.devices.DeviceService
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.news.repository.NewsRepositoryImpl
import com.selvivia.forcescore.news.viewmodels.NewsViewModel
import com.selvivia.forcescore.news.viewmodels.NotificationSettingsViewModel
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder
import com.selvivia.forcescore.thumbnails.search.ForcesBackendSearchService
import com.selvivia.forcescore.thumbnails.usecases.UnitThumbnailRequest
import com.selvivia.forcescore.thumbnails.viewmodels.BatchThumbnailSearchViewModel
import com.selvivia.forcescore.thumbnails.viewmodels.MediaSettingsViewModel
import com.selvivia.forcescore.thumbnails.viewmodels.ThumbnailSearchViewModel
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.helpers.EngineVersionHelper
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.datetime.toJavaLocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass

/** The App services jobs, each through the project's classes against the replacement server. */
class AppServicesStubServerTest {
    companion object {
        /**
         * Started in start and closed in stop, so every test reaches the same server process and
         * its state.
         */
        private lateinit var server: StubServerProcess
        private var deviceId = ""

        @BeforeClass @JvmStatic
        fun start() {
            System.setProperty("user.home", Files.createTempDirectory("forces-home").toFile().absolutePath)
            AppDatabaseHolder.initialize()
            ThumbnailDatabaseHolder.initialize()
            // Kept so that stop can put back the id the tests here overwrite.
            deviceId = SettingsStore().getString(DesktopReportingIdentity.DEVICE_ID, "")
            // The served minimum version is raised above this build's, so the check has to ask for an update.
            server = StubServerProcess { data ->
                val releases = File(data, "backend/releases.json")
                // If the exact quoted text is missing, replace leaves the file as it is, and the
                // update check test would then fail.
                releases.writeText(releases.readText().replace("\"minVersion\": \"2026.1.0\"", "\"minVersion\": \"2099.1.0\""))
            }
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.close()
            SettingsStore().setString(DesktopReportingIdentity.DEVICE_ID, deviceId)
        }
    }

    /**
     * Completes with the first value matching predicate, the current one included, since a
     * StateFlow always holds a value; fails after 60 s.
     */
    private suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T = withTimeout(60_000) { first(predicate) }

    @Test
    fun alertsAreListedAndASubscriptionIsKeptByTheServer(): Unit = runBlocking {
        val vm = NotificationSettingsViewModel(NewsRepositoryImpl())
        vm.initialize("alerts-device")
        vm.loadNotificationSettings()
        // Loading runs asynchronously, so the groups are read from the first state that has any.
        val groups = vm.notificationSettings.awaitState { it.alertGroups.isNotEmpty() }.alertGroups
        val alert = groups.flatMap { it.alerts }.single { it.id == "made-up-skirmish" }
        assertEquals("Game systems", groups.single { alert in it.alerts }.name)
        assertEquals(false, alert.isSubscribed)

        vm.subscribeToAlert("made-up-skirmish")
        vm.subscribedAlertIds.awaitState { "made-up-skirmish" in it }

        // A second view model with the same device id reloads from the server, proving the
        // subscription was stored there and not only in memory.
        val again = NotificationSettingsViewModel(NewsRepositoryImpl()).apply { initialize("alerts-device") }
        again.loadNotificationSettings()
        val reloaded = again.notificationSettings.awaitState { it.alertGroups.isNotEmpty() }
        assertTrue(reloaded.alertGroups.flatMap { it.alerts }.single { it.id == "made-up-skirmish" }.isSubscribed)
    }

    @Test
    fun newsFeedShowsTheLatestUpdateOfASubscribedAlert(): Unit = runBlocking {
        val repository = NewsRepositoryImpl()
        // getOrThrow fails the test at once if the subscription call returns a failure Result.
        repository.subscribe("news-device", "made-up-skirmish").getOrThrow()
        val vm = NewsViewModel(repository, isAndroid = false, isDesktop = true)
        // Paid only here, in the test: alert news is a Pro feature.
        vm.initialize("news-device", isPro = true)
        vm.newsState.awaitState { !it.isLoading }
        // 36,500 days, about a century, so the window includes the served release whatever its
        // date.
        vm.refreshNews(days = 36_500)
        val state = vm.newsState.awaitState { !it.isRefreshing && it.alertNews.isNotEmpty() }
        val item = state.alertNews.single()
        assertEquals("Made-Up Skirmish 1.0.0 released", item.title)
        assertEquals("https://github.com/made-up-data/made-up-skirmish/releases/tag/v1.0.0", item.sourceUrl)
        assertTrue("Game systems" in state.availableGroups)
    }

    @Test
    fun newsOfTheUnpaidAppHoldsTheDesktopReleaseNotesAndNoAlertNews(): Unit = runBlocking {
        SettingsStore().setString(DesktopReportingIdentity.DEVICE_ID, "unpaid-device")
        NewsRepositoryImpl().subscribe("unpaid-device", "made-up-skirmish").getOrThrow()
        // Built the way the desktop app builds it; the subscription made above for the same id
        // must still yield no alert news.
        val vm = createNewsViewModel(DesktopApp())
        vm.newsState.awaitState { !it.isLoading }
        val latest = EngineVersionHelper.latestRelease()
        // Days since the latest release plus two, so the window just covers it: a release 10 days
        // old gives 12.
        vm.refreshNews(days = ChronoUnit.DAYS.between(latest.releaseDate.toJavaLocalDate(), LocalDate.now()).toInt() + 2)
        val state = vm.newsState.awaitState { !it.isRefreshing && it.hasNews }
        assertEquals(latest.version, state.appUpdates.first().version)
        assertEquals(latest.desktopChanges, state.appUpdates.first().platformSpecificChanges)
        assertEquals(emptyList(), state.alertNews)
        assertEquals(listOf("App Updates"), state.availableGroups)
    }

    @Test
    fun aNewsItemMarkedReadIsStillReadAtTheNextStart(): Unit = runBlocking {
        val app = DesktopApp()
        val vm = createNewsViewModel(app)
        vm.newsState.awaitState { !it.isLoading }
        vm.refreshNews(days = 3_650)
        // last() picks the final app update in the list, which is marked read and then awaited in
        // the cache below.
        val item = vm.newsState.awaitState { !it.isRefreshing && it.appUpdates.isNotEmpty() }.appUpdates.last()
        vm.markAsRead(item)
        val cache = NewsRepositoryImpl(app.appDatabase.newsDao())
        // The read mark reaches the local cache asynchronously, so the test polls every 50 ms for
        // up to 10 s.
        withTimeout(10_000) { while (cache.getCachedNews().none { it.id == item.id && it.isRead }) delay(50) }

        // A fresh DesktopApp and view model stand for the next start; only the one item must come
        // back read.
        val again = createNewsViewModel(DesktopApp())
        again.newsState.awaitState { !it.isLoading }
        again.refreshNews(days = 3_650)
        val items = again.newsState.awaitState { !it.isRefreshing && it.appUpdates.isNotEmpty() }.appUpdates
        assertEquals(listOf(item.id), items.filter { it.isRead }.map { it.id })
    }

    @Test
    fun repositoryAlertIsFoundByItsUrlAndSubscribedThroughTheAppBackend(): Unit = runBlocking {
        val vm = RepositoryAlertsViewModel(AlertRepositoryImpl(), enabled = true).apply { initialize("repo-device"); load() }
        // Waits until loadedGeneration reaches 2 before resolving any URL.
        vm.loadedGeneration.awaitState { it >= 2 }
        // An upper-case scheme, a www host, a .git ending and a trailing slash must all still
        // resolve to the same alert id.
        val url = "HTTPS://www.github.com/made-up-data/made-up-skirmish.git/"
        assertEquals(RepoAlertState.NotSubscribed("made-up-skirmish"), vm.resolveState(url, null))
        // An unknown URL together with an unknown id gives NoAlert, not NotSubscribed.
        assertEquals(RepoAlertState.NoAlert, vm.resolveState("https://github.com/made-up-data/other", "no-such-repo"))

        vm.subscribe("made-up-skirmish")
        val subscription = vm.subscriptions.awaitState { "made-up-skirmish" in it }.getValue("made-up-skirmish")
        assertEquals(RepoAlertState.Subscribed("made-up-skirmish", subscription), vm.resolveState(url, null))
        vm.unsubscribe("made-up-skirmish", subscription)
        vm.subscriptions.awaitState { it.isEmpty() }
        // A new repository asks the server directly, so an empty list shows that the unsubscribe
        // reached it.
        assertEquals(emptyList(), AlertRepositoryImpl().getAlertSubscriptions("repo-device"))
    }

    @Test
    fun registeredDeviceGetsATestPushAndAnUnknownOneDoesNot(): Unit = runBlocking {
        val service = DeviceService()
        // The service reports through callbacks; the deferred turns them into a value the test can
        // await with a timeout, and a failure is rethrown as an AssertionError.
        val id = CompletableDeferred<String>()
        service.register(null, "fcm-token", "Linux", "6.1", "GB", platform = "desktop", appVersion = AppCopy.appVersion,
            onSuccess = { id.complete(it) }, onFailure = { id.completeExceptionally(AssertionError(it)) })
        val deviceId = withTimeout(60_000) { id.await() }

        val pushed = CompletableDeferred<String?>()
        service.sendTestPush(deviceId, onSuccess = { pushed.complete(null) }, onFailure = { pushed.complete(it) })
        assertEquals(null, withTimeout(60_000) { pushed.await() })

        val unknown = CompletableDeferred<String?>()
        // For an id that was never registered, a failure message, not null, must come back.
        service.sendTestPush("no-such-device", onSuccess = { unknown.complete(null) }, onFailure = { unknown.complete(it) })
        assertNotNull(withTimeout(60_000) { unknown.await() })
    }

    @Test
    fun startResolvesTheDeviceIdAndTheHeartbeatKeepsIt(): Unit = runBlocking {
        // Clearing the stored id forces startAppServices to obtain a new one, which the loop below
        // polls for.
        SettingsStore().setString(DesktopReportingIdentity.DEVICE_ID, "")
        startAppServices(AnalyticsService(), DeviceService())
        val id = withTimeout(60_000) { while (DesktopReportingIdentity().deviceId() == null) delay(100); DesktopReportingIdentity().deviceId()!! }
        val again = CompletableDeferred<String>()
        sendHeartbeat(DeviceService()) { again.complete(it) }
        // The heartbeat callback gets a message carrying the id, and the stored id must not
        // change.
        assertEquals("Heartbeat: $id", withTimeout(60_000) { again.await() })
        assertEquals(id, DesktopReportingIdentity().deviceId())
    }

    @Test
    fun featureFlagsAreRefreshedFromTheServer(): Unit = runBlocking {
        val flags = RemoteFeatureFlags.refresh()
        assertEquals(true, flags["games.reporting"])
        assertTrue(RemoteFeatureFlags.isEnabled("listforge.openin"))
        // An unknown key reads as disabled rather than failing.
        assertEquals(false, RemoteFeatureFlags.isEnabled("no.such.flag"))
    }

    @Test
    fun versionBelowTheServedMinimumNeedsAnUpdate(): Unit = runBlocking {
        val result = MinVersionChecker.performCheck("desktop")
        assertEquals(
            MinVersionChecker.MinVersionResult.UpdateRequired(
                "2099.1.0", "This version is no longer supported; please update.", "https://studio.example/forces-desktop", null
            ),
            result
        )
        // The check that runs at most once a week asks the server once, then waits.
        MinVersionChecker.resetLastCheck()
        // The call that asks the server returns the same result as the direct check; the call made
        // while waiting reports Ok, not that last result.
        assertEquals(result, MinVersionChecker.checkIfNeeded("desktop"))
        assertEquals(MinVersionChecker.MinVersionResult.Ok, MinVersionChecker.checkIfNeeded("desktop"))
        // Reset again so the stored check time does not carry into other tests.
        MinVersionChecker.resetLastCheck()
    }

    @Test
    fun thumbnailIsFoundDownloadedAndStored(): Unit = runBlocking {
        val repository = UnitThumbnailRepositoryImpl()
        val vm = ThumbnailSearchViewModel(repository, ForcesBackendSearchService(createHttpClient(), appVersion = AppCopy.appVersion))
        vm.initialize("Captain", "Made-Up Faction", "made-up-skirmish", "Made-Up Skirmish")
        vm.performSearch()
        // Waits for a finished search that has a status set.
        val state = vm.uiState.awaitState { !it.isSearching && it.searchStatus != null }
        assertEquals(ThumbnailStatus.FOUND, state.searchStatus)
        assertTrue((state.thumbnailData?.size ?: 0) > 0)
        // The found image is stored in the repository under the unit name and game system id.
        assertEquals(ThumbnailStatus.FOUND, repository.getThumbnail("Captain", "made-up-skirmish")?.status)
    }

    @Test
    fun catalogueBatchFindsServedImagesSkipsCachedUnitsAndAPhotoFillsAGap(): Unit = runBlocking {
        val repository = UnitThumbnailRepositoryImpl()
        val service = ForcesBackendSearchService(createHttpClient(), appVersion = AppCopy.appVersion)
        val batch = BatchThumbnailSearchViewModel(repository, service)
        val units = listOf("Chieftain", "Guards", "Nobody Here").map { UnitThumbnailRequest(it, "Made-Up Faction") }
        batch.performSearch(units, "batch-system", "Made-Up Skirmish")
        val first = batch.uiState.awaitState { !it.isSearching && it.result != null }.result!!
        // Worked counts for three requests: none cached yet, two found and stored, one not found,
        // and no errors.
        assertEquals(listOf(3, 0, 2, 1, 0), with(first) { listOf(totalRequested, alreadyCached, successfullyFetched, notFound, errors) })
        // The found ones are kept and skipped; the unit without an image is asked for again.
        batch.performSearch(units, "batch-system", "Made-Up Skirmish")
        val again = batch.uiState.awaitState { !it.isSearching && it.result != null }.result!!
        // Second run: 2 cached, 0 fetched, and the 1 unit without an image counted as not found
        // once more.
        assertEquals(listOf(2, 0, 1), with(again) { listOf(alreadyCached, successfullyFetched, notFound) })

        // The bytes stored for Guards are reused as a user photo for the unit that has none.
        val photo = repository.getThumbnail("Guards", "batch-system")!!.thumbnailData!!
        val single = ThumbnailSearchViewModel(repository, service)
        single.initialize("Nobody Here", "Made-Up Faction", "batch-system", "Made-Up Skirmish")
        single.saveUserProvidedThumbnail(photo)
        single.uiState.awaitState { it.searchStatus == ThumbnailStatus.FOUND }
        assertEquals(true, repository.getThumbnail("Nobody Here", "batch-system")?.isUserProvided)

        // At least three entries: the two found units plus the user photo, in a shared cache that
        // other tests also fill.
        val stats = MediaSettingsViewModel(repository).cacheStatistics.awaitState { it.cachedCount >= 3 }
        // Guards and Nobody Here hold the same bytes, so the cache size must be at least twice the
        // photo's length.
        assertTrue(stats.cacheSizeBytes >= 2L * photo.size)
    }
}
