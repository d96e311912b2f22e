package nl.ralbelia.protrxmeldkamer.net

import java.nio.ByteBuffer

/**
 * Het WebSocket-protocol: de berichttypes en het binaire audioframe.
 */
object Protocol {
    const val VERSIE = 1

    // Ids vanaf deze waarde zijn virtueel.
    const val VIRTUEEL_VANAF = 1073741824

    // ── Berichttypes ──
    const val HALLO = "hallo"
    const val AANMELDEN = "aanmelden"
    const val PING = "ping"
    const val PONG = "pong"
    const val KANALEN = "kanalen"
    const val KANAAL = "kanaal"
    const val KANAAL_LEDEN = "kanaal_leden"
    const val AANWEZIG = "aanwezig"
    const val AANWEZIG_D = "aanwezig_d"
    const val GEBEURTENIS = "gebeurtenis"
    const val PTT_AAN = "ptt_aan"
    const val PTT_UIT = "ptt_uit"
    const val BERICHT = "bericht"
    const val TIJDELIJK = "tijdelijk"
    const val TIJDELIJK_STOP = "tijdelijk_stop"
    const val NOODGESPREK = "noodgesprek"
    const val NOODGESPREK_STOP = "noodgesprek_stop"
    const val NOOD_AF = "nood_af"
    const val POSITIE = "positie"
    const val BEURT = "beurt"
    const val BEURT_NEE = "beurt_nee"
    const val MIC_OPEN = "mic_open"
    const val VIDEO_CAMERA = "video_camera"
    const val VIDEO_VRAAG = "video_vraag"
    const val VIDEO_NEE = "video_nee"
    const val VIDEO_START = "video_start"
    const val VIDEO_STOP = "video_stop"
    const val GA_NAAR = "ga_naar"
    const val LOSMAKEN = "losmaken"
    const val FOUT = "fout"

    // ── Audioframe: binair, magic 0x01, 8 bytes kop + payload ──
    object Codec {
        const val AMR_WB_12650 = 0
        const val AMR_WB_8850 = 1
        const val AMR_WB_6600 = 2
        const val AMR_NB_5900 = 3
        const val PCM_8K = 4
    }

    /** Bouw een audioframe: kop (magic, codec, kanaal-id, volgnummer) van 8 bytes + payload. */
    fun audioPak(codec: Int, kanaalId: Int, volgnr: Int, payload: ByteArray, len: Int = payload.size): ByteArray {
        // The header is 1 magic byte, 1 codec byte, 4 channel-id bytes and 2 sequence bytes; a
        // 33-byte payload gives a 41-byte frame.
        val b = ByteBuffer.allocate(8 + len)
        // Big-endian, the ByteBuffer default. The sequence number keeps only its low 16 bits, so
        // 65537 is sent as 1.
        b.put(1).put(codec.toByte()).putInt(kanaalId).putShort(volgnr.toShort())
        // Only the first len bytes are copied, so a larger reused buffer can be passed.
        b.put(payload, 0, len)
        return b.array()
    }

    /** Ontleed de kop van een audioframe; null als het geen audioframe is. */
    data class AudioKop(val codec: Int, val kanaalId: Int, val volgnr: Int, val payloadVanaf: Int)
    fun audioKop(buf: ByteArray): AudioKop? {
        /**
         * An 8-byte frame with an empty payload is still accepted.
         */
        if (buf.size < 8 || buf[0].toInt() != 1) return null
        val b = ByteBuffer.wrap(buf); b.get() // skip magic
        val codec = b.get().toInt() and 0xFF
        val kanaalId = b.int
        /**
         * Masking makes codec read 0..255 and the sequence 0..65535, undoing the truncation in
         * audioPak; the channel id stays signed.
         */
        val volgnr = b.short.toInt() and 0xFFFF
        return AudioKop(codec, kanaalId, volgnr, 8)
    }
}
