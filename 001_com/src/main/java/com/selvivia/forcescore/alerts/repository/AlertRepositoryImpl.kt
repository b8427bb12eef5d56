/*
 * Fetches alerts and a device's alert subscriptions from an HTTP backend, using one client from
 * createHttpClient and a fixed base URL. getAlerts stores each fetched array in a state flow that
 * observeAlerts exposes, so observers see an empty array until the first fetch succeeds. The
 * subscription calls never touch that flow.
 */
package com.selvivia.forcescore.alerts.repository

import com.selvivia.forcescore.alerts.models.AlertDTO
import com.selvivia.forcescore.alerts.models.AlertSubscriptionDTO
import com.selvivia.forcescore.repository.createHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AlertRepositoryImpl : AlertsRepository {

    /**
     * StateFlow compares values with equals, and arrays compare by identity, so each getAlerts
     * emits to observers even when the contents match the previous fetch.
     */
    private val alerts: MutableStateFlow<Array<AlertDTO>> = MutableStateFlow(emptyArray())

    private val client = createHttpClient()
    private val baseUrl = "https://www.app-backend.example"

    override fun observeAlerts(): Flow<Array<AlertDTO>> = alerts

    // region Alerts

    override suspend fun getAlerts(): List<AlertDTO> {
        val alertData: Array<AlertDTO> = client.get("$baseUrl/api/alerts/").body()
        // This runs only after the body decodes, so a failed request or decode throws and leaves
        // the previous alerts in place.
        alerts.value = alertData

        return alertData.toList()
    }

    // endregion

    // region Alert Subscriptions

    override suspend fun getAlertSubscriptions(deviceId: String): List<AlertSubscriptionDTO> {
        val altSubData: Array<AlertSubscriptionDTO> = client
            .get(urlString = "$baseUrl/api/devices/${deviceId}/subscriptions").body()

        return altSubData.toList()
    }

    override suspend fun subscribe(deviceId: String, alertId: String): AlertSubscriptionDTO {
        // The caller gets the subscription the server sends back, not this locally built object.
        val newAltSub = AlertSubscriptionDTO(deviceid = deviceId, alertid = alertId)
        val result: AlertSubscriptionDTO = client.post(urlString = "$baseUrl/api/subscriptions/") {
            contentType(ContentType.Application.Json)
            setBody(body = newAltSub)
            method = HttpMethod.Post
        }.body()

        return result
    }

    override suspend fun unsubscribe(subscriptionId: String) {
        val response = client.delete(urlString = "$baseUrl/api/subscriptions/$subscriptionId") {
            contentType(ContentType.Application.Json)
            method = HttpMethod.Delete
        }
        // A status outside the success range throws, so the caller keeps the subscription.
        if (!response.status.isSuccess()) throw IllegalStateException("Unsubscribe failed with status ${response.status}")
    }

    // endregion
}
