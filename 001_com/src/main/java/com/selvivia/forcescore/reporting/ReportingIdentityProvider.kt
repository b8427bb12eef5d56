/*
 * Supplies nullable reporter, device and auth identifiers; authToken returns null unless
 * overridden.
 */
package com.selvivia.forcescore.reporting

interface ReportingIdentityProvider {
    fun reporterId(): String?
    fun deviceId(): String?
    fun authToken(): String? = null
}
