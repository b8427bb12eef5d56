package com.selvivia.forcesmodels.helpers

/**
 * Platform-specific current device helper
 */
abstract class CurrentDeviceHelper {
    /**
     * Get current device ID
     */
    abstract fun currentDeviceId(): String?

    /**
     * Set current device ID
     */
    abstract fun setCurrentDeviceId(id: String)
}
