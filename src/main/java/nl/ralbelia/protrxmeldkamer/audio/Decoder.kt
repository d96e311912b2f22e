/*
 * Turns received audio payloads back into 16-bit mono PCM. For raw PCM, or when the decoder can't
 * be set up, decodeer reads the payload as little-endian shorts. Otherwise it feeds each payload
 * to a MediaCodec and drains the output that is ready.
 */
package nl.ralbelia.protrxmeldkamer.audio

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import nl.ralbelia.protrxmeldkamer.net.Protocol

/** Decodeert audiopayloads terug naar PCM16 mono. */
class Decoder(val codec: Int) {

    private val info = MediaCodec.BufferInfo()
    private var mc: MediaCodec? = null
    private var pts = 0L

    init {
        // Codec 4 is ruwe PCM16 en heeft geen MediaCodec nodig.
        if (codec != Protocol.Codec.PCM_8K) {
            val f = MediaFormat.createAudioFormat(
                Codecs.mime(codec), Codecs.samplerate(codec), 1
            )
            // Any failure while creating, configuring or starting leaves mc null, which sends
            // decodeer down the raw path.
            mc = runCatching {
                val c = Codecs.maakCodec(Codecs.mime(codec), encoder = false)
                c.configure(f, null, null, 0)
                c.start()
                c
            }.getOrNull()
        }
    }

    fun decodeer(data: ByteArray, vanaf: Int): ShortArray {
        val codec = mc
        if (codec == null) {
            // PCM16 le
            val n = (data.size - vanaf) / 2
            // An odd trailing byte is dropped, so 161 bytes after vanaf give 80 samples.
            val bb = ByteBuffer.wrap(data, vanaf, n * 2).order(ByteOrder.LITTLE_ENDIAN)
            return ShortArray(n) { bb.short }
        }
        // If no input buffer frees up within 20 ms, the payload is not queued, but ready output is
        // still drained.
        val inIdx = codec.dequeueInputBuffer(20_000)
        if (inIdx >= 0) {
            val ib = codec.getInputBuffer(inIdx) ?: return ShortArray(0)
            ib.clear()
            ib.put(data, vanaf, data.size - vanaf)
            codec.queueInputBuffer(inIdx, 0, data.size - vanaf, pts, 0)
            pts += 20_000
        }
        var out = ShortArray(0)
        // Only the first wait is 20 ms and later polls don't block. Any negative index ends the
        // loop, so output can lag its input or be empty.
        var outIdx = codec.dequeueOutputBuffer(info, 20_000)
        while (outIdx >= 0) {
            val ob = codec.getOutputBuffer(outIdx) ?: break
            ob.position(info.offset)
            val n = info.size / 2
            val pcm = ShortArray(n) { ob.short }
            out = if (out.isEmpty()) pcm else out + pcm
            codec.releaseOutputBuffer(outIdx, false)
            outIdx = codec.dequeueOutputBuffer(info, 0)
        }
        return out
    }

    fun sluit() {
        runCatching { mc?.stop(); mc?.release() }
        mc = null
    }
}
