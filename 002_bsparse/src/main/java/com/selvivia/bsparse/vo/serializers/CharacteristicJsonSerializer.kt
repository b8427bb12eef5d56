/*
 * Converts a CharacteristicVO to and from a three-field JSON object through the private Json
 * holder. serialize copies name, typeId and content into the holder, and deserialize builds a
 * CharacteristicVO from the holder's fields. The descriptor is the holder's, so the JSON shape
 * follows that class.
 */
package com.selvivia.bsparse.vo.serializers

import com.selvivia.bsparse.vo.CharacteristicVO
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * JSON form of a characteristic: `{"name", "typeId", "value"}`, where XML keeps the value as the
 * element's text.
 */
object CharacteristicJsonSerializer : KSerializer<CharacteristicVO> {
    @Serializable
    @SerialName("characteristicJson")
    private class Json(val name: String = "", val typeId: String = "", val value: String = "")

    override val descriptor: SerialDescriptor = Json.serializer().descriptor

    override fun serialize(encoder: Encoder, value: CharacteristicVO) =
        encoder.encodeSerializableValue(Json.serializer(), Json(value.name, value.typeId, value.content))

    /**
     * Fields missing from the JSON fall back to the holder's empty-string defaults, so
     * {"name":"M"} gives an empty typeId and value.
     */
    override fun deserialize(decoder: Decoder): CharacteristicVO =
        decoder.decodeSerializableValue(Json.serializer()).let { CharacteristicVO(it.name, it.typeId, it.value) }
}
