package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

/**
 * Private top-level, so only this file can build it or use its generated serializer.
 */
@Serializable
private data class DownloadTarget(val url: String, val version: String)
