/*
 * Builds a Ktor CIO client with timeouts, exponential-backoff retries on server errors, lenient
 * JSON decoding and the StubHosts plugin, and shares one lazily created instance.
 */
package com.selvivia.forcescore.repository

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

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
        // Server-error responses are retried up to three times.
        retryOnServerErrors(3)
        exponentialDelay()
    }
    install(ContentNegotiation) {
        // Unknown response fields are ignored instead of failing deserialization.
        json(Json { ignoreUnknownKeys = true })
    }
    install(StubHosts.plugin)
    followRedirects = true
}

/**
 * Lazily constructed, process-wide shared [HttpClient], created on first use.
 */
val sharedHttpClient: HttpClient by lazy { createHttpClient() }

/**
 * The property's JVM getter is also named getSharedHttpClient, so this JVM name keeps the two
 * signatures from clashing.
 */
@JvmName("sharedHttpClientOf")
fun getSharedHttpClient(): HttpClient = sharedHttpClient
