/*
 * Maps Color to and from a plain JSON string holding its lowercase name, such as "blue".
 */
package org.taltaza.styncynotes.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(ExperimentalSerializationApi::class)
object ColorSerializer: KSerializer<Color> {
    override val descriptor: SerialDescriptor get() = PrimitiveSerialDescriptor("Color", PrimitiveKind.STRING)
    /**
     * Uppercasing lets "blue" and "Blue" both match BLUE; an unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    override fun deserialize(decoder: Decoder)
            = Color.valueOf(decoder.decodeString().uppercase())
    override fun serialize(encoder: Encoder, value: Color)
            = encoder.encodeString(value.name.lowercase())
}
