package com.selvivia.forcescore.settings

/**
 * App-wide accessor for the anonymous-reporting consent flag.
 *
 * Reads the persisted settings on every call. Default is `true` (opt-out).
 */
object ReportingConsent {

    /**
     * A new SettingsStore is built on every call, and nothing is cached here.
     */
    fun isGranted(): Boolean = SettingsStore().getBool("options.shareAnonymousData", SettingsDefaults.SHARE_ANONYMOUS_DATA)
}
