/*
 * Plays received audio blocks on a dedicated thread through a streaming mono 16-bit AudioTrack at
 * the device's output sample rate. ontvang puts each block through the Herschikker and feeds its
 * output into a bounded queue. The playback thread waits until prebuffer blocks are queued,
 * playing silence meanwhile. It then decodes each block, resamples it to the output rate and
 * writes it. When the queue runs dry, the thread goes back to prebuffering. stop clears loopt and
 * waits up to 1.5 s for the thread to finish.
 */
package nl.ralbelia.protrxmeldkamer.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.ArrayBlockingQueue
import nl.ralbelia.protrxmeldkamer.net.Protocol

/**
 * Speelt ontvangen audioblokken af via een AudioTrack (mono, 16-bit PCM), met de
 * wachtrij als jitter-buffer en per samplerate een decoder en een hersampler.
 */
class Afspelen(ctx: Context) {
    @Volatile private var loopt = false
    private var draad: Thread? = null
    /**
     * Falls back to 48 000 Hz when the property is missing or is not an integer.
     */
    private val rate: Int =
        (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48_000

    // inkomende kop + payload, door de herschikker op volgorde gezet
    private val wachtrij = ArrayBlockingQueue<Pair<Protocol.AudioKop, ByteArray>>(40)
    private val herschikker = Herschikker()
    // aantal blokken in de wachtrij voordat het afspelen (opnieuw) begint
    private val prebuffer = 13

    fun start() {
        loopt = true
        draad = Thread({
            runCatching {
                val minBuf = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // The buffer is at least the platform minimum and at least rate/5 samples of two
                // bytes each, which is 19 200 bytes at 48 000 Hz (200 ms).
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(maxOf(minBuf, rate / 5 * 2)) // ~200 ms mono
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                track.setVolume(1.0f)
                // per samplerate één decoder + één hersampler die over blokken heen blijven bestaan
                val decoders = HashMap<Int, Decoder>()
                val hersamplers = HashMap<Int, Hersampler>()
                // This is 20 ms of silence, for example 960 samples at 48 000 Hz.
                val stilte = ShortArray(rate / 50)
                try {
                    track.play()
                    var bufferwacht = true
                    while (loopt) {
                        if (bufferwacht) {
                            if (wachtrij.size < prebuffer) {
                                // A blocking write in stream mode paces this wait loop, so it does
                                // not spin while the queue fills.
                                track.write(stilte, 0, stilte.size)
                                continue
                            }
                            bufferwacht = false
                        }
                        val blok = wachtrij.poll()
                        if (blok == null) {
                            // wachtrij leeg: stilte afspelen en opnieuw bufferen
                            track.write(stilte, 0, stilte.size)
                            bufferwacht = true
                            continue
                        }
                        val (kop, payload) = blok
                        val sr = Codecs.samplerate(kop.codec)
                        runCatching {
                            // Decoders are keyed by sample rate, so the first codec seen at a
                            // given rate decides which decoder is built for that rate.
                            val decoder = decoders.getOrPut(sr) { Decoder(kop.codec) }
                            val hersampler = hersamplers.getOrPut(sr) { Hersampler(sr, rate) }
                            val mono = decoder.decodeer(payload, kop.payloadVanaf)
                            if (mono.isEmpty()) return@runCatching
                            // Converts from the codec rate to the output rate, for example 8 000
                            // to 48 000 Hz. The instance is kept so its state carries over between
                            // blocks.
                            val uit = hersampler.verwerk(mono, mono.size)
                            track.write(uit, 0, uit.size)
                        }.onFailure {
                            // After a failure, the decoder for that rate is closed and dropped,
                            // and the next block creates a fresh one. The hersampler is kept.
                            decoders.remove(Codecs.samplerate(kop.codec))?.let { d -> runCatching { d.sluit() } }
                        }
                    }
                } finally {
                    runCatching { track.stop() }
                    runCatching { track.release() }
                    decoders.values.forEach { runCatching { it.sluit() } }
                }
            }.onFailure { Log.e("Afspelen", "afspelen mislukt", it) }
        }, "mk-afspelen")
        draad!!.start()
    }

    /** Audio-blok binnengekomen: herschik op volgorde, dan in de wachtrij. */
    fun ontvang(kop: Protocol.AudioKop, data: ByteArray) {
        // wachtrij vol: oudste blok eruit, nieuwste erin
        for (hersteld in herschikker.aanbieden(kop, data)) {
            // The queue holds 40 entries. When offer fails, the oldest block is dropped to make
            // room for the newest.
            if (!wachtrij.offer(hersteld)) { wachtrij.poll(); wachtrij.offer(hersteld) }
        }
    }

    fun stop() { loopt = false; draad?.join(1500); draad = null }
}
