// Stand-in for a portofoon (a push-to-talk radio): a client of the same protocol, soort
// "portofoon", that a test or a run drives. It logs in, talks, sends messages, raises and clears an
// emergency, answers a video request with JPEG frames, and records what reached it.
package nl.ralbelia.protrxmeldkamer.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import nl.ralbelia.protrxmeldkamer.audio.Codecs
import nl.ralbelia.protrxmeldkamer.net.Protocol
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class Portofoon(basis: String, gebruikersnaam: String, wachtwoord: String) : Closeable {
    private val http = OkHttpClient()
    private val verbonden = CountDownLatch(1)
    private lateinit var ws: WebSocket
    val id: Int

    /** Alles wat binnenkwam: tekstberichten en audioframes. */
    val berichten = CopyOnWriteArrayList<JSONObject>()
    val audio = CopyOnWriteArrayList<ByteArray>()

    init {
        val body = JSONObject().put("gebruikersnaam", gebruikersnaam).put("wachtwoord", wachtwoord).toString()
        val login = http.newCall(
            Request.Builder().url(basis.trimEnd('/') + "/api/v1/meldkamer-login.php")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { JSONObject(it.body!!.string()) }
        id = login.getInt("gebruiker_id")
        val poortwachter = login.getString("poortwachter")
        http.newWebSocket(Request.Builder().url(poortwachter).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(
                    JSONObject().put("t", Protocol.AANMELDEN).put("token", login.getString("token"))
                        .put("soort", "portofoon").put("gebruiker_id", id).toString(),
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                webSocket.close(1000, null)
                val shard = poortwachter.substringBefore("/poortwachter") + m.getString("url")
                http.newWebSocket(Request.Builder().url(shard).build(), Shard(m.getString("ticket")))
            }
        })
        check(verbonden.await(10, TimeUnit.SECONDS)) { "portofoon niet verbonden" }
    }

    private inner class Shard(private val ticket: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            webSocket.send(JSONObject().put("t", Protocol.HALLO).put("ticket", ticket).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            berichten.add(m)
            when (m.optString("t")) {
                Protocol.HALLO -> verbonden.countDown()
                Protocol.PING -> stuur(JSONObject().put("t", Protocol.PONG).put("ts", m.optLong("ts")))
                Protocol.VIDEO_VRAAG -> if (m.optBoolean("aan")) {
                    stuur(JSONObject().put("t", Protocol.VIDEO_START))
                    // A video request is answered with just three frames sent at once, each a 64
                    // by 48 picture of one flat colour, where a real radio would stream its
                    // camera.
                    repeat(3) { ws.send(videoFrame(it).toByteString()) }
                } else {
                    stuur(JSONObject().put("t", Protocol.VIDEO_STOP))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audio.add(bytes.toByteArray())
        }
    }

    private fun stuur(j: JSONObject) = ws.send(j.toString())

    /** Het laatst ontvangen bericht van soort [t]. */
    fun laatste(t: String): JSONObject? = berichten.lastOrNull { it.optString("t") == t }

    /** Zendknop in ([aan]) of los op [kanaal]. */
    fun ptt(kanaal: Int, aan: Boolean) =
        stuur(JSONObject().put("t", if (aan) Protocol.PTT_AAN else Protocol.PTT_UIT).put("kanaal_id", kanaal))

    /** Audio op [kanaal]: per volgnummer een frame van 20 ms (codec AMR-NB) met vaste waarde [niveau]. */
    fun zend(kanaal: Int, volgnummers: List<Int>, niveau: (Int) -> Short) {
        for (nr in volgnummers) {
            // Each frame holds one constant sample value, niveau(nr), where a real radio would
            // send speech from its microphone.
            val pcm = ShortArray(Codecs.frame(Protocol.Codec.AMR_NB_5900)) { niveau(nr) }
            ws.send(Protocol.audioPak(Protocol.Codec.AMR_NB_5900, kanaal, nr, Gastheer.codeer(pcm)).toByteString())
        }
    }

    fun bericht(naarSoort: String, naarId: Int, tekst: String) =
        stuur(JSONObject().put("t", Protocol.BERICHT).put("naar_soort", naarSoort).put("naar_id", naarId).put("tekst", tekst))

    fun nood(aan: Boolean) = stuur(JSONObject().put("t", if (aan) Protocol.NOODGESPREK else Protocol.NOODGESPREK_STOP))

    /** Videoframe: 0x02, portofoon-id big-endian in bytes 2..5, JPEG vanaf byte 12. */
    private fun videoFrame(nr: Int): ByteArray {
        val beeld = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) beeld.setRGB(x, y, 0x2F80ED + nr)
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(beeld, "jpg", it) }.toByteArray()
        return ByteBuffer.allocate(12 + jpeg.size).put(0x02).put(0).putInt(id).put(ByteArray(6)).put(jpeg).array()
    }

    override fun close() {
        ws.close(1000, null)
    }
}
