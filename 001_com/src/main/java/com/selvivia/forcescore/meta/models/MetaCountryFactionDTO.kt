/*
 * Serializable name-and-count pair; absent fields decode to an empty name and zero.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

@Serializable
data class MetaCountryFactionDTO(
    val name: String = "",
    val count: Int = 0
)
