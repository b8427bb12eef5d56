package com.selvivia.shared

import kotlinx.serialization.Serializable

/** Body of the device update request, used for registration and heartbeat. */
@Serializable
data class UpdateDeviceDTO(
    val deviceId: String? = null,
    val pushkitToken: String? = null,
    val fcmToken: String? = null,
    val osName: String,
    val osVersion: String,
    val platform: String? = null,
    val appVersion: String? = null,
    val environment: String? = null,
    val regionCode: String? = null,
)
