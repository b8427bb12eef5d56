// Stands in for the app's own backend hosts (*.example): analytics, devices and test push, alerts and alert
// subscriptions (news feed and app backend), feature flags, the latest release, game and army reporting,
// data issues with their attachment upload, the roster hub (synced rosters) and thumbnail search.
// What is sent is stored in memory and listed back; alerts, flags, releases and the account plan come from
// data/backend/*.json, thumbnails from the images in data/thumbnails, seed rosters (roster JSON, as the app syncs it) from data/synced.
// Sign-in is not rebuilt: any bearer token is an account.
package com.selvivia.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class BackendStub(private val data: File) {
    private val backend = File(data, "backend")
    private val thumbnails = File(data, "thumbnails")

    private val analytics = mutableListOf<JsonElement>()
    private val devices = ConcurrentHashMap<String, JsonObject>()
    private val pushes = mutableListOf<String>()
    private val subscriptions = ConcurrentHashMap<String, Map<String, String>>()
    private val armyReports = ConcurrentHashMap<String, JsonObject>()
    private val gameReports = ConcurrentHashMap<String, JsonObject>()
    private val dataIssues = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    private val attachments = ConcurrentHashMap<String, ByteArray>()
    private val accounts = ConcurrentHashMap<String, MutableMap<String, MutableMap<String, Any?>>>()

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun newId() = UUID.randomUUID().toString()
    private fun alerts() = readJson(File(backend, "alerts.json")).arr()

    private fun ApplicationCall.token(): String? =
        request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

    fun Route.backend() {
        // analytics
        post("/api/analytics/events") {
            val event = call.receiveJson()
            synchronized(analytics) { analytics += event }
            call.respondJson(obj("stored" to 1), HttpStatusCode.Accepted)
        }
        post("/api/analytics/events/batch") {
            val events = call.receiveJson()["events"].arr()
            synchronized(analytics) { analytics += events }
            call.respondJson(obj("stored" to events.size), HttpStatusCode.Accepted)
        }
        get("/api/analytics/events") { call.respondJson(synchronized(analytics) { analytics.toList() }) }

        // devices
        put("/api/devices/update") {
            val body = call.receiveJson()
            val id = body.str("deviceId")?.takeIf { it.isNotBlank() } ?: newId()
            val merged = (devices[id].orEmpty() + body.filterValues { it !is kotlinx.serialization.json.JsonNull } +
                mapOf("id" to toJson(id), "updatedAt" to toJson(now()))).let { JsonObject(it - "deviceId") }
            devices[id] = merged
            call.respondJson(merged)
        }
        post("/api/devices/{id}/test-push") {
            val id = call.parameters["id"]!!
            if (!devices.containsKey(id)) return@post call.notFound()
            synchronized(pushes) { pushes += id }
            call.respondJson(obj("deviceId" to id, "sent" to true))
        }

        // alerts and subscriptions
        get("/api/alerts/") { call.respondJson(alerts()) }
        get("/api/alerts") { call.respondJson(alerts()) }
        get("/api/alerts/{deviceId}/latest") {
            val device = call.parameters["deviceId"]!!
            val days = call.request.queryParameters["days"]?.toLongOrNull() ?: 7
            val since = Instant.now().minus(days, ChronoUnit.DAYS)
            val mine = subscriptions.values.filter { it["deviceid"] == device }.map { it["alertid"] }.toSet()
            call.respondJson(alerts().filter { a ->
                a.objectOrEmpty().str("id") in mine && a.objectOrEmpty().str("dateLastUpdated")?.let { runCatching { Instant.parse(it) >= since }.getOrNull() } == true
            })
        }
        get("/api/devices/{deviceId}/subscriptions") {
            val device = call.parameters["deviceId"]!!
            call.respondJson(subscriptions.values.filter { it["deviceid"] == device })
        }
        post("/api/subscriptions/") { subscribe(call) }
        post("/api/subscriptions") { subscribe(call) }
        delete("/api/subscriptions/{id}") {
            if (subscriptions.remove(call.parameters["id"]) == null) return@delete call.notFound()
            call.respondText("", status = HttpStatusCode.NoContent)
        }

        // flags and releases
        get("/api/feature-flags") { call.respondJson(readJson(File(backend, "flags.json"))) }
        get("/api/releases/latest") {
            val platform = call.request.queryParameters["platform"]
            val all = readJson(File(backend, "releases.json")).objectOrEmpty()
            if (platform != null && platform !in all["platformConfig"].objectOrEmpty()) return@get call.notFound()
            call.respondJson(all)
        }

        // reporting
        post("/api/reporting/army") { report(call, armyReports, "clientArmyId") }
        post("/api/reporting/game") { report(call, gameReports, "clientReportId") }
        get("/api/reporting/army") { call.respondJson(armyReports.values.toList()) }
        get("/api/reporting/game") { call.respondJson(gameReports.values.toList()) }

        // data issues
        post("/api/data-issues") {
            val body = call.receiveJson()
            if (body.str("category").isNullOrBlank() || body.str("details").isNullOrBlank()) {
                return@post call.respondJson(obj("error" to true, "reason" to "category and details are required"), HttpStatusCode.BadRequest)
            }
            val id = newId()
            val context = body["context"].objectOrEmpty()
            dataIssues[id] = mutableMapOf(
                "id" to id, "category" to body.str("category"), "status" to "open",
                "catalogueId" to context.str("catalogueId"), "entryId" to context.str("entryId"), "upstreamUrl" to null,
                "createdAt" to now(), "deviceId" to body.str("deviceId"), "token" to call.token(), "details" to body.str("details"),
            )
            val wantsFile = body.str("attachRoster") == "true" || body.str("hasRosterFile") == "true"
            val host = call.parameters["host"]
            call.respondJson(obj("id" to id, "uploadUrl" to if (wantsFile) "https://$host/api/data-issues/$id/attachment" else null), HttpStatusCode.Created)
        }
        put("/api/data-issues/{id}/attachment") {
            val id = call.parameters["id"]!!
            val issue = dataIssues[id] ?: return@put call.notFound()
            attachments[id] = call.receive<ByteArray>()
            issue["attachment"] = attachments[id]!!.size
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        get("/api/data-issues") {
            val device = call.request.queryParameters["deviceId"]
            val token = call.token()
            call.respondJson(dataIssues.values
                .filter { (device != null && it["deviceId"] == device) || (token != null && it["token"] == token) }
                .sortedByDescending { it["createdAt"] as String }
                .map { it.filterKeys { k -> k in setOf("id", "category", "status", "catalogueId", "entryId", "upstreamUrl", "createdAt") } })
        }

        rosterHub()

        // thumbnails
        post("/api/images/search") {
            val host = call.parameters["host"]
            val images = thumbnails.listFiles().orEmpty().filter { it.isFile }
            val results = call.receiveJson()["requests"].arr().mapNotNull { r ->
                val unit = r.objectOrEmpty().str("unitName") ?: return@mapNotNull null
                val key = norm(unit)
                val image = images.find { norm(it.nameWithoutExtension) == key }
                    ?: images.filter { key.contains(norm(it.nameWithoutExtension)) }.maxByOrNull { it.name.length }
                    ?: return@mapNotNull null
                mapOf("unitName" to unit, "catalogueName" to r.objectOrEmpty().str("catalogueName"), "imageUrl" to "https://$host/images/${image.name}")
            }
            call.respondJson(mapOf("results" to results))
        }
        get("/images/{file}") {
            val f = File(thumbnails, call.parameters["file"]!!)
            if (!f.isFile || f.parentFile.canonicalPath != thumbnails.canonicalPath) return@get call.notFound()
            call.respondBytes(f.readBytes(), contentTypeOf(f.name))
        }
    }

    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    private suspend fun subscribe(call: ApplicationCall) {
        val body = call.receiveJson()
        val device = body.str("deviceid") ?: body.str("deviceId")
        val alert = body.str("alertid") ?: body.str("alertId")
        if (device.isNullOrBlank() || alert.isNullOrBlank() || alerts().none { it.objectOrEmpty().str("id") == alert }) {
            return call.respondJson(obj("error" to true, "reason" to "unknown alert or device"), HttpStatusCode.BadRequest)
        }
        val existing = subscriptions.values.find { it["deviceid"] == device && it["alertid"] == alert }
        val sub = existing ?: mapOf("id" to newId(), "deviceid" to device, "alertid" to alert).also { subscriptions[it["id"]!!] = it }
        call.respondJson(sub, if (existing == null) HttpStatusCode.Created else HttpStatusCode.OK)
    }

    /** Stores a report once per client id: a resend of the same report keeps the first. */
    private suspend fun report(call: ApplicationCall, store: MutableMap<String, JsonObject>, clientKey: String) {
        val body = call.receiveJson()
        if (body.str("gameSystemName").isNullOrBlank()) {
            return call.respondJson(obj("error" to true, "reason" to "gameSystemName is required"), HttpStatusCode.BadRequest)
        }
        val key = body.str(clientKey) ?: newId()
        val saved = store.getOrPut(key) { JsonObject(body + ("id" to toJson(key)) + ("receivedAt" to toJson(now()))) }
        call.respondJson(obj("id" to saved.str("id")), HttpStatusCode.Created)
    }

    // ---- roster hub ----

    private fun plan() = readJson(File(backend, "account.json")).objectOrEmpty()

    /** The account of the bearer token, seeded on first use with the rosters in data/synced. */
    private fun account(token: String) = accounts.getOrPut(token) {
        val seeded = ConcurrentHashMap<String, MutableMap<String, Any?>>()
        File(data, "synced").listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.forEach { f ->
            val content = f.readText()
            val r = roster(f.nameWithoutExtension, readJson(f).objectOrEmpty()["roster"].objectOrEmpty().str("gameSystemName") ?: "", content, null)
            seeded[r["id"] as String] = r
        }
        seeded
    }

    private fun roster(name: String, system: String, content: String, catalogues: String?): MutableMap<String, Any?> = mutableMapOf(
        "id" to newId(), "name" to name, "gameSystemName" to system, "createdAt" to now(), "updatedAt" to now(),
        "contentBytes" to content.encodeToByteArray().size, "shareToken" to null, "notes" to null,
        "catalogueNames" to catalogues, "content" to content,
    )

    private fun summary(r: Map<String, Any?>) = r - "content"

    private fun Route.rosterHub() {
        suspend fun ApplicationCall.account(): MutableMap<String, MutableMap<String, Any?>>? =
            token()?.let { account(it) } ?: run { respondJson(obj("error" to true, "reason" to "Not signed in"), HttpStatusCode.Unauthorized); null }

        get("/api/auth/me") {
            val mine = call.account() ?: return@get
            val plan = plan()
            call.respondJson(mapOf("benefits" to mapOf(
                "planName" to (plan.str("planName") ?: "Free"),
                "rosterStorageUsed" to mine.size,
                "rosterStorageLimit" to (plan["rosterStorageLimit"].intOrNull() ?: 0),
            )))
        }
        get("/api/rosters") {
            val mine = call.account() ?: return@get
            call.respondJson(mine.values.sortedByDescending { it["updatedAt"] as String }.map { summary(it) })
        }
        post("/api/rosters") {
            val mine = call.account() ?: return@post
            val body = call.receiveJson()
            val content = body.str("content") ?: return@post call.respondJson(obj("error" to true, "reason" to "content is required"), HttpStatusCode.BadRequest)
            if (mine.size >= (plan()["rosterStorageLimit"].intOrNull() ?: 0)) {
                return@post call.respondJson(obj("error" to true, "reason" to "Roster storage limit reached"), HttpStatusCode.Conflict)
            }
            val r = roster(body.str("name") ?: "Roster", body.str("gameSystemName") ?: "", content, body.str("catalogueNames"))
            mine[r["id"] as String] = r
            call.respondJson(summary(r), HttpStatusCode.Created)
        }
        get("/api/rosters/{id}/content") {
            val r = (call.account() ?: return@get)[call.parameters["id"]] ?: return@get call.notFound()
            call.respondText(r["content"] as String)
        }
        put("/api/rosters/{id}/content") {
            val r = (call.account() ?: return@put)[call.parameters["id"]] ?: return@put call.notFound()
            val body = call.receiveJson()
            val content = body.str("content") ?: return@put call.respondJson(obj("error" to true, "reason" to "content is required"), HttpStatusCode.BadRequest)
            r["content"] = content; r["contentBytes"] = content.encodeToByteArray().size; r["updatedAt"] = now()
            body.str("catalogueNames")?.let { r["catalogueNames"] = it }
            call.respondJson(summary(r))
        }
        delete("/api/rosters/{id}") {
            (call.account() ?: return@delete).remove(call.parameters["id"]) ?: return@delete call.notFound()
            call.respondText("", status = HttpStatusCode.NoContent)
        }
        post("/api/rosters/{id}/share") {
            val r = (call.account() ?: return@post)[call.parameters["id"]] ?: return@post call.notFound()
            val token = (r["shareToken"] as String?) ?: UUID.randomUUID().toString().replace("-", "").take(12).also { r["shareToken"] = it }
            call.respondJson(mapOf("shareToken" to token))
        }
        delete("/api/rosters/{id}/share") {
            val r = (call.account() ?: return@delete)[call.parameters["id"]] ?: return@delete call.notFound()
            r["shareToken"] = null
            call.respondText("", status = HttpStatusCode.NoContent)
        }
    }
}
