// Stands in for every outside host the app calls (GitHub, the BattleScribe repository index, raw GitHub
// files, wahapedia.ru, map tiles, the AI host and the app's own *.example backend hosts), on this machine.
// The app reaches it through the `forces.hosts` setting (forcescore/repository/StubHosts.kt), which sends
// https://HOST/path to http://localhost:PORT/HOST/path. Start: java -jar stubs/target/forces-stubs.jar [port] [data dir]
package com.selvivia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

const val DEFAULT_PORT = 8787

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: DEFAULT_PORT
    val data = File(args.getOrNull(1) ?: "stubs/data")
    startStubServer(port, data, wait = true)
}

/** Starts the server; tests that need it call this (or run the jar) themselves. */
fun startStubServer(port: Int, data: File, wait: Boolean = false): EmbeddedServer<*, *> =
    embeddedServer(CIO, port = port, host = "localhost") { stubs(data) }.start(wait = wait)

fun Application.stubs(data: File) {
    val github = GitHubStub(File(data, "github.json"), File(data, "gamesystem"), File(data, "raw"))
    val backend = BackendStub(data)
    val stats = StatsStub(File(data, "tournaments.json"))
    routing {
        route("/api.github.com") { with(github) { api() } }
        route("/github.com") { with(github) { archives() } }
        route("/codeload.github.com") { with(github) { archives() } }
        route("/raw.githubusercontent.com") { with(github) { raw() } }
        route("/battlescribedata.appspot.com") { with(github) { index() } }
        route("/wahapedia.ru") { files(File(data, "wahapedia")) }
        route("/tile.openstreetmap.org") { tiles() }
        // every other host: the app's own backends, the AI hosts; their paths do not overlap
        route("/{host}") {
            with(backend) { backend() }
            with(stats) { stats() }
            ai()
        }
    }
}

/** Serves the files under [dir] as they are, by path; a directory serves its index.html. */
fun Route.files(dir: File) {
    get("{path...}") {
        val rel = call.parameters.getAll("path").orEmpty().joinToString("/")
        val f = File(dir, rel).let { if (it.isDirectory) File(it, "index.html") else it }
        if (!f.canonicalPath.startsWith(dir.canonicalPath) || !f.isFile) return@get call.notFound()
        call.respondBytes(f.readBytes(), contentTypeOf(f.name))
    }
}

fun contentTypeOf(name: String): ContentType = when (name.substringAfterLast('.').lowercase()) {
    "json" -> ContentType.Application.Json
    "png" -> ContentType.Image.PNG
    "html" -> ContentType.Text.Html
    "zip" -> ContentType.Application.Zip
    "csv", "txt" -> ContentType.Text.Plain
    else -> ContentType.Application.OctetStream
}

val json = Json { ignoreUnknownKeys = true; isLenient = true }

/** Builds JSON from plain values: String, Number, Boolean, null, List, Map, Pair list, JsonElement. */
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(value.map { toJson(it) })
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to toJson(it.second) })

suspend fun ApplicationCall.respondJson(value: Any?, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(toJson(value).toString(), ContentType.Application.Json, status)

suspend fun ApplicationCall.notFound() =
    respondJson(obj("message" to "Not Found"), HttpStatusCode.NotFound)

suspend fun ApplicationCall.receiveJson(): JsonObject =
    receiveText().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it) as? JsonObject } ?: JsonObject(emptyMap())

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

fun readJson(file: File): JsonElement = if (file.isFile) json.parseToJsonElement(file.readText()) else JsonNull

fun JsonElement?.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull
fun JsonElement?.intOrNull(): Int? = (this as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()
fun JsonElement?.arr(): List<JsonElement> = (this as? JsonArray).orEmpty()
fun JsonElement?.objectOrEmpty(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
fun JsonElement?.strs(): List<String> = arr().mapNotNull { it.jsonPrimitive.contentOrNull }
