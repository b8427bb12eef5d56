package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.devices.DeviceService
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.StubServerProcess
import com.selvivia.forcescore.news.repository.NewsRepositoryImpl
import com.selvivia.forcescore.news.viewmodels.NewsViewModel
import com.selvivia.forcescore.news.viewmodels.NotificationSettingsViewModel
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder
import com.selvivia.forcescore.thumbnails.search.ForcesBackendSearchService
import com.selvivia.forcescore.thumbnails.viewmodels.ThumbnailSearchViewModel
import com.selvivia.forcesmodels.AppCopy
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass

/** The App services jobs, each through the project's classes against the replacement server. */
class AppServicesStubServerTest {
    companion object {
        private lateinit var server: StubServerProcess

        @BeforeClass @JvmStatic
        fun start() {
            System.setProperty("user.home", Files.createTempDirectory("forces-home").toFile().absolutePath)
            AppDatabaseHolder.initialize()
            ThumbnailDatabaseHolder.initialize()
            // The served minimum version is raised above this build's, so the check has to ask for an update.
            server = StubServerProcess { data ->
                val releases = File(data, "backend/releases.json")
                releases.writeText(releases.readText().replace("\"minVersion\": \"2026.1.0\"", "\"minVersion\": \"2099.1.0\""))
            }
        }

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    private suspend fun <T> StateFlow<T>.awaitState(predicate: (T) -> Boolean): T = withTimeout(60_000) { first(predicate) }

    @Test
    fun alertsAreListedAndASubscriptionIsKeptByTheServer(): Unit = runBlocking {
        val vm = NotificationSettingsViewModel(NewsRepositoryImpl())
        vm.initialize("alerts-device")
        vm.loadNotificationSettings()
        val groups = vm.notificationSettings.awaitState { it.alertGroups.isNotEmpty() }.alertGroups
        val alert = groups.flatMap { it.alerts }.single { it.id == "made-up-skirmish" }
        assertEquals("Game systems", groups.single { alert in it.alerts }.name)
        assertEquals(false, alert.isSubscribed)

        vm.subscribeToAlert("made-up-skirmish")
        vm.subscribedAlertIds.awaitState { "made-up-skirmish" in it }

        val again = NotificationSettingsViewModel(NewsRepositoryImpl()).apply { initialize("alerts-device") }
        again.loadNotificationSettings()
        val reloaded = again.notificationSettings.awaitState { it.alertGroups.isNotEmpty() }
        assertTrue(reloaded.alertGroups.flatMap { it.alerts }.single { it.id == "made-up-skirmish" }.isSubscribed)
    }

    @Test
    fun newsFeedShowsTheLatestUpdateOfASubscribedAlert(): Unit = runBlocking {
        val repository = NewsRepositoryImpl()
        repository.subscribe("news-device", "made-up-skirmish").getOrThrow()
        val vm = NewsViewModel(repository, isAndroid = false, isDesktop = true)
        // Paid only here, in the test: alert news is a Pro feature.
        vm.initialize("news-device", isPro = true)
        vm.newsState.awaitState { !it.isLoading }
        vm.refreshNews(days = 36_500)
        val state = vm.newsState.awaitState { !it.isRefreshing && it.alertNews.isNotEmpty() }
        val item = state.alertNews.single()
        assertEquals("Made-Up Skirmish 1.0.0 released", item.title)
        assertEquals("https://github.com/made-up-data/made-up-skirmish/releases/tag/v1.0.0", item.sourceUrl)
        assertTrue("Game systems" in state.availableGroups)
    }

    @Test
    fun registeredDeviceGetsATestPushAndAnUnknownOneDoesNot(): Unit = runBlocking {
        val service = DeviceService()
        val id = CompletableDeferred<String>()
        service.register(null, "fcm-token", "Linux", "6.1", "GB", platform = "desktop", appVersion = AppCopy.appVersion,
            onSuccess = { id.complete(it) }, onFailure = { id.completeExceptionally(AssertionError(it)) })
        val deviceId = withTimeout(60_000) { id.await() }

        val pushed = CompletableDeferred<String?>()
        service.sendTestPush(deviceId, onSuccess = { pushed.complete(null) }, onFailure = { pushed.complete(it) })
        assertEquals(null, withTimeout(60_000) { pushed.await() })

        val unknown = CompletableDeferred<String?>()
        service.sendTestPush("no-such-device", onSuccess = { unknown.complete(null) }, onFailure = { unknown.complete(it) })
        assertNotNull(withTimeout(60_000) { unknown.await() })
    }

    @Test
    fun featureFlagsAreRefreshedFromTheServer(): Unit = runBlocking {
        val flags = RemoteFeatureFlags.refresh()
        assertEquals(true, flags["games.reporting"])
        assertTrue(RemoteFeatureFlags.isEnabled("listforge.openin"))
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
    }

    @Test
    fun thumbnailIsFoundDownloadedAndStored(): Unit = runBlocking {
        val repository = UnitThumbnailRepositoryImpl()
        val vm = ThumbnailSearchViewModel(repository, ForcesBackendSearchService(createHttpClient(), appVersion = AppCopy.appVersion))
        vm.initialize("Captain", "Made-Up Faction", "made-up-skirmish", "Made-Up Skirmish")
        vm.performSearch()
        val state = vm.uiState.awaitState { !it.isSearching && it.searchStatus != null }
        assertEquals(ThumbnailStatus.FOUND, state.searchStatus)
        assertTrue((state.thumbnailData?.size ?: 0) > 0)
        assertEquals(ThumbnailStatus.FOUND, repository.getThumbnail("Captain", "made-up-skirmish")?.status)
    }
}
