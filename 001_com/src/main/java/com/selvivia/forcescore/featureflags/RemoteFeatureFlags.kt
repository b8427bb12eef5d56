package com.selvivia.forcescore.featureflags

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcescore.utils.toRelativeTimeString
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Client for the backend-served feature flags.
 *
 * Callers trigger [refreshIfNeeded]; UI reads the cached map synchronously
 * via [isEnabled].
 *
 * Behaviour:
 *  - [refreshIfNeeded] throttles to one GET per [minRefreshIntervalMillis].
 *  - Successful responses replace the in-memory map and persist to
 *    [SettingsStore] so the next cold start has the last-known flags before
 *    the network call lands.
 *  - Network failures keep the last-known map intact.
 *  - [invalidate] forces the next [refreshIfNeeded] to fetch.
 *  - [resetForTesting] returns module state to a deterministic baseline,
 *    including the test overrides installed by [setFlagsForTesting] and the
 *    storage-IO swap-ins.
 */
object RemoteFeatureFlags {

    private const val BASE_URL = "https://www.flag-host.example"
    private const val FLAGS_PATH = "/api/feature-flags"

    private const val CACHE_KEY = "remoteFeatureFlagsCache"
    private const val LAST_FETCH_KEY = "remoteFeatureFlagsLastFetch"

    /** 15 min. */
    private const val DEFAULT_REFRESH_INTERVAL_MILLIS = 15L * 60L * 1000L

    /** Minimum time between fetches in [refreshIfNeeded]. */
    var minRefreshIntervalMillis: Long = DEFAULT_REFRESH_INTERVAL_MILLIS

    /**
     * Created on first use only, so a test that sets clientOverride never builds the real client.
     */
    private val defaultClient: HttpClient by lazy { createHttpClient() }
    // Test-only client injection; `internal` keeps it out of the public API.
    internal var clientOverride: HttpClient? = null
    private fun getClient(): HttpClient = clientOverride ?: defaultClient

