/*
 * Subclass of SyncedRosterException, so handlers that catch the base type also catch this one.
 */
package com.selvivia.forcescore.rosters

class SyncedRosterQuotaException(message: String) : SyncedRosterException(message)
