/*
 * Picks MediaCodec instances and derives stream parameters from the protocol's codec numbers.
 * maakCodec gathers every codec that matches the direction and the mime type, ignoring case, and
 * prefers named software codecs before falling back to the platform default. mime, frame, bitrate
 * and samplerate map codec ids to values. Only AMR_NB_5900 yields the AMR-NB mime type; every
 * other id maps to AMR-WB.
 */
package nl.ralbelia.protrxmeldkamer.audio

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import java.io.IOException
import nl.ralbelia.protrxmeldkamer.net.Protocol

/** MediaCodec-keuzes/parameters voor de audio-pijplijn. */
object Codecs {
    /** Voorkeur: c2.android.*, dan OMX.google.*, dan elke softwarecodec (isSoftwareOnly),
     *  dan de standaardcodec voor het mime-type. */
    @Throws(IOException::class)
    fun maakCodec(mime: String, encoder: Boolean): MediaCodec {
        val lijst = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter {
            it.isEncoder == encoder && it.supportedTypes.any { t -> t.equals(mime, true) }
        }
        val info = lijst.firstOrNull { it.name.startsWith("c2.android.") }
            ?: lijst.firstOrNull { it.name.startsWith("OMX.google.") }
            ?: lijst.firstOrNull { runCatching { it.isSoftwareOnly }.getOrDefault(false) }
        // When no codec matches any preference, the platform's default codec for the mime type is
        // created instead.
        if (info != null) MediaCodec.createByCodecName(info.name)?.let { return it }
        return if (encoder) MediaCodec.createEncoderByType(mime) else MediaCodec.createDecoderByType(mime)
    }

    fun mime(codec: Int) =
        if (codec == Protocol.Codec.AMR_NB_5900) MediaFormat.MIMETYPE_AUDIO_AMR_NB else MediaFormat.MIMETYPE_AUDIO_AMR_WB
    /** Samples per blok van 20 ms. */
    fun frame(codec: Int) = samplerate(codec) / 50
    /** Bitrate in bit/s. */
    fun bitrate(codec: Int) = when (codec) {
        // Any id not listed here gets 128 000 bit/s.
        Protocol.Codec.AMR_WB_12650 -> 12_650
        Protocol.Codec.AMR_WB_8850 -> 8_850
        Protocol.Codec.AMR_WB_6600 -> 6_600
        Protocol.Codec.AMR_NB_5900 -> 5_900
        else -> 128_000
    }
    /**
     * AMR_NB_5900 and PCM_8K give 8 000 Hz, which is a 160-sample frame. Every other id gives 16
     * 000 Hz, which is a 320-sample frame.
     */
    fun samplerate(codec: Int) =
        if (codec == Protocol.Codec.AMR_NB_5900 || codec == Protocol.Codec.PCM_8K) 8_000 else 16_000
}
