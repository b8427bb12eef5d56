/*
 * Serializable record pairing a keyword with body text and color strings, plus optional extra
 * keywords, link and resource names.
 */
package com.selvivia.forcescore.models

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from decoded input.
 */
@Serializable
data class KeywordDetectedSnippet(
    val keyword: String,
    val keywords: List<String>? = null,
    val body: String,
    val iconName: String? = null,
    val backgroundColor: String,
    val foregroundColor: String,
    val link: String? = null,
    val imageResourceName: String? = null,
)
