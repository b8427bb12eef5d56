/*
 * Decides whether the installed app version is below a minimum version that a releases endpoint
 * publishes for a platform, and limits how often that endpoint is contacted. checkIfNeeded reads
 * the date of the last check from SettingsStore and skips the network while fewer than
 * checkIntervalDays have passed. Otherwise it calls performCheck and stores today's date only if
 * that call returns without throwing. performCheck parses the JSON reply and uses compareVersions
 * to decide the result, and resetLastCheck clears the stored date.
 */
package com.selvivia.forcescore.helpers

import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.SettingsStore
import com.selvivia.forcesmodels.AppCopy
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Checks the releases API for a minimum version requirement
 * for the current platform. Contacts the endpoint at most once per
 * [checkIntervalDays] days (persisted in settings).
 */
object MinVersionChecker {

    /** Minimum days between checks. */
    var checkIntervalDays: Int = 7

    private const val LAST_CHECK_KEY = "minVersionLastCheck"

    sealed class MinVersionResult {
        object Ok : MinVersionResult()
        data class UpdateRequired(
            val minVersion: String,
            val message: String?,
            val downloadUrl: String?,
            val downloadUrl2: String?
        ) : MinVersionResult()
    }

    /**
     * Checks if the current app version meets the minimum version requirement.
     * Only makes a network call if enough time has passed since the last check.
     */
    suspend fun checkIfNeeded(platform: String): MinVersionResult {
        val store = SettingsStore()
        val lastCheck = store.getString(LAST_CHECK_KEY, "")
        if (lastCheck.isNotEmpty()) {
            val today = currentDateString()
            val daysSince = daysBetween(lastCheck, today)
            // With an interval of 7, a count of 3 returns Ok without a request, while 7 runs the
            // check; a negative count also falls outside the range and runs it.
            if (daysSince in 0 until checkIntervalDays) {
                return MinVersionResult.Ok
            }
        }

        return try {
            val result = performCheck(platform)
            // The date is saved only after performCheck returns, so a thrown failure leaves the
            // old date and the next call tries again.
            store.setString(LAST_CHECK_KEY, currentDateString())
            result
        } catch (e: Exception) {
            // Any exception is reported as Ok rather than as a required update.
            ForcesLog.d("MinVersionChecker: check failed: ${e.message}")
            MinVersionResult.Ok
        }
    }

    suspend fun performCheck(platform: String): MinVersionResult {
        val currentVersion = AppCopy.appVersion
        val client = createHttpClient()
        try {
            val response = client.get {
                url("https://www.releases-api.example/api/releases/latest?platform=$platform")
                header("Accept", "application/json")
            }
            // This returns instead of throwing, so checkIfNeeded still records today's date for an
            // error status.
            if (!response.status.isSuccess()) {
                return MinVersionResult.Ok
            }
            val body = response.bodyAsText()
            val json = Json.parseToJsonElement(body).jsonObject

            // A reply with no entry for this platform, or no minVersion, means no requirement.
            val platformConfig = json["platformConfig"]?.jsonObject
                ?.get(platform)?.jsonObject ?: return MinVersionResult.Ok

            val minVersion = platformConfig["minVersion"]?.jsonPrimitive?.contentOrNull
                ?: return MinVersionResult.Ok
            val minVersionMessage = platformConfig["minVersionMessage"]?.jsonPrimitive?.contentOrNull

            // For example, current "1.3.3" against "1.4.0" differs at the second part, 3 < 4, so
            // an update is required.
            if (compareVersions(currentVersion, minVersion) >= 0) {
                return MinVersionResult.Ok
            }

            val release = json["releases"]?.jsonObject
                ?.get(platform)?.jsonObject
            // The release entry and both URLs are optional and may be null.
            val downloadUrl = release?.get("downloadUrl")?.jsonPrimitive?.contentOrNull
            val downloadUrl2 = release?.get("downloadUrl2")?.jsonPrimitive?.contentOrNull

            return MinVersionResult.UpdateRequired(minVersion, minVersionMessage, downloadUrl, downloadUrl2)
        } finally {
            // Runs on every return and on exceptions, so the client is always closed.
            client.close()
        }
    }

    /**
     * Compares two dotted version strings (e.g. "1.3.3" vs "1.4.0").
     * Returns negative if a < b, zero if equal, positive if a > b.
     */
    internal fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts are dropped, so "1.beta.2" becomes [1, 2].
        val aParts = a.split(".").mapNotNull { it.toIntOrNull() }
        val bParts = b.split(".").mapNotNull { it.toIntOrNull() }
        val len = maxOf(aParts.size, bParts.size)
        for (i in 0 until len) {
            // Missing parts count as 0, so "1.4" equals "1.4.0".
            val ap = aParts.getOrElse(i) { 0 }
            val bp = bParts.getOrElse(i) { 0 }
            if (ap != bp) return ap.compareTo(bp)
        }
        return 0
    }

    /** Reset the last check timestamp. */
    fun resetLastCheck() {
        SettingsStore().setString(LAST_CHECK_KEY, "")
    }

}
