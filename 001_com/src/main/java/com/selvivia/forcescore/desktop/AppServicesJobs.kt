package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags

/**
 * The app services that run at the start without a screen of their own: the remote feature flags
 * that the screens read are refreshed, and analytics events queued while offline are sent.
 */
suspend fun startAppServices(analytics: AnalyticsService = AnalyticsService()) {
    RemoteFeatureFlags.refreshIfNeeded()
    analytics.flushPending()
}
