package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.settings.SettingsStore
import java.util.UUID

/**
 * The desktop app's reporting identity: an anonymous reporter id made on first use and kept in
 * the settings store, and the device id the service handed out at registration, once stored.
 */
class DesktopReportingIdentity(private val store: SettingsStore = SettingsStore()) : ReportingIdentityProvider {
    override fun reporterId(): String =
        store.getString(REPORTER_ID, "").ifBlank { UUID.randomUUID().toString().also { store.setString(REPORTER_ID, it) } }

    override fun deviceId(): String? = store.getString(DEVICE_ID, "").ifBlank { null }

    companion object {
        const val REPORTER_ID = "reporting.reporterId"
        /** Written by the device registration when the service returns this device's id. */
        const val DEVICE_ID = "devices.deviceId"
    }
}
