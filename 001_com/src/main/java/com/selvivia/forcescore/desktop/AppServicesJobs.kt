/*
 * Starts the desktop app's background services and builds the "App services" jobs. Each job is a
 * DesktopJob whose composable keeps its own view models with remember and shows their flows as
 * Line rows: a text plus label-to-action buttons. startAppServices refreshes the feature flags,
 * sends queued analytics and then sends a heartbeat. The device id is the state the jobs share:
 * storeDeviceId writes it to SettingsStore under DesktopReportingIdentity.DEVICE_ID after a
 * heartbeat or a registration. The news, alerts and device jobs fetch it through
 * DesktopReportingIdentity().deviceId(), and the view models last as long as their job's
 * composable stays composed.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.compose.backgrounds.AmbientBackground
import com.selvivia.forcescore.compose.onboarding.GameSystemDownloadState
import com.selvivia.forcescore.compose.onboarding.GameSystemPickerItemContent
import com.selvivia.forcescore.compose.onboarding.OnboardingShowcase
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.devices.DeviceEnvironment
import com.selvivia.forcescore.devices.DeviceService
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.MinVersionChecker
import com.selvivia.forcescore.helpers.ProGating
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcescore.news.models.AlertNewsItem
import com.selvivia.forcescore.news.models.AppUpdateNewsItem
import com.selvivia.forcescore.news.repository.NewsRepositoryImpl
import com.selvivia.forcescore.news.viewmodels.NewsViewModel
import com.selvivia.forcescore.news.viewmodels.NotificationSettingsViewModel
import com.selvivia.forcescore.reporting.DesktopReportingIdentity
import com.selvivia.forcescore.repository.JvmRepositoryHelper
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcescore.settings.ThumbnailAlignment
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.search.ForcesBackendSearchService
import com.selvivia.forcescore.thumbnails.usecases.UnitThumbnailRequest
import com.selvivia.forcescore.thumbnails.viewmodels.BatchThumbnailSearchViewModel
import com.selvivia.forcescore.thumbnails.viewmodels.MediaSettingsViewModel
import com.selvivia.forcescore.thumbnails.viewmodels.ThumbnailSearchViewModel
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.viewmodels.RepositoryViewModel
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.viewmodels.OnboardingFeature
import com.selvivia.forcesmodels.viewmodels.OnboardingPage
import com.selvivia.forcesmodels.viewmodels.OnboardingViewModel
import java.io.File
import java.util.Locale
import kotlin.time.Clock
import kotlinx.coroutines.launch

/**
 * The app services that run at the start without a screen of their own: the remote feature flags
 * that the screens read are refreshed, analytics events queued while offline are sent, and the
 * device's heartbeat resolves its id.
 */
suspend fun startAppServices(analytics: AnalyticsService = AnalyticsService(), devices: DeviceService = DeviceService()) {
    // refreshIfNeeded is a suspend call, so the flush and the heartbeat start only after it
    // returns. The default arguments build a new AnalyticsService and DeviceService on every call.
    RemoteFeatureFlags.refreshIfNeeded()
    analytics.flushPending()
    sendHeartbeat(devices)
}

/** The heartbeat of this device; the id the service resolves is kept where reporting and alerts read it. */
internal fun sendHeartbeat(devices: DeviceService, onDone: (String) -> Unit = {}) {
    // The device id, JVM os.name and os.version, PLATFORM, the app version and the locale's
    // country go out, with isDebugBuild fixed to false. On success the id is stored first, and
    // only then does onDone get "Heartbeat: <id>". On failure onDone gets the failure text
    // unprefixed, so callers can't tell the two apart by prefix. The default onDone ignores both.
    devices.heartbeat(
        DesktopReportingIdentity().deviceId(), System.getProperty("os.name"), System.getProperty("os.version"), PLATFORM,
        AppCopy.appVersion, Locale.getDefault().country, DeviceEnvironment.current(isDebugBuild = false),
        onResolved = { storeDeviceId(it); onDone("Heartbeat: $it") }, onFailure = onDone,
    )
}

/** A job opened in the window, logged with this device's stored id; sent at once, or queued until a start finds the server. */
internal fun logJobOpened(analytics: AnalyticsService, title: String) = analytics.logEvent(
    "job_opened", mapOf("job" to title), DesktopReportingIdentity().deviceId(), PLATFORM, AppCopy.appVersion,
    Clock.System.now().toEpochMilliseconds(), DeviceEnvironment.current(isDebugBuild = false),
)

