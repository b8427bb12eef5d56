package com.selvivia.bsparse.vo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A game system `<profileType>`, the kind of profile its characteristics belong to. */
@Serializable
@SerialName("profileType")
data class ProfileTypeVO(
    val id: String = "",
    val name: String = "",
)
