/*
 * JVM simulator check: always false, so current() never returns SIMULATOR.
 */
package com.selvivia.forcescore.devices

fun isRunningOnSimulator(): Boolean = false