/**
 * Heartbeat and registration both store the id through here, each time with a new SettingsStore.
 */
private fun storeDeviceId(id: String) = SettingsStore().setString(DesktopReportingIdentity.DEVICE_ID, id)

/** The platform name this app gives the services: releases config, devices. */
private const val PLATFORM = "desktop"

/**
 * The "App services" jobs: onboarding, news, alerts, devices, flags, the
 * minimum version, what Pro gates, unit thumbnails. The project has screens for
 * onboarding and thumbnails only, so the other jobs show the view model's state as plain rows.
 */
fun appServicesJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Onboarding") { OnboardingJob(app.settings) },
    DesktopJob("News") { NewsJob(app) },
    DesktopJob("Alerts") { AlertsJob(app) },
    DesktopJob("Device registration") { DeviceJob() },
    DesktopJob("Feature flags") { FeatureFlagsJob() },
    DesktopJob("Minimum version") { MinVersionJob() },
    DesktopJob("Pro subscription") { ProJob(app) },
    DesktopJob("Unit thumbnails") { ThumbnailsJob(app) },
    DesktopJob("Settings") { SettingsJob(app.settings) },
)


/** The onboarding pages' content, the sample row, the game-system picker and the ambient background. */
@Composable
private fun OnboardingJob(settings: SettingsRepository) {
    // The view model is created once for as long as this job stays composed.
    val vm = remember { OnboardingViewModel(settings) }
    val ambient by vm.ambientBackgroundEnabled.collectAsState()
    val games by vm.supportedGames.collectAsState()
    val selected by vm.selectedRepositoryId.collectAsState()
    val shown by vm.hasShownOnboarding.collectAsState()
    // This is rebuilt on each recomposition from the latest games and selection, with a fresh
    // GameSystemDownloadState. The picker page uses it as index-based item content.
    val card = GameSystemPickerItemContent(games, selected, GameSystemDownloadState(), vm::selectGameSystem)
    // Shared by the compose, game-tracking and core pages. The experimental page formats its rows
    // itself so it can add the badge.
    val line = @Composable { f: OnboardingFeature -> Line("${f.title} — ${f.description}") }
    Box(Modifier.fillMaxSize()) {
        // The background is drawn first in the Box, so the list paints over it, and only while the
        // setting is on.
        if (ambient) AmbientBackground(vm.ambientStyle, Modifier.fillMaxSize())
        LazyColumn(Modifier.fillMaxSize()) {
            // Each page gets a bold item with the enum name, then its own rows. The when covers
            // every OnboardingPage entry, so a new entry needs a branch here.
            vm.pages(showGameSystemPicker = true).forEach { page ->
                item { Text(page.name, Modifier.padding(8.dp), fontWeight = FontWeight.Bold) }
                when (page) {
                    OnboardingPage.WELCOME -> item { Line("${vm.appTitle.value}: ${vm.appSubtitle.value}. ${vm.appDescription.value}") }
                    OnboardingPage.COMPOSE -> {
                        items(vm.composeFeatures.value) { line(it) }
                        item { OnboardingShowcase() }
                    }
                    OnboardingPage.GAME_TRACKING -> items(vm.gameTrackingFeatures.value) { line(it) }
                    OnboardingPage.CORE_FEATURES -> items(vm.coreFeatures.value) { line(it) }
                    OnboardingPage.EXPERIMENTAL -> items(vm.experimentalFeatures.value) {
                        // The badge is added only when it is non-null: title "X", description "Y"
                        // and badge "Beta" give "X — Y (Beta)".
                        Line("${it.title} — ${it.description}" + (it.badgeText?.let { badge -> " ($badge)" } ?: ""))
                    }
                    OnboardingPage.GAME_SYSTEM_PICKER -> {
                        // One item per game; the card gets the index and looks the game up in the
                        // list it was built with.
                        items(games.size, itemContent = card)
                        // selectedRepository() returning null shows "none".
                        item { Line("Picked: ${vm.selectedRepository()?.displayName ?: "none"}", "Clear" to vm::clearGameSystemSelection) }
                    }
                    OnboardingPage.GET_STARTED -> item {
                        // shown follows hasShownOnboarding, so both buttons update this text
                        // through the collected flow.
                        Line("Onboarding shown: $shown", "Get started" to vm::markOnboardingShown, "Reset" to vm::resetOnboarding)
                    }
                }
            }
        }
    }
}

