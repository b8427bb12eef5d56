/*
 * Holds lists of text strings grouped by game system, plus keyword snippets, as one record that
 * kotlinx.serialization can decode or encode.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.models.KeywordDetectedSnippet
import kotlinx.serialization.Serializable

/**
 * The last three lists default to empty, so input lacking those keys still decodes, while every
 * other field has no default and must be present.
 */
@Serializable
data class UselessKnowledgeFile(
    val pro: List<String>,
    val keywordDetectedSnippets: List<KeywordDetectedSnippet>,
    val warhammerAgeOfSigmar: List<String>,
    val warhammer40K: List<String>,
    val universal: List<String>,
    val middleEarth: List<String>,
    val theOldWorld: List<String>,
    val bloodBowl: List<String>,
    val trenchCrusade: List<String> = emptyList(),
    val aiLoadingStrings: List<String> = emptyList(),
    val w40k11eMottos: List<String> = emptyList()
)
