package com.selvivia.shared

import kotlinx.serialization.Serializable

/** A batch of queued analytics events, posted in one request. */
@Serializable
data class AnalyticsEventBatchDTO(
    val events: List<AnalyticsEventDTO>,
)
