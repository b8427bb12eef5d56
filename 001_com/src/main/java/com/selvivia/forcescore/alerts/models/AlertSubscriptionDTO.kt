/*
 * Serializable record pairing a device id with an alert id; id may be null.
 */
package com.selvivia.forcescore.alerts.models

import kotlinx.serialization.Serializable

@Serializable
data class AlertSubscriptionDTO(
    val id : String? = null,
    val deviceid : String = "",
    val alertid : String = ""
)
