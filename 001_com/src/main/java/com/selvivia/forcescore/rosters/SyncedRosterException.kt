/*
 * Base exception carrying only a message; it is open so narrower roster errors can extend it.
 */
package com.selvivia.forcescore.rosters

open class SyncedRosterException(message: String) : Exception(message)
