/*
 * Holds a snippet's text, optional colours, and an image resource name that defaults to null.
 */
package com.selvivia.forcescore.compose

data class SnippetTheme(
    val text: String,
    val backgroundColor: String?,
    val foregroundColor: String?,
    val imageResourceName: String? = null
)
