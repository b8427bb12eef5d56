/*
 * Rule record whose description may be null and whose image strings default to empty.
 */
package com.selvivia.forcescore.compose.forcelist

internal data class ElevatedRule(
    val name: String,
    val description: String?,
    val images: List<String> = emptyList()
)
