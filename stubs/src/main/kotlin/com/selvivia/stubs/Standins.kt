// Plain stand-ins, not rebuilt services: the AI hosts (the app's AI proxy /api/ai/chat[/async] and an
// OpenAI-style /v1/chat/completions) answer with text built from the request they get, and the map tile
// server (tile.openstreetmap.org) answers every tile with one plain image.
package com.selvivia.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/** The answer: the request's own lines, listed back under the action it names, cut to maxTokens words. */
private fun answer(prompt: String, system: String?, action: String?, maxTokens: Int?): Map<String, Any> {
    val lines = prompt.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val text = buildString {
        append("## ").append((action ?: "answer").replace('_', ' ').replaceFirstChar { it.uppercase() }).append("\n\n")
        append("From the ${lines.size} line(s) sent:\n")
        lines.take(8).forEach { append("- ").append(it.take(120)).append('\n') }
    }
    val words = text.split(' ')
    val response = if (maxTokens != null && words.size > maxTokens) words.take(maxTokens).joinToString(" ") else text
    val promptTokens = (prompt.split(Regex("\\s+")).size + (system?.split(Regex("\\s+"))?.size ?: 0))
    val completion = response.split(Regex("\\s+")).size
    return mapOf("response" to response.trim(), "model" to "stub-echo", "provider" to "stubs",
        "usage" to mapOf("promptTokens" to promptTokens, "completionTokens" to completion, "totalTokens" to promptTokens + completion))
}

private val asyncResults = ConcurrentHashMap<String, Map<String, Any?>>()

private fun JsonObject.ask() = answer(str("prompt") ?: "", str("systemMessage"), str("action"), this["maxTokens"].intOrNull())

fun Route.ai() {
    post("/api/ai/chat") {
        val body = call.receiveJson()
        if (body.str("prompt").isNullOrBlank()) return@post call.respondJson(obj("error" to true, "reason" to "prompt is required"), HttpStatusCode.BadRequest)
        call.respondJson(body.ask())
    }
    post("/api/ai/chat/async") {
        val body = call.receiveJson()
        if (body.str("prompt").isNullOrBlank()) return@post call.respondJson(obj("error" to true, "reason" to "prompt is required"), HttpStatusCode.BadRequest)
        val id = UUID.randomUUID().toString()
        asyncResults[id] = body.ask() + ("status" to "completed")
        call.respondJson(obj("id" to id))
    }
    get("/api/ai/chat/async/{id}") {
        call.respondJson(asyncResults[call.parameters["id"]] ?: return@get call.respondJson(obj("error" to true, "reason" to "unknown request"), HttpStatusCode.NotFound))
    }
    post("/v1/chat/completions") {
        // Any non-blank Authorization header is accepted; OpenAI answers 401 to a key it does not
        // recognise.
        if (call.request.headers["Authorization"].isNullOrBlank()) {
            return@post call.respondJson(obj("error" to obj("message" to "No API key provided")), HttpStatusCode.Unauthorized)
        }
        val body = call.receiveJson()
        val messages = body["messages"].arr().map { it.objectOrEmpty() }
        // The token limit cuts the reply at space-separated words rather than tokenizer tokens,
        // and finish_reason stays "stop" even when the reply was cut, where OpenAI reports
        // "length".
        val a = answer(messages.filter { it.str("role") == "user" }.joinToString("\n") { it.str("content") ?: "" },
            messages.find { it.str("role") == "system" }?.str("content"), "game plan",
            (body["max_completion_tokens"] ?: body["max_tokens"]).intOrNull())
        @Suppress("UNCHECKED_CAST") val usage = a["usage"] as Map<String, Int>
        call.respondJson(mapOf(
            "id" to "chatcmpl-" + UUID.randomUUID().toString().take(8), "object" to "chat.completion", "model" to (body.str("model") ?: "stub-echo"),
            "choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to a["response"]), "finish_reason" to "stop")),
            "usage" to mapOf("prompt_tokens" to usage["promptTokens"], "completion_tokens" to usage["completionTokens"], "total_tokens" to usage["totalTokens"]),
        ))
    }
}

private val tile: ByteArray by lazy {
    val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(0xC8, 0xD7, 0xE1); fillRect(0, 0, 256, 256); dispose() }
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun Route.tiles() {
    get("/{z}/{x}/{y}") { call.respondBytes(tile, ContentType.Image.PNG) }
}
