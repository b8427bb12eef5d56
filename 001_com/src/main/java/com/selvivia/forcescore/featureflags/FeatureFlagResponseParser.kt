package com.selvivia.forcescore.featureflags

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure parser for the `GET /flags` response layouts, tolerant of several
 * shapes so a server-side shape change cannot silently zero out the
 * user's flag map.
 *
 * Recognised shapes:
 *
 *  1. Wrapped object — `{ "flags": { key: bool, ... } }`,
 *     with optional `featureFlags` alias.
 *  2. Top-level object — `{ key: bool, ... }`.
 *  3. Array — `[ { key, enabled } | { name, value } | { id, isEnabled }, ... ]`.
 */
object FeatureFlagResponseParser {

    /**
     * Returns the parsed `key → enabled` map, or null if the body is not
     * valid JSON or matches none of the recognised layouts.
     */
    fun parse(body: String): Map<String, Boolean>? {
        val element = try {
            Json.parseToJsonElement(body)
        } catch (_: Exception) {
            return null
        }
        return when (element) {
            is JsonObject -> parseObject(element).takeIf { it.isNotEmpty() }
            is JsonArray -> parseArray(element)
            else -> null
        }
    }

    private fun parseObject(obj: JsonObject): Map<String, Boolean> {
        // "flags" is checked before "featureFlags". If neither holds an object or an array, the
        // whole object is read as flat flags, and its non-boolean entries drop out.
        val nested = obj["flags"] ?: obj["featureFlags"]
        return when (nested) {
            is JsonObject -> flatten(nested)
            is JsonArray -> parseArray(nested)
            else -> flatten(obj)
        }
    }

    private fun parseArray(array: JsonArray): Map<String, Boolean> =
        array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // The first present field wins, so a non-primitive "key" drops the entry instead of
            // falling back to "name". A numeric id becomes its text, e.g. 7 becomes "7".
            val key = (obj["key"] ?: obj["name"] ?: obj["id"])
                ?.let { it as? JsonPrimitive }
                ?.contentOrNull
                ?: return@mapNotNull null
            val value = booleanOf(obj["enabled"] ?: obj["value"] ?: obj["isEnabled"])
                ?: return@mapNotNull null
            // On a repeated key, toMap keeps the later entry.
            key to value
        }.toMap()

    private fun flatten(obj: JsonObject): Map<String, Boolean> =
        obj.mapNotNull { (key, value) ->
            booleanOf(value)?.let { key to it }
        }.toMap()

    // Accepts JSON booleans as well as 1/0 integers.
    private fun booleanOf(element: JsonElement?): Boolean? {
        val primitive = element as? JsonPrimitive ?: return null
        primitive.booleanOrNull?.let { return it }
        // Only exactly 1 or 0 count; 2, -1 or 1.5 give null and the entry is skipped.
        return when (primitive.intOrNull) {
            1 -> true
            0 -> false
            else -> null
        }
    }
}
