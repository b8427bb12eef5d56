package com.selvivia.forcescore.analytics

import com.selvivia.forcescore.appdatabase.PendingAnalyticsEventVO
import com.selvivia.shared.AnalyticsEventDTO
import kotlinx.serialization.json.Json

/**
 * Converts a queued [PendingAnalyticsEventVO] into the wire DTO, decoding the
 * stored params JSON back into a string map.
 */
private fun PendingAnalyticsEventVO.toDTO(json: Json): AnalyticsEventDTO = AnalyticsEventDTO(
    deviceId = deviceId,
    name = name,
    params = paramsJson?.let { json.decodeFromString<Map<String, String>>(it) },
    platform = platform,
    appVersion = appVersion,
    occurredAt = occurredAt,
    environment = environment,
)
