package com.selvivia.shared.models

import kotlinx.serialization.Serializable

/** The device record the service returns after an update; the app reads its id. */
@Serializable
data class Device(
    val id: String,
)