    // `SupervisorJob` so a single launched coroutine failing does not cancel
    // the scope and break subsequent re-auth hooks. `Dispatchers.Default` keeps
    // the work off the UI thread.
    private val authChangeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Default clock — wraps [Clock.System.now]. Tests swap this out via the
    // `internal` `nowMillis` var below.
    private val systemNowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() }

    private val settingsStoreReader: (key: String) -> String = { key ->
        SettingsStore().getString(key, "")
    }
    private val settingsStoreWriter: (key: String, value: String) -> Unit = { key, value ->
        SettingsStore().setString(key, value)
    }
    private val networkFetcher: suspend (authToken: String?) -> Boolean = { token ->
        fetch(token)
    }

    // Swappable for tests; restored by [resetForTesting].
    internal var nowMillis: () -> Long = systemNowMillis
    internal var readCacheEntry: (key: String) -> String = settingsStoreReader
    internal var writeCacheEntry: (key: String, value: String) -> Unit = settingsStoreWriter
    internal var fetcher: suspend (authToken: String?) -> Boolean = networkFetcher

    // Live map of flag key -> resolved state. Seeded from the cache on
    // first access.
    private val _flags = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    // Epoch millis of the last successful fetch; `null` if never.
    private val _lastFetchedAt = MutableStateFlow<Long?>(null)

    // True once we have tried the disk read at least once. Without this, every
    // accessor would re-read the cache.
    private var loadedFromDisk = false

    // One-shot override that lets the next [refreshIfNeeded] bypass
    // [minRefreshIntervalMillis]; cleared after a successful fetch.
    private var throttleSuspended = false

    /** Most recent visibility map. Empty until the first success or seed. */
    val flags: StateFlow<Map<String, Boolean>>
        get() {
            // Hydrating here means the first collector already sees the cached flags rather than
            // the empty initial value.
            ensureLoaded()
            return _flags.asStateFlow()
        }

    /** Last successful fetch wall-clock in epoch millis; `null` if never. */
    val lastFetchedAt: StateFlow<Long?>
        get() {
            ensureLoaded()
            return _lastFetchedAt.asStateFlow()
        }

    /**
     * Synchronous visibility check by flag key. Returns `false` for unknown
     * keys so the default is always "hide the surface" — backends must
     * explicitly opt clients in.
     */
    fun isEnabled(key: String): Boolean {
        ensureLoaded()
        // The lookup yields null for unknown keys. Comparing with true turns that into false.
        return _flags.value[key] == true
    }

    /** Same as reading [flags].value. */
    fun currentFlags(): Map<String, Boolean> {
        ensureLoaded()
        return _flags.value
    }

    /** Reactive feed of [flags]. */
    @NativeCoroutines
    fun observeFlags(): Flow<Map<String, Boolean>> = flags

    /** Epoch millis of the last successful fetch; `null` if never. */
    fun lastFetchedAtMillis(): Long? {
        ensureLoaded()
        return _lastFetchedAt.value
    }

    /**
     * Human-readable description of the last fetch: `"never"` if no fetch
     * has succeeded, otherwise the relative time from [toRelativeTimeString].
     */
    fun lastCheckedDescription(): String = describeLastChecked(lastFetchedAtMillis())

    /** Pure formatter split out of [lastCheckedDescription]. */
    fun describeLastChecked(millis: Long?): String =
        millis?.toRelativeTimeString() ?: "never"

    /**
     * Refresh the visibility map from the server, throttled by
     * [minRefreshIntervalMillis] unless [invalidate] was called.
     *
     * Returns the (possibly unchanged) map once any fetch settles.
     */
    suspend fun refreshIfNeeded(authToken: String? = null): Map<String, Boolean> {
        ensureLoaded()
        // A null timestamp maps to 0, the "never fetched" sentinel checked below.
        val lastFetch = _lastFetchedAt.value ?: 0L
        val now = nowMillis()
        val elapsed = now - lastFetch
        // A zero timestamp means never fetched, so the first call always goes to the network. A
        // negative elapsed (the clock moved back past the stored fetch time) also counts as
        // unthrottled. Example: with the default 900000 ms interval, a fetch at 1000 and a call at
        // 500000 gives an elapsed time of 499000, which is throttled.
        val throttled = lastFetch != 0L && elapsed >= 0L && elapsed < minRefreshIntervalMillis
        if (throttled && !throttleSuspended) {
            // Within the throttle window: serve the cached map.
            return _flags.value
        }
        // On failure the suspension is kept, so an invalidated refresh retries on the next call.
        val success = fetcher(authToken)
        if (success) {
            // A successful fetch consumes the suspension; failures keep it
            // live so the next call retries.
            throttleSuspended = false
        }
        return _flags.value
    }

    /**
     * Force a server fetch, bypassing the throttle. Network errors and
     * non-2xx responses keep the last-known map.
     */
    suspend fun refresh(authToken: String? = null): Map<String, Boolean> {
        ensureLoaded()
        // Ignores the result and leaves throttleSuspended as it was, so an earlier invalidate
        // still makes the next refreshIfNeeded fetch.
        fetcher(authToken)
        return _flags.value
    }

    /**
     * GETs the flags endpoint. Every parse / network exception is logged
     * and surfaced as `false`.
     *
     * The bearer token is optional; anonymous fetches send no
     * `Authorization` header.
     */
    private suspend fun fetch(authToken: String?): Boolean {
        return try {
            val response = getClient().get("$BASE_URL$FLAGS_PATH") {
                header("Accept", "application/json")
                // Blank tokens are treated the same as null, so they never produce an empty
                // "Bearer " header.
                if (!authToken.isNullOrBlank()) {
                    header("Authorization", "Bearer $authToken")
                }
            }
            applyResponse(
                isSuccess = response.status.isSuccess(),
                statusCode = response.status.value,
                body = response.bodyAsText(),
            )
        } catch (e: Exception) {
            ForcesLog.d("[RemoteFeatureFlags] refresh failed: ${e.message}")
            false
        }
    }

    /**
     * Network-free response-handling step extracted from [fetch]. Three outcomes:
     *
     *  - `isSuccess=true` + parseable body → replace [_flags], persist, return `true`.
     *  - `isSuccess=true` + unparseable body → keep last-known map, return `false`.
     *  - `isSuccess=false` → keep last-known map, return `false`.
     */
    internal fun applyResponse(isSuccess: Boolean, statusCode: Int, body: String): Boolean {
        if (!isSuccess) {
            ForcesLog.d("[RemoteFeatureFlags] HTTP $statusCode — keeping cached flags")
            return false
        }
        // A null result means the body was not a recognised flag payload.
        val parsed = FeatureFlagResponseParser.parse(body) ?: run {
            ForcesLog.d("[RemoteFeatureFlags] unrecognised response body — keeping cached flags")
            return false
        }
        // The whole map is replaced. A key missing from the new response is dropped and then reads
        // as disabled.
        _flags.value = parsed
        persist(parsed)
        ForcesLog.d("[RemoteFeatureFlags] refreshed ${parsed.size} flag(s)")
        return true
    }

    /**
     * Force the next [refreshIfNeeded] to fetch, ignoring the throttle.
     */
    fun invalidate() {
        throttleSuspended = true
    }

    /**
     * Auth-change hook. Launches [refreshNowAfterAuthChange] on a background
     * scope so the caller never blocks on the network.
     */
    fun refreshAfterAuthChange(authToken: String? = null) {
        // Fire-and-forget: the caller gets no result. A failure stays inside the supervised scope
        // and does not cancel later launches.
        authChangeScope.launch {
            refreshNowAfterAuthChange(authToken)
        }
    }

    /**
     * Inner step of [refreshAfterAuthChange] — invalidates the throttle,
     * then runs [refreshIfNeeded] with the caller-supplied token.
     */
    internal suspend fun refreshNowAfterAuthChange(authToken: String?) {
        invalidate()
        refreshIfNeeded(authToken)
    }

    /**
     * Test-only seam — directly set the in-memory map.
     */
    internal fun setFlagsForTesting(flags: Map<String, Boolean>) {
        // Marking the store as loaded stops a later accessor from overwriting the test map with
        // the disk cache.
        loadedFromDisk = true
        _flags.value = flags
    }

    /**
     * Test-only reset to a deterministic baseline.
     *
     * Restores all fields: empty flags, never-fetched, throttle not
     * suspended, throttle interval at default, real clock, real storage IO,
     * real fetcher, default client and ready to be hydrated on the next read.
     */
    internal fun resetForTesting() {
        // Clearing this flag makes the next accessor re-read storage through the restored reader.
        loadedFromDisk = false
        throttleSuspended = false
        _flags.value = emptyMap()
        _lastFetchedAt.value = null
        minRefreshIntervalMillis = DEFAULT_REFRESH_INTERVAL_MILLIS
        nowMillis = systemNowMillis
        readCacheEntry = settingsStoreReader
        writeCacheEntry = settingsStoreWriter
        fetcher = networkFetcher
        clientOverride = null
    }

    // MARK: - Persistence

    // Hydrates [_flags] / [_lastFetchedAt] on first read after process start.
    // Idempotent — guarded by [loadedFromDisk].
    private fun ensureLoaded() {
        if (loadedFromDisk) return
        // Set before the read so a failing or unparseable cache is tried only once per process. In
        // that case the map stays empty and the timestamp stays null.
        loadedFromDisk = true
        val cached = try {
            readCacheEntry(CACHE_KEY)
        } catch (e: Exception) {
            ForcesLog.d("[RemoteFeatureFlags] cache read failed: ${e.message}")
            ""
        }
        // A blank entry means nothing was cached, so the parser is skipped. A body that fails to
        // parse keeps the current map.
        if (cached.isNotBlank()) {
            FeatureFlagResponseParser.parse(cached)?.let { _flags.value = it }
        }
        val ts = readLastFetch()
        // A missing or non-numeric stored value reads as 0 and is exposed as "never fetched".
        _lastFetchedAt.value = ts.takeIf { it != 0L }
    }

    private fun persist(flags: Map<String, Boolean>) {
        // The in-memory timestamp is updated even if the write below throws. Throttling then still
        // applies for this process, but the next cold start sees the older stored time.
        val now = nowMillis()
        _lastFetchedAt.value = now
        try {
            // `Map<String, Boolean>.toString()` produces Kotlin syntax
            // (`{key=true}`) that the parser can't decode; the explicit
            // `JsonObject` writes valid JSON.
            val obj = JsonObject(flags.mapValues { (_, v) -> JsonPrimitive(v) as JsonElement })
            // JsonObject.toString emits JSON that ensureLoaded can parse back.
            val jsonString = obj.toString()
            writeCacheEntry(CACHE_KEY, jsonString)
            // Written after the flag cache. If the cache write throws, the stored timestamp is not
            // advanced either.
            writeCacheEntry(LAST_FETCH_KEY, now.toString())
        } catch (e: Exception) {
            ForcesLog.d("[RemoteFeatureFlags] cache write failed: ${e.message}")
        }
    }

    private fun readLastFetch(): Long =
        try {
            readCacheEntry(LAST_FETCH_KEY).toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        }
}
