/*
 * Encodes 16-bit PCM frames into compressed payloads with a MediaCodec encoder, one frame per
 * codeer call. Setup happens once in init, and if it fails, codeer returns nothing for every
 * frame. Output is drained without waiting, so the payloads returned for a frame may come from
 * earlier frames.
 */
package nl.ralbelia.protrxmeldkamer.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import nl.ralbelia.protrxmeldkamer.net.Protocol

/**
 * Encodeert PCM16-frames met MediaCodec naar losse payloads.
 */
class Encoder(gewenst: Int) {

    // Codec 4 (ruwe PCM) wordt voor codering vervangen door codec 3.
    var codec: Int = if (gewenst == Protocol.Codec.PCM_8K) Protocol.Codec.AMR_NB_5900 else gewenst
        /**
         * Readable from outside so that senders tag payloads with the codec actually used, which
         * differs from gewenst for raw PCM.
         */
        private set

    private val info = MediaCodec.BufferInfo()
    private var mc: MediaCodec? = null
    private var pts = 0L

    init {
        mc = runCatching {
            val f =
                MediaFormat.createAudioFormat(Codecs.mime(codec), Codecs.samplerate(codec), 1)
            f.setInteger(MediaFormat.KEY_BIT_RATE, Codecs.bitrate(codec))
            f.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            val c = Codecs.maakCodec(Codecs.mime(codec), encoder = true)
            c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()
            c
        }.getOrNull()
    }

    /** Encodeert één PCM16-frame; retourneert losse payloads. */
    fun codeer(frame: ShortArray): List<ByteArray> {
        val codec = mc ?: return emptyList()
        val out = ArrayList<ByteArray>()
        // If no input buffer frees up within 20 ms, the frame is dropped, but pending output is
        // still collected.
        val inIdx = codec.dequeueInputBuffer(20_000)
        if (inIdx >= 0) {
            val ib = codec.getInputBuffer(inIdx) ?: return emptyList()
            ib.clear()
            for (s in frame) ib.putShort(s)
            codec.queueInputBuffer(inIdx, 0, frame.size * 2, pts, 0)
            pts += 20_000 // 20 ms in µs
        }
        var outIdx = codec.dequeueOutputBuffer(info, 0)
        while (outIdx >= 0) {
            val ob = codec.getOutputBuffer(outIdx) ?: break
            val payload = ByteArray(info.size)
            ob.position(info.offset)
            ob.get(payload)
            // Codec-config buffers and empty buffers are released without being returned.
            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && payload.isNotEmpty()) {
                out.add(payload)
            }
            codec.releaseOutputBuffer(outIdx, false)
            outIdx = codec.dequeueOutputBuffer(info, 0)
        }
        return out
    }

    fun sluit() {
        // Errors from stop or release are swallowed. With mc null, later codeer calls return an
        // empty list.
        runCatching { mc?.stop(); mc?.release() }
        mc = null
    }
}
