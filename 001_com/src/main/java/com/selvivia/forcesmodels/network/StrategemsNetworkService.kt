package com.selvivia.forcesmodels.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout

fun createHttpClient(): HttpClient = HttpClient(CIO) {
    engine {
        requestTimeout = 30000L
    }
    install(HttpTimeout) {
        requestTimeoutMillis = 30000L
        connectTimeoutMillis = 10000L
        socketTimeoutMillis = 30000L
    }
    install(HttpRequestRetry) {
        // Server error (5xx) responses get up to three retries, spaced by exponentially growing
        // delays.
        retryOnServerErrors(3)
        exponentialDelay()
    }
    followRedirects = true
}
