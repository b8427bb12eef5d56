/*
 * Holds the minimum interval, in days, between version checks.
 */
package com.selvivia.forcescore.constants

object AppConstants {

    const val MIN_VERSION_CHECK_INTERVAL_DAYS = 7
}
