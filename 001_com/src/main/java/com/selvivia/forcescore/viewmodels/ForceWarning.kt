/*
 * Pairs a warning message with an optional suggestion, which defaults to null.
 */
package com.selvivia.forcescore.viewmodels

data class ForceWarning(
    val message: String,
    val suggestion: String? = null
)
