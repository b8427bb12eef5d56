/*
 * Declares the alert data contract: a Flow of alert arrays to observe, plus suspend calls that
 * fetch alerts and a device's subscriptions, subscribe, or unsubscribe.
 */
package com.selvivia.forcescore.alerts.repository

import com.selvivia.forcescore.alerts.models.AlertDTO
import com.selvivia.forcescore.alerts.models.AlertSubscriptionDTO
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlinx.coroutines.flow.Flow

@Suppress("unused")
interface AlertsRepository {
    @NativeCoroutines
    fun observeAlerts() : Flow<Array<AlertDTO>>

    @Throws(Exception::class)
    suspend fun getAlerts() : List<AlertDTO>

    @Throws(Exception::class)
    suspend fun getAlertSubscriptions(deviceId : String) : List<AlertSubscriptionDTO>

    @Throws(Exception::class)
    suspend fun subscribe(deviceId: String, alertId: String): AlertSubscriptionDTO

    /**
     * Takes the subscription's own id, not the device or alert id.
     */
    @Throws(Exception::class)
    suspend fun unsubscribe(subscriptionId: String): Unit
}
