package com.selvivia.forcesmodels.helpers

/**
 * Platform-specific device interaction (haptics etc.).
 */
abstract class DeviceHelper {
    /**
     * Each platform supplies its own haptic feedback; callers get no result back.
     */
    abstract fun buzz()
}
