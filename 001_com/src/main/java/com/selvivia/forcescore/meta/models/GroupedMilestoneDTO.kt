/*
 * Carries a date and a name as two serializable strings.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class GroupedMilestoneDTO(
    val date: String = "",
    val name: String = "",
)
