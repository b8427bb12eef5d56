/*
 * Sends army reports to a remote HTTP endpoint in the background, without waiting for or returning
 * any result. The overload that takes an identity provider checks consent and resolves the
 * reporter id, device id and an optional token. It then hands off to the explicit overload, which
 * builds the report object and posts it as JSON. The HTTP client and coroutine scope live in the
 * companion object, so every instance shares them. Errors are swallowed; only a non-success status
 * is logged.
 */
package com.selvivia.forcescore.reporting

import com.selvivia.forcescore.helpers.ArmyReportFactory
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.repository.createHttpClient
import com.selvivia.forcescore.settings.ReportingConsent
import com.selvivia.forcesmodels.ForceInterface
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ArmyReportingService {
    companion object {
        internal val httpClient = createHttpClient()
        /**
         * SupervisorJob keeps one failed launch from cancelling the shared scope for later
         * reports.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    fun reportArmy(force: ForceInterface, identity: ReportingIdentityProvider) {
        scope.launch {
            if (!ReportingConsent.isGranted()) return@launch
            // A null reporter id, or an exception from the provider, drops the report silently.
            val (reporterId, deviceId) = resolveIdentity(identity) ?: return@launch
            // A failing token lookup still sends the report, just without an Authorization header.
            val authToken = try { identity.authToken() } catch (_: Exception) { null }
            reportArmy(force, reporterId, deviceId, authToken)
        }
    }

    internal fun resolveIdentity(identity: ReportingIdentityProvider): Pair<String, String?>? {
        return try {
            // deviceId is only asked for when reporterId is non-null; reporterId "a" with deviceId
            // null yields ("a", null).
            identity.reporterId()?.let { it to identity.deviceId() }
        } catch (_: Exception) {
            null
        }
    }

    internal fun makeReportDTO(force: ForceInterface, reporteruuid: String, deviceid: String?)
        = ReportArmyDTO(
            force.name(),
            reporteruuid,
            deviceid,
            "battlescribe",
            force.gameSystem.reportedName(),
            ArmyReportFactory.makeReport(force),
            force.roster.id.takeIf { it.isNotBlank() }
        )

    fun reportArmy(force: ForceInterface, reporteruuid: String, deviceid: String?, authToken: String? = null) {
        // The report object is built before launching, so an exception from makeReportDTO reaches
        // this overload's caller instead of being swallowed.
        val dto = makeReportDTO(force, reporteruuid, deviceid)
        scope.launch {
            try {
                val response = httpClient.post("https://www.reporting-service.example/api/reporting/army") {
                    contentType(ContentType.Application.Json)
                    setBody(dto)
                    // A null or blank token sends no Authorization header.
                    if (!authToken.isNullOrBlank()) {
                        header("Authorization", "Bearer $authToken")
                    }
                }
                try {
                    if(!response.status.isSuccess())
                        ForcesLog.d("[Reporting] Army report failed: ${response.status.value}")
                } catch (readErr: Exception) {
                    // Failures while reading the response are ignored.
                }
            }
            catch (ex: Exception) {
                // Reporting failures are ignored.
            }
        }
    }
}
