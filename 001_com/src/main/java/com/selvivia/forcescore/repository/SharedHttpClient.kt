package com.selvivia.forcescore.repository

import io.ktor.client.HttpClient

/**
 * Lazily constructed, process-wide shared [HttpClient], created on first use.
 */
val sharedHttpClient: HttpClient by lazy { createHttpClient() }
