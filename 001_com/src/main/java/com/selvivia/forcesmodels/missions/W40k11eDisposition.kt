package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * A Force Disposition. [id] is its key, [name] its display name and [text]
 * optional descriptive copy (empty when absent from the serialized data).
 */
@Serializable
data class W40k11eDisposition(
    val id: String,
    val name: String,
    val text: String = "",
)
