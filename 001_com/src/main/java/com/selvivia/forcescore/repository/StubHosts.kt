package com.selvivia.forcescore.repository

import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.Url
import io.ktor.http.encodedPath

/**
 * The one setting that points every outside host at the replacement server in stubs/ (see README).
 *
 * With the JVM property `forces.hosts` set, e.g. `-Dforces.hosts=http://127.0.0.1:8787`, a request for
 * `https://api.github.com/repos/o/r` goes to `http://127.0.0.1:8787/api.github.com/repos/o/r`: the original
 * host becomes the first path segment. Unset, nothing changes.
 */
object StubHosts {
    const val PROPERTY = "forces.hosts"

    private val base: Url?
        get() = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let { Url(it.trimEnd('/')) }

    /** For callers that open URLs without ktor (the map tile factory). */
    fun url(original: String): String {
        val b = base ?: return original
        val u = Url(original)
        return b.toString().trimEnd('/') + "/" + u.host + u.encodedPath
    }

    val plugin = createClientPlugin("StubHosts") {
        onRequest { request, _ ->
            val b = base ?: return@onRequest
            if (request.url.host == b.host && request.url.port == b.port) return@onRequest
            val host = request.url.host
            val path = request.url.encodedPath
            request.url.protocol = b.protocol
            request.url.host = b.host
            request.url.port = b.port
            request.url.encodedPath = "/$host" + if (path.startsWith("/")) path else "/$path"
        }
    }
}
