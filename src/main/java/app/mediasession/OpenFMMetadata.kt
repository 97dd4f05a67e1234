package app.mediasession

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
@SerialName("pl.wp.android.openfm.media.OpenFMMetadata")
internal data class OpenFMMetadata(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val artwork: List<Artwork>? = null,
) {
    @Serializable
    @SerialName("pl.wp.android.openfm.media.OpenFMMetadata.Artwork")
    data class Artwork(
        val src: String,
        @SerialName("sizes")
        val size: Size
    ) {
        @Serializable(with = SizeSerializer::class)
        data class Size(
            val width: Int,
            val height: Int,
        )
    }

    // Encodes a size as "<width>x<height>"; unparsable parts become 0
    object SizeSerializer : KSerializer<Artwork.Size> {
        /**
         * Size travels as one string primitive, not as an object.
         */
        override val descriptor = PrimitiveSerialDescriptor("MetadataArtworkSize", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Artwork.Size {
            // "640x480" gives [640, 480] and "abcx480" gives [0, 480]. Parts past the second are
            // ignored, and input without "x" (such as "any") yields one part, so the height is 0.
            val parts = decoder.decodeString().split("x").map { it.toIntOrNull() ?: 0 }
            return Artwork.Size(parts[0], parts.getOrElse(1) { 0 })
        }

        override fun serialize(encoder: Encoder, value: Artwork.Size) {
            encoder.encodeString("${value.width}x${value.height}")
        }
    }
}
