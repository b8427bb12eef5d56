package com.selvivia.shared

import kotlinx.serialization.Serializable

/** One analytics event as the app server receives it. */
@Serializable
data class AnalyticsEventDTO(
    val deviceId: String? = null,
    val name: String,
    val params: Map<String, String>? = null,
    val platform: String,
    val appVersion: String? = null,
    val occurredAt: Long,
    val environment: String? = null,
)
