package com.selvivia.forcescore.devices

/**
 * The JVM target has no simulator, so this is always false.
 */
actual fun isRunningOnSimulator(): Boolean = false
