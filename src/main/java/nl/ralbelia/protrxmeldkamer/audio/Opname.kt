/*
 * Captures microphone audio on a background thread, resamples it to the current codec's rate, cuts
 * it into codec-sized frames, encodes them and passes each payload to zend. About every 500 ms the
 * loop updates Codecladder from the wachtrij value and rebuilds its encoder and resampler when the
 * chosen codec changes. stop clears the flag the loop checks and waits briefly for the thread.
 */
package nl.ralbelia.protrxmeldkamer.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

/** Opname: microfoon → hersampler → encoder → zend-callback. */
class Opname(
    private val ctx: Context,
    private val kanaalId: Int,
    private val wachtrij: () -> Long,
    private val zend: (codec: Int, kanaalId: Int, payload: ByteArray) -> Unit,
) {
    private var draad: Thread? = null
    /**
     * Volatile so that stop, called from another thread, is seen by the recording loop.
     */
    @Volatile private var loopt = false
    private val rate: Int

    init {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Falls back to 48000 Hz when the property is missing or not a number.
        rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000
    }

    fun start() {
        loopt = true
        draad = Thread({
            runCatching {
                // Huidige codec op dit moment (kan tijdens opname live wisselen).
                var huidigeCc = Codecladder.huidig
                var enc = Encoder(huidigeCc)
                var her = Hersampler(rate, Codecs.samplerate(huidigeCc))
                var fs = Codecs.frame(huidigeCc)
                val minBuf = AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                )
                val rec = AudioRecord(
                    MediaRecorder.AudioSource.MIC, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, rate / 5 * 2),
                )
                val buf = ShortArray(rate / 50) // 20 ms
                // Holds resampled samples until at least one full frame of fs samples is
                // available.
                val pcm8 = ArrayList<Short>(fs * 2)
                // Starting at 0 makes the first pass evaluate the ladder at once.
                var laatsteLusMs = 0L
                try {
                    rec.startRecording()
                    while (loopt) {
                        // Elke ~500 ms de codecladder doorrekenen.
                        val nu = System.currentTimeMillis()
                        if (nu - laatsteLusMs > 500) {
                            Codecladder.beoordeel(wachtrij(), 0)
                            laatsteLusMs = nu
                        }
                        // Live codecwissel: encoder, hersampler en framegrootte vervangen; gebufferde samples vervallen.
                        val nieuw = Codecladder.huidig
                        if (nieuw != huidigeCc) {
                            runCatching { enc.sluit() }
                            enc = Encoder(nieuw)
                            her = Hersampler(rate, Codecs.samplerate(nieuw))
                            fs = Codecs.frame(nieuw)
                            pcm8.clear()
                            huidigeCc = nieuw
                        }
                        val n = rec.read(buf, 0, buf.size)
                        // A negative read is an error code (e.g. a dead recorder) and ends the
                        // recording; a zero read skips this pass.
                        if (n < 0) break
                        if (n <= 0) continue
                        // Only the n samples actually read are resampled, and the Hersampler keeps
                        // its phase across reads.
                        val resampled = her.verwerk(buf, n)
                        for (s in resampled) pcm8.add(s)
                        while (pcm8.size >= fs) {
                            val frame = ShortArray(fs) { pcm8[it] }
                            repeat(fs) { pcm8.removeAt(0) }
                            // A frame may yield zero or more payloads. They are tagged with
                            // enc.codec, which for raw PCM is not huidigeCc.
                            for (p in enc.codeer(frame)) zend(enc.codec, kanaalId, p)
                        }
                    }
                } finally {
                    // Each cleanup step is guarded separately, so a failure in one still lets the
                    // others run.
                    runCatching { rec.stop() }
                    runCatching { rec.release() }
                    runCatching { enc.sluit() }
                }
            }.onFailure { Log.e("Opname", "opname mislukt", it) }
        }, "mk-opname").also { it.start() }
    }

    fun stop() {
        loopt = false
        // Waits at most 1.5 s, and draad is cleared even if the thread is still running.
        draad?.join(1500)
        draad = null
    }
}
