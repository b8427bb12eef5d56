/*
 * Pairs an asset name with its download URL, for kotlinx.serialization decoding.
 */
package com.selvivia.forcescore.viewmodels

import kotlinx.serialization.Serializable

@Serializable
data class GitHubAsset(
    val name: String,
    val browser_download_url: String
)