/** The news view model as the News job creates it: app updates for this desktop, alert news for Pro. */
internal fun createNewsViewModel(app: DesktopApp): NewsViewModel =
    NewsViewModel(NewsRepositoryImpl(app.appDatabase.newsDao()), isAndroid = false, isDesktop = true)
        .also { it.initialize(DesktopReportingIdentity().deviceId(), app.proSubscription.subscribed) }

/** The news feed, its group filter and the read marks. */
@Composable
private fun NewsJob(app: DesktopApp) {
    // The same construction as createNewsViewModel, so the job and any other caller build the view
    // model in one way.
    val vm = remember { createNewsViewModel(app) }
    val state by vm.newsState.collectAsState()
    LazyColumn {
        item {
            // An error message takes precedence over loading, and loading takes precedence over
            // the count. The first button uses refreshNews's default window, and the second asks
            // for 365 days.
            Line(
                state.errorMessage ?: if (state.isLoading || state.isRefreshing) "Loading…" else "${state.newsItems.size} items",
                "Last 21 days" to { vm.refreshNews() },
                "Last year" to { vm.refreshNews(days = 365) },
            )
        }
        // null is put in front of the groups so the first button reads "All" and clears the
        // filter: groups ["A", "B"] give the buttons All, A and B. The pairs are spread into
        // Line's vararg.
        item { Line("Groups:", *(listOf<String?>(null) + state.availableGroups).map { (it ?: "All") to { vm.setGroupFilter(it) } }.toTypedArray()) }
        // The rows show the filtered items, while the header counts every item in newsItems, so
        // the two numbers can differ under a group filter.
        items(state.filteredNewsItems) { item ->
            Column {
                // Unread items get a bullet in front of the title.
                Line((if (item.isRead) "" else "• ") + item.title, "Mark read" to { vm.markAsRead(item) })
                // App updates list the general changes, then the platform-specific ones. Alerts
                // show the group (blank when null) and the source URL. Items of any other type
                // show only their title row.
                when (item) {
                    is AppUpdateNewsItem -> (item.changes + item.platformSpecificChanges).forEach { Line("   - $it") }
                    is AlertNewsItem -> Line("   ${item.groupName ?: ""} ${item.sourceUrl}")
                }
            }
        }
    }
}

/** The alerts by group and this device's subscriptions. */
@Composable
private fun AlertsJob(app: DesktopApp) {
    // The stored id is read once; if it is null, initialize is skipped but the settings still
    // load.
    val deviceId = remember { DesktopReportingIdentity().deviceId() }
    // initialize runs before loadNotificationSettings, so the first load already knows the device.
    val vm = remember { NotificationSettingsViewModel(NewsRepositoryImpl(app.appDatabase.newsDao())).also { v -> deviceId?.let { v.initialize(it) }; v.loadNotificationSettings() } }
    val settings by vm.notificationSettings.collectAsState()
    LazyColumn {
        item { Line(if (settings.isLoading) "Loading…" else "Device: ${deviceId ?: "not registered yet"}", "Reload" to vm::loadNotificationSettings) }
        // Groups without a name are headed "Other".
        settings.alertGroups.forEach { group ->
            item { Text(group.name ?: "Other", Modifier.padding(8.dp), fontWeight = FontWeight.Bold) }
            items(group.alerts) { alert ->
                val subscription = alert.subscriptionId
                // Unsubscribe is offered only when the alert is subscribed and has a
                // subscriptionId. A subscribed alert with a null id shows Subscribe.
                Line(
                    "${alert.name}: ${alert.latestTitle ?: ""}",
                    if (alert.isSubscribed && subscription != null) "Unsubscribe" to { vm.unsubscribeFromAlert(alert.id, subscription) }
                    else "Subscribe" to { vm.subscribeToAlert(alert.id) },
                )
            }
        }
    }
}

