/*
 * Lenient serializers for fields that the server sends sometimes as a JSON number and sometimes as
 * a string: FlexibleLongSerializer reads 42 and "42" as 42, FlexibleStringSerializer reads 42 and
 * "42" as "42". A JSON null, or a string that is not a number for the Long field, reads as null.
 * Both write the value in its own type.
 */
package com.example.messapp

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

@OptIn(ExperimentalSerializationApi::class)
object FlexibleLongSerializer : KSerializer<Long?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleLong", PrimitiveKind.LONG).nullable

    override fun deserialize(decoder: Decoder): Long? {
        val p = flexiblePrimitive(decoder) ?: return null
        return p.longOrNull ?: p.content.trim().toLongOrNull()
    }

    override fun serialize(encoder: Encoder, value: Long?) {
        if (value == null) encoder.encodeNull() else encoder.encodeLong(value)
    }
}

@OptIn(ExperimentalSerializationApi::class)
object FlexibleStringSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleString", PrimitiveKind.STRING).nullable

    override fun deserialize(decoder: Decoder): String? = flexiblePrimitive(decoder)?.content

    override fun serialize(encoder: Encoder, value: String?) {
        if (value == null) encoder.encodeNull() else encoder.encodeString(value)
    }
}

/** JSON-примитив поля (число или строка); null для JSON null. Вне JSON читает строку. */
private fun flexiblePrimitive(decoder: Decoder): JsonPrimitive? {
    if (decoder !is JsonDecoder) return JsonPrimitive(decoder.decodeString())
    val element = decoder.decodeJsonElement()
    return if (element is JsonNull) null else element as? JsonPrimitive
}
