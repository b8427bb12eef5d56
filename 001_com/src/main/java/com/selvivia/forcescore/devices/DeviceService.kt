/*
 * Sends this device's details to a remote HTTP API and reports each outcome through callbacks.
 * register and heartbeat both build an UpdateDeviceDTO and PUT it to the same update endpoint;
 * they differ in which fields they fill. sendTestPush POSTs to a path built from the device id.
 * Each method returns at once: the request runs in a new coroutine on Dispatchers.Default, and the
 * result callback is then launched on Dispatchers.Main. All calls on one instance share a single
 * HTTP client.
 */
package com.selvivia.forcescore.devices

import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.shared.UpdateDeviceDTO
import com.selvivia.shared.models.Device

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceService {
    /**
     * Created once for each DeviceService and reused by every request the instance makes.
     */
    private val httpClient = createHttpClient()

    fun register(
        pushToken: String?,
        firebasePushToken: String?,
        osName: String,
        osVersion: String,
        regionCode: String?,
        platform: String? = null,
        appVersion: String? = null,
        environment: DeviceEnvironment? = null,
        authToken: String? = null,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // Registration sends both push tokens and no deviceId; when environment is null, the
        // environment field is null too.
        val dto = UpdateDeviceDTO(
            pushkitToken = pushToken,
            fcmToken = firebasePushToken,
            osName = osName,
            osVersion = osVersion,
            platform = platform,
            appVersion = appVersion,
            environment = environment?.apiValue,
            regionCode = regionCode
        )
        // Because the request runs in a new coroutine, the caller learns the result only through
        // onSuccess or onFailure.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val response = httpClient.put("https://www.service.example/api/devices/update") {
                    contentType(ContentType.Application.Json)
                    // A null, empty or whitespace-only token sends no Authorization header; a
                    // token "abc" gives the header "Bearer abc".
                    if (!authToken.isNullOrBlank()) {
                        header(HttpHeaders.Authorization, "Bearer $authToken")
                    }
                    setBody(dto)
                }
                // isSuccess accepts only 2xx statuses, so a 404 goes to the else branch and
                // reports "Registration failed: 404".
                if (response.status.isSuccess()) {
                    // If the body cannot be read as a Device, the exception is caught below and
                    // its message goes to onFailure instead.
                    val device: Device = response.body()
                    ForcesLog.d("[DeviceService] Registration succeeded: ${device.id}")
                    // Callbacks are moved onto the main dispatcher, so callers can update
                    // main-thread state inside them.
                    CoroutineScope(Dispatchers.Main).launch { onSuccess(device.id) }
                } else {
                    ForcesLog.d("[DeviceService] Registration failed: ${response.status.value}")
                    CoroutineScope(Dispatchers.Main).launch { onFailure("Registration failed: ${response.status.value}") }
                }
            } catch (e: Exception) {
                ForcesLog.d("[DeviceService] Registration error: ${e.message}")
                // An exception's message can be null, so a fixed fallback text is passed instead.
                CoroutineScope(Dispatchers.Main).launch { onFailure(e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * Both callbacks default to no-ops, so a caller can send a heartbeat without handling its
     * result.
     */
    fun heartbeat(
        deviceId: String?,
        osName: String,
        osVersion: String,
        platform: String,
        appVersion: String,
        regionCode: String? = null,
        environment: DeviceEnvironment? = null,
        authToken: String? = null,
        onResolved: (String) -> Unit = {},
        onFailure: (String) -> Unit = {}
    ) {
        // Unlike register, this sends deviceId, which may be null, and leaves both push token
        // fields unset.
        val dto = UpdateDeviceDTO(
            deviceId = deviceId,
            osName = osName,
            osVersion = osVersion,
            regionCode = regionCode,
            platform = platform,
            appVersion = appVersion,
            environment = environment?.apiValue
        )
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val response = httpClient.put("https://www.service.example/api/devices/update") {
                    contentType(ContentType.Application.Json)
                    if (!authToken.isNullOrBlank()) {
                        header(HttpHeaders.Authorization, "Bearer $authToken")
                    }
                    setBody(dto)
                }
                if (response.status.isSuccess()) {
                    val device: Device = response.body()
                    ForcesLog.d("[DeviceService] Heartbeat OK: ${device.id} (${platform} ${appVersion})")
                    CoroutineScope(Dispatchers.Main).launch { onResolved(device.id) }
                } else {
                    ForcesLog.d("[DeviceService] Heartbeat failed: ${response.status.value}")
                    CoroutineScope(Dispatchers.Main).launch { onFailure("Heartbeat failed: ${response.status.value}") }
                }
            } catch (e: Exception) {
                ForcesLog.d("[DeviceService] Heartbeat error: ${e.message}")
                CoroutineScope(Dispatchers.Main).launch { onFailure(e.message ?: "Unknown error") }
            }
        }
    }

    /**
     * This request sends no body and no Authorization header, and deviceId is placed into the URL
     * path unchanged.
     */
    fun sendTestPush(deviceId: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val response = httpClient.post("https://www.service.example/api/devices/$deviceId/test-push")
                if (response.status.isSuccess()) {
                    ForcesLog.d("[DeviceService] Test push sent")
                    CoroutineScope(Dispatchers.Main).launch { onSuccess() }
                } else {
                    ForcesLog.d("[DeviceService] Test push failed: ${response.status.value}")
                    CoroutineScope(Dispatchers.Main).launch { onFailure("Test push failed: ${response.status.value}") }
                }
            } catch (e: Exception) {
                ForcesLog.d("[DeviceService] Test push error: ${e.message}")
                CoroutineScope(Dispatchers.Main).launch { onFailure(e.message ?: "Unknown error") }
            }
        }
    }
}