/** Registration, heartbeat and a test push for this device. */
@Composable
private fun DeviceJob() {
    val service = remember { DeviceService() }
    // This starts from the stored id and is updated by registration and by each heartbeat.
    var deviceId by remember { mutableStateOf(DesktopReportingIdentity().deviceId()) }
    var message by remember { mutableStateOf("") }
    // This is the onSuccess of registration: the id is stored first, so other jobs reading it
    // later get the new value.
    val resolved = { id: String -> storeDeviceId(id); deviceId = id; message = "Registered: $id" }
    Column {
        Line("Device: ${deviceId ?: "not registered"}  $message")
        Line(
            "",
            "Register" to {
                // The argument order differs from the heartbeat's (country before PLATFORM), so
                // keep each call matched to its own signature.
                service.register(
                    null, null, System.getProperty("os.name"), System.getProperty("os.version"), Locale.getDefault().country, PLATFORM,
                    AppCopy.appVersion, DeviceEnvironment.current(isDebugBuild = false), onSuccess = resolved, onFailure = { message = it },
                )
            },
            "Heartbeat" to { sendHeartbeat(service) { message = it; deviceId = DesktopReportingIdentity().deviceId() } },
            "Test push" to { deviceId?.let { service.sendTestPush(it, onSuccess = { message = "Test push sent" }, onFailure = { message = it }) } },
        )
    }
}

/** The remote feature flags the screens read. */
@Composable
private fun FeatureFlagsJob() {
    // The flags come from the shared RemoteFeatureFlags object, so a refresh here or at start
    // updates this list.
    val flags by RemoteFeatureFlags.flags.collectAsState()
    val scope = rememberCoroutineScope()
    LazyColumn {
        // This calls refresh rather than the refreshIfNeeded used at start. The launch is tied to
        // this composable's scope and is cancelled when it leaves the composition.
        item { Line("Last checked: ${RemoteFeatureFlags.lastCheckedDescription()}", "Refresh" to { scope.launch { RemoteFeatureFlags.refresh() } }) }
        // Sorting by key keeps the row order stable across refreshes.
        items(flags.entries.sortedBy { it.key }) { Line("${it.key}: ${it.value}") }
    }
}

