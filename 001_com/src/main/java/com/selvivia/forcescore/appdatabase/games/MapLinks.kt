/*
 * Builds map search links from an address, trimmed and percent-encoded as a query value.
 */
package com.selvivia.forcescore.appdatabase.games

import io.ktor.http.encodeURLQueryComponent

object MapLinks {
    fun appleMapsUrlOrNull(address: String?): String? =
        encodedOrNull(address)?.let { "https://maps.apple.com/?q=$it" }

    fun googleMapsUrlOrNull(address: String?): String? =
        encodedOrNull(address)?.let { "https://www.google.com/maps/search/?api=1&query=$it" }

    private fun encodedOrNull(address: String?): String? {
        val trimmed = address?.trim().orEmpty()
        // Whitespace-only input also returns null, so no link is built with an empty query.
        if (trimmed.isEmpty()) return null
        return trimmed.encodeURLQueryComponent(encodeFull = true)
    }
}
