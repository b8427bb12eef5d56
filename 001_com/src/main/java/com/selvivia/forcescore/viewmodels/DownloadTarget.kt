package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

/**
 * An archive URL to download and the version it installs.
 */
@Serializable
data class DownloadTarget(val url: String, val version: String)