/** The minimum version the releases service asks of this platform. */
@Composable
private fun MinVersionJob() {
    // result stays null until a check returns a value; failure is set only by "Check now".
    var result by remember { mutableStateOf<MinVersionChecker.MinVersionResult?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column {
        // A null result shows the last failure, or "Not checked" when there is none.
        Line("This version: ${AppCopy.appVersion}. " + when (val r = result) {
            null -> failure ?: "Not checked"
            MinVersionChecker.MinVersionResult.Ok -> "Up to date"
            is MinVersionChecker.MinVersionResult.UpdateRequired -> "Update to ${r.minVersion}: ${r.message ?: ""} ${r.downloadUrl ?: ""}"
        })
        Line(
            "",
            "Check if due" to { scope.launch { result = MinVersionChecker.checkIfNeeded(PLATFORM) } },
            "Check now" to {
                scope.launch {
                    // The old failure is cleared first, so a successful check doesn't leave a
                    // stale message behind.
                    failure = null
                    // An exception becomes failure text and sets result to null, which makes that
                    // text the one shown.
                    result = runCatching { MinVersionChecker.performCheck(PLATFORM) }
                        .onFailure { failure = "Check failed: ${it.message ?: it::class.simpleName}" }.getOrNull()
                }
            },
            "Reset last check" to MinVersionChecker::resetLastCheck,
        )
    }
}

/** The Pro state (unpaid here) and the meta tabs it gates. */
@Composable
private fun ProJob(app: DesktopApp) {
    val subscribed by app.proSubscription.subscribedFlow.collectAsState()
    Column {
        Line("Pro: $subscribed", "Reload" to app.proSubscription::refresh)
        // Lists each MetaTab entry for which ProGating.requiresPro is true, joined with ", ".
        Line("Meta tabs that need Pro: ${MetaTab.entries.filter { ProGating.requiresPro(it) }.joinToString()}")
    }
}

/** The thumbnail cache, a unit's search or own photo, and the batch search of a catalogue's units. */
@Composable
private fun ThumbnailsJob(app: DesktopApp) {
    // All three view models share app.unitThumbnails. The single and batch searches also share
    // this search service.
    val service = remember { ForcesBackendSearchService(createHttpClient(), appVersion = AppCopy.appVersion) }
    val media = remember { MediaSettingsViewModel(app.unitThumbnails) }
    val single = remember { ThumbnailSearchViewModel(app.unitThumbnails, service) }
    val batch = remember { BatchThumbnailSearchViewModel(app.unitThumbnails, service) }
    // The helper is refreshed once when it is created, and the game-system list is computed from
    // it once.
    val helper = remember { JvmRepositoryHelper().apply { refresh() } }
    val systems = remember(helper) { helper.getFlattenedGameSystems() }
    val stats by media.cacheStatistics.collectAsState()
    val mediaMessage by media.successMessage.collectAsState()
    val mediaError by media.error.collectAsState()
    val unit by single.uiState.collectAsState()
    val progress by batch.uiState.collectAsState()
    var photo by remember { mutableStateOf("") }
    var photoError by remember { mutableStateOf<String?>(null) }
    // Any part left unset falls back to Large, Centered and Circle when the thumbnail is drawn.
    val (shape, size, alignment) = storedThumbnailLook(app.settings)
    LazyColumn {
        item("cache") {
            Line(
                "Cached: ${stats.cachedCount} thumbnails, ${stats.formattedCacheSize()} ${mediaError ?: mediaMessage ?: ""}",
                "Reload" to media::loadCacheStatistics,
                "Clear all" to media::clearAllThumbnails,
            )
        }
        // This item appears only once the single search has a unit name, which happens after a
        // unit's Open button initializes it.
        if (unit.unitName.isNotEmpty()) item("unit") {
            Row(Modifier.padding(4.dp)) {
                SharedUnitThumbnailView(
                    unit.thumbnailData, unit.unitName, size ?: ThumbnailSize.Large, alignment ?: ThumbnailAlignment.Centered, shape ?: ThumbnailShape.Circle,
                )
                Column {
                    Line("${unit.unitName}: ${if (unit.isSearching) "searching…" else unit.searchMessage ?: ""}", "Search" to single::performSearch, "Clear" to single::clearResults)
                    Row {
                        OutlinedTextField(photo, { photo = it }, label = { Text("Photo file") }, singleLine = true)
                        Button({
                            photoError = null
                            // The file's bytes go straight to saveUserProvidedThumbnail. A missing
                            // path, an empty path or an unreadable file throws instead and shows
                            // the message.
                            runCatching { File(photo).readBytes() }.onSuccess(single::saveUserProvidedThumbnail)
                                .onFailure { photoError = "Can't read the photo: ${it.message}" }
                        }) { Text("Use photo") }
                    }
                    photoError?.let { Text(it) }
                }
            }
        }
        item("batch") {
            Line(
                progress.errorMessage ?: if (progress.isSearching) "Batch: ${progress.current}/${progress.total} ${progress.currentUnitName}"
                else progress.result?.let { "Batch: ${it.successfullyFetched} found, ${it.notFound} not found, ${it.alreadyCached} cached, ${it.errors} errors" } ?: "",
            )
        }
        // Items are keyed by repository name, so two systems with the same name would clash.
        items(systems, key = { it.repository.name }) { system ->
            val vm = remember(system) { RepositoryViewModel(helper, system.repository.name) }
            val catalogues by vm.catalogues.collectAsState()
            val units by vm.catalogueDownloadUnits.collectAsState()
            // When GameSystemUtils has no mapping for the repository, the repository name is used
            // as the id.
            val gameSystemId = GameSystemUtils.gameSystemFromAssociatedRepo(system.repository.name)?.name ?: system.repository.name
            val gameSystemName = system.gameSystemName ?: system.repository.name
            Column {
                Line(gameSystemName)
                catalogues.forEach { Line("   $it", "Units" to { vm.loadCatalogueUnitsForDownload(it) }) }
                // units stays null until a catalogue's Units button loads them.
                units?.let { list ->
                    Line(
                        "   ${list.size} units",
                        "Find thumbnails" to { batch.performSearch(list.map { UnitThumbnailRequest(it.unitName, it.catalogueName) }, gameSystemId, gameSystemName) },
                    )
                    // Open points the single search at this unit, which makes the unit item appear
                    // at the top.
                    list.forEach { u -> Line("      ${u.unitName}", "Open" to { single.initialize(u.unitName, u.catalogueName, gameSystemId, gameSystemName) }) }
                }
            }
        }
    }
}
