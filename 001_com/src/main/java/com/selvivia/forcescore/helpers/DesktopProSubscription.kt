package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.utils.BuildConfiguration
import com.selvivia.forcesmodels.GameSystem
import java.time.LocalDate
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop entitlement store, keeping the RC device tier and the account tier
 * as separate flags persisted in [Preferences].
 */
class DesktopProSubscription(
    private val prefs: Preferences = Preferences.userRoot().node("forces/pro"),
) : ProSubscription {

    /**
     * These keys are shared with any other reader of the same Preferences node, so renaming one
     * orphans stored values.
     */
    private companion object {
        // Legacy single-flag key, still written for old readers
        const val KEY_LEGACY_SUBSCRIBED = "subscribed"
        const val KEY_RC_ACTIVE = "rcProActive"
        const val KEY_ACCOUNT_ACTIVE = "accountProActive"
        const val KEY_LAST_CHECK = "lastStatusCheckDate"
    }

    /**
     * The ID is generated only on first run, then persisted so it stays the same across launches.
     */
    val appUserId: String = prefs.get("appUserId", null)
        ?: UUID.randomUUID().toString().also { prefs.put("appUserId", it) }

    private var state: ProEntitlementState

    private val _subscribedFlow: MutableStateFlow<Boolean>
    val subscribedFlow: StateFlow<Boolean>

    /**
     * The transition reset must run before loadState so the cleared values are what gets loaded.
     */
    init {
        // Sentinel to detect sandbox→production transitions
        val wasPrerelease = prefs.getBoolean("wasPrerelease", BuildConfiguration.prerelease)
        val isNowProduction = !BuildConfiguration.prerelease

        // On first run the sentinel defaults to the current build flag, so a fresh production
        // install is not treated as a transition.
        if (wasPrerelease && isNowProduction) {
            // Sandbox→Production: clear all cached subscription state
            prefs.putBoolean(KEY_LEGACY_SUBSCRIBED, false)
            prefs.putBoolean(KEY_RC_ACTIVE, false)
            prefs.putBoolean(KEY_ACCOUNT_ACTIVE, false)
            // Removing the date makes needsStatusCheck return true on the next call.
            prefs.remove(KEY_LAST_CHECK)
            println("DesktopProSubscription: sandbox→production transition detected, cleared cached subscription state")
        }

        // The sentinel is rewritten on every launch, so the reset fires only once per transition.
        prefs.putBoolean("wasPrerelease", BuildConfiguration.prerelease)

        state = loadState()
        _subscribedFlow = MutableStateFlow(state.subscribed)
        subscribedFlow = _subscribedFlow.asStateFlow()
    }

    private fun loadState(): ProEntitlementState {
        // Migration is decided by whether the RC key exists, not by its value. After any
        // applyState the key always exists, so the legacy branch runs at most until the first
        // write.
        val migrated = prefs.get(KEY_RC_ACTIVE, null) != null
        return if (migrated) {
            ProEntitlementState(
                rcProActive = prefs.getBoolean(KEY_RC_ACTIVE, false),
                accountProActive = prefs.getBoolean(KEY_ACCOUNT_ACTIVE, false),
            )
        } else {
            // One-shot migration from the legacy v1 flag.
            ProEntitlementState(
                rcProActive = prefs.getBoolean(KEY_LEGACY_SUBSCRIBED, false),
            )
        }
    }

    /**
     * Memory, both tier keys, the legacy key and the flow are updated together. StateFlow skips
     * emission when subscribed is unchanged.
     */
    private fun applyState(newState: ProEntitlementState) {
        state = newState
        prefs.putBoolean(KEY_RC_ACTIVE, newState.rcProActive)
        prefs.putBoolean(KEY_ACCOUNT_ACTIVE, newState.accountProActive)
        // Keep legacy key in sync for any old readers.
        prefs.putBoolean(KEY_LEGACY_SUBSCRIBED, newState.subscribed)
        _subscribedFlow.value = newState.subscribed
    }

    /** Setting records the device (RC) result. */
    override var subscribed: Boolean
        get() = state.subscribed
        set(value) { applyState(state.withRcResult(value)) }

    /** Adopt the account-tier claim. */
    fun adoptAccountPro(active: Boolean?) { applyState(state.adoptingAccountPro(active)) }

    /** Persist a definitive account-tier verdict. */
    fun applyAccountProVerdict(active: Boolean) { applyState(state.withAccountProResult(active)) }

    /** Clear the cached account claim (sign-out). */
    fun clearAccountPro() { applyState(state.clearedForSignOut()) }

    /**
     * Both checks ignore which game system is passed.
     */
    override fun limitedGameSystem(gameSystem: GameSystem): Boolean = !subscribed
    override fun canLoadGameSystem(gameSystem: GameSystem): Boolean = subscribed


    /** Get stored last status check date string, or null */
    fun getLastStatusCheckDate(): String? = prefs.get(KEY_LAST_CHECK, null)

    /** Check if we need to perform a status check today */
    fun needsStatusCheck(): Boolean = getLastStatusCheckDate() != LocalDate.now().toString()

    /** Record that a status check was performed for today */
    fun recordStatusCheck() { prefs.put(KEY_LAST_CHECK, LocalDate.now().toString()) }

    /** Reload subscription status from persistent storage. */
    override fun refresh() { applyState(loadState()) }

    /** Clear cached subscription status and last check date */
    fun resetCachedStatus() {
        // Both tiers return to their defaults, and removing the date forces a fresh status check.
        applyState(ProEntitlementState())
        prefs.remove(KEY_LAST_CHECK)
    }

    override val notSubscribed: Boolean
        get() = super.notSubscribed
}
