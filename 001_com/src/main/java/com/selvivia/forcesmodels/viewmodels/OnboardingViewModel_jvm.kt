/*
 * Persists the onboarding-shown flag in the Java Preferences user node forces/onboarding. It
 * returns false and ignores failures when storage cannot be read or written.
 */
package com.selvivia.forcesmodels.viewmodels

import java.util.prefs.Preferences

private val onboardingPrefs = Preferences.userRoot().node("forces/onboarding")

fun loadOnboardingShownState(): Boolean =
    try {
        onboardingPrefs.getBoolean("onboarding_shown", false)
    } catch (_: Exception) {
        false
    }

fun saveOnboardingShownState(shown: Boolean) {
    try {
        onboardingPrefs.putBoolean("onboarding_shown", shown)
    } catch (_: Exception) {
        // Preferences unavailable — acceptable fallback
    }
}
