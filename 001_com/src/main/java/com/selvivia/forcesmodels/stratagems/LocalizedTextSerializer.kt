/*
 * Turns a JSON field that holds either a localized-text object or a plain string into one String.
 * When the decoder is a JsonDecoder it reads the whole element and picks a value; other decoders
 * read a plain string.
 */
package com.selvivia.forcesmodels.stratagems

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extracts the "en" value from a JSON localized-text object such as `{"en":"..."}`,
 * falling back to the first primitive value, or takes a plain string as is.
 */
object LocalizedTextSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LocalizedText", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String {
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeString()
        val element = jsonDecoder.decodeJsonElement()
        return when (element) {
            is JsonObject -> {
                val en = element["en"] as? JsonPrimitive
                // Example: {"fr":"a","en":"b"} gives "b", {"fr":"a"} gives "a", and {} or an
                // object holding only nested objects gives "".
                en?.content ?: element.values
                    .firstNotNullOfOrNull { (it as? JsonPrimitive)?.content } ?: ""
            }
            is JsonPrimitive -> element.content
            else -> ""
        }
    }

    /**
     * Only the chosen string is written, so an object that was read in comes back out as a plain
     * string.
     */
    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
