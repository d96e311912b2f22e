// Stand-in for the device parts Robolectric lacks: the host (not the app) installs the Android
// keystore, the AMR-NB / AMR-WB codecs and a microphone for each run, as the application class
// that robolectric.properties names.
package nl.ralbelia.protrxmeldkamer.stubs

import android.app.Application
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.security.Security
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

class Gastheer : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider(Sleutelkluis.NAAM) == null) Security.addProvider(Sleutelkluis())
        // Plain stand-in codec: each 16-bit sample goes out as its high byte and comes back shifted.
        for (mime in listOf(MediaFormat.MIMETYPE_AUDIO_AMR_NB, MediaFormat.MIMETYPE_AUDIO_AMR_WB)) {
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> codeer(i, o) })
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(4096, 8192) { i, o -> decodeer(i, o) })
        }
        // Microphone: a 440 Hz tone, each read taking as long as the samples it yields.
        ShadowAudioRecord.setSourceProvider { rec ->
            var fase = 0.0
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * The blocking flag is ignored and every read fills all n samples after a sleep,
                 * whereas a real AudioRecord in non-blocking mode returns at once with only what
                 * is available.
                 */
                override fun readInShortArray(buf: ShortArray, off: Int, n: Int, blokkeer: Boolean): Int {
                    for (i in 0 until n) {
                        buf[off + i] = (8000 * sin(fase)).toInt().toShort()
                        fase += 2 * PI * 440 / rec.sampleRate
                    }
                    Thread.sleep(n * 1000L / rec.sampleRate)
                    return n
                }
            }
        }
    }

    companion object {
        fun codeer(pcm: ShortArray): ByteArray = ByteArray(pcm.size) { (pcm[it].toInt() shr 8).toByte() }

        private fun codeer(i: ByteBuffer, o: ByteBuffer) {
            while (i.remaining() >= 2) o.put((i.short.toInt() shr 8).toByte())
        }

        private fun decodeer(i: ByteBuffer, o: ByteBuffer) {
            while (i.hasRemaining()) o.putShort((i.get().toInt() shl 8).toShort())
        }
    }
}
