/*
 * Picks the default roster name from a system property.
 */
package com.selvivia.forcescore.viewmodels

fun getDefaultRosterName(): String = if (isDebugMode()) "Debug Roster" else ""
/**
 * Only the exact value "true" turns it on; if the property is unset, this is false.
 */
fun isDebugMode(): Boolean = System.getProperty("forces.debug") == "true"
