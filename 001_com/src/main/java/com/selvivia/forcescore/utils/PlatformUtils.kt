package com.selvivia.forcescore.utils

/**
 * Util functions to determine the platform code is running on
 */
object PlatformUtils {
    /**
     * One instance is shared for the lifetime of the object.
     */
    private val platformInfo = PlatformInfo()

    /**
     * Checks if the current running platform is iOS.
     */
    fun isIOS(): Boolean {
        // Exact string match. The desktop name "Desktop (...)" never equals "iOS" or "Android".
        return platformInfo.getPlatformName() == "iOS"
    }

    /**
     * Checks if the current running platform is Android.
     */
    fun isAndroid(): Boolean {
        return platformInfo.getPlatformName() == "Android"
    }

    /**
     * Get the OS version string
     */
    fun getOsVersion(): String = platformInfo.getOsVersion()

    /**
     * Check if running on iOS 15 or later
     */
    fun isIOS15OrLater(): Boolean = isIOS() && platformInfo.isOsVersionAtLeast(major = 15)

    /**
     * Check if running on iOS 16 or later
     */
    fun isIOS16OrLater(): Boolean = isIOS() && platformInfo.isOsVersionAtLeast(major = 16)

    /**
     * Check if running on iOS 17 or later
     */
    fun isIOS17OrLater(): Boolean = isIOS() && platformInfo.isOsVersionAtLeast(major = 17)

    /**
     * Check if running on iOS 26 or later
     */
    fun isIOS26OrLater(): Boolean = isIOS() && platformInfo.isOsVersionAtLeast(major = 26)

    /**
     * Check if running on Android 12 or later
     */
    fun isAndroid12OrLater(): Boolean = isAndroid() && platformInfo.isOsVersionAtLeast(major = 12)

    /**
     * Check if running on Android 13 or later
     */
    fun isAndroid13OrLater(): Boolean = isAndroid() && platformInfo.isOsVersionAtLeast(major = 13)

    /**
     * Check if running on Android 14 or later
     */
    fun isAndroid14OrLater(): Boolean = isAndroid() && platformInfo.isOsVersionAtLeast(major = 14)

    /**
     * Check if platform supports the modern UI (iOS 15+ or Android 12+)
     */
    fun shouldUseModernUI(): Boolean {
        // Same result as isIOS15OrLater() || isAndroid12OrLater(). Keep the thresholds in step
        // with those checks.
        return when {
            isIOS() -> platformInfo.isOsVersionAtLeast(major = 15)
            // Reached only when the platform is not iOS.
            isAndroid() -> platformInfo.isOsVersionAtLeast(major = 12)
            else -> false
        }
    }
}
