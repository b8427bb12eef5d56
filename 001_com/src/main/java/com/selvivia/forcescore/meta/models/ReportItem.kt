/*
 * Serializable integer value with an optional colour string, which is null when the input omits
 * it.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class ReportItem(
    val value: Int,
    val hexColor: String? = null
)
