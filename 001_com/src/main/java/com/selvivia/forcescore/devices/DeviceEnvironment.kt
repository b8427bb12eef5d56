package com.selvivia.forcescore.devices

/**
 * Detected runtime environment of the device. [apiValue] is the wire value
 * sent for each environment.
 */
enum class DeviceEnvironment(val apiValue: String) {
    PRODUCTION("production"),
    SIMULATOR("simulator"),
    DEBUG("debug");

    companion object {
        /**
         * Resolve the current environment. A simulator takes precedence over
         * the debug flag.
         *
         * @param isDebugBuild Whether the host app is a debug build.
         */
        fun current(isDebugBuild: Boolean): DeviceEnvironment {
            return when {
                // Checked before the debug flag, so a debug build running on a simulator reports
                // SIMULATOR, not DEBUG.
                isRunningOnSimulator() -> SIMULATOR
                isDebugBuild -> DEBUG
                else -> PRODUCTION
            }
        }
    }
}
