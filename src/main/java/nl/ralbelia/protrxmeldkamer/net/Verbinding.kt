package nl.ralbelia.protrxmeldkamer.net

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.util.concurrent.TimeUnit
import nl.ralbelia.protrxmeldkamer.dienst.Gebeurtenis
import nl.ralbelia.protrxmeldkamer.dienst.Kanaal
import nl.ralbelia.protrxmeldkamer.dienst.Toestel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * WebSocket-verbinding: eerst met de poortwachter, die met `ga_naar` doorverwijst naar een shard.
 * Bezorgt binnenkomende berichten aan de Luisteraar (de meeste via de hoofd-thread).
 */
class Verbinding(private val luisteraar: Luisteraar) {

    interface Luisteraar {
        fun status(tekst: String, verbonden: Boolean)
        fun hallo(naam: String, bedrijf: String, kanalen: List<Kanaal>)
        fun toestellen(volledig: List<Toestel>?, wijziging: Toestel?)
        fun kanaalLeden(kanaalId: Int, leden: List<Toestel>)
        fun beurt(kanaalId: Int, naam: String, bezet: Boolean)
        fun audio(kop: Protocol.AudioKop, frame: ByteArray)
        fun bericht(vanSoort: String, vanId: Int, naam: String, tekst: String)
        fun gebeurtenis(g: Gebeurtenis)
        fun videoBeeld(portofoonId: Int, jpeg: ByteArray)
        fun nood(portofoonId: Int, aan: Boolean)
        fun videoStatus(portofoonId: Int, loopt: Boolean)
    }

    private val hoofd = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder()
        .pingInterval(0, TimeUnit.SECONDS)        // geen OkHttp-pings; de shard stuurt zelf `ping`
        .build()

    // Read under the lock that the connect holds while assigning, so the first callback of a fast
    // socket cannot run its identity check before ws points to that socket.
    @Volatile private var ws: WebSocket? = null
        get() = synchronized(this) { field }
    @Volatile var actief = false          // ingelogd op de shard (na `hallo`)
        private set
    @Volatile private var opShard = false // ingelogd op de shard? (voor versturen)
    @Volatile var stop = false
    @Volatile private var herverbindGepland = false  // houdt de 3s-herverbind-retry enkel: precies één poging tegelijk

    // UDP-transport voor audio, als de shard een poort en sleutel aanbiedt; anders gaat audio over de WebSocket.
    @Volatile private var udp: UdpTransport? = null
    @Volatile private var shardHost: String = ""
    @Volatile private var audioVolgnr = 0          // 16-bit volgnummer van de audiopakketten

    /** UDP-diagnose voor naast de verbindingsstatus: "UDP host:poort" of "UDP: niet aangeboden". */
    var udpDiagnose by mutableStateOf("")
        private set

    private fun setUdpDiag(tekst: String) { udpDiagnose = tekst }

    private var poortwachterUrl = ""
    private var token = ""
    private var gebruikerId = 0

    fun start(poortwachter: String, token: String, gebruikerId: Int) {
        this.poortwachterUrl = poortwachter
        this.token = token
        this.gebruikerId = gebruikerId
        this.stop = false
        verbindPoortwachter()
    }

    fun sluit() {
        stop = true
        // stop is set first so that a callback racing with this close cannot schedule a reconnect.
        udp?.stop(); udp = null      // UDP-audio-kanaal eerst dicht
        runCatching { ws?.close(1000, null) }
        ws = null
        opShard = false
        actief = false
    }

    private fun verbindPoortwachter() {
        runCatching { ws?.close(1000, null) }
        luisteraar.status("Verbinden…", false)
        val request = Request.Builder().url(poortwachterUrl).build()
        synchronized(this) { ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Callbacks from a socket that ws no longer points to are ignored. Every connect
                // replaces ws, so a late onFailure from the closed gatekeeper socket would
                // otherwise schedule a reconnect.
                if (webSocket !== ws) return
                val aanmelden = JSONObject()
                    .put("t", Protocol.AANMELDEN)
                    .put("token", token)
                    .put("soort", "dispatcher")
                    .put("gebruiker_id", gebruikerId)
                webSocket.send(aanmelden.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== ws) return
                // Text that is not valid JSON is ignored, as is an unknown t.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (msg.optString("t")) {
                    Protocol.GA_NAAR -> {            // doorverwijzing: verbind met de shard
                        // The gatekeeper socket is closed before ws is switched to the shard. Its
                        // later callbacks then fail the identity check and are dropped.
                        runCatching { webSocket.close(1000, null) }
                        // A missing url or ticket is passed on as an empty string.
                        verbindShard(msg.optString("url"), msg.optString("ticket"))
                    }
                    Protocol.FOUT -> hoofd.post { luisteraar.status("Geweigerd: ${msg.optString("reden")}", false) }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== ws) return
                herverbind("poortwachter weg")
            }
        }) }
    }

    private fun verbindShard(url: String, ticket: String) {
        // Een URL die niet met "ws" begint is een pad, dat aan de poortwachter-basis wordt geplakt.
        // Leid de shard-host af voor de UDP-audio-socket (zelfde host als de WebSocket).
        val shardUrl = if (url.startsWith("ws")) url else shardUrlUit(url)
        shardHost = runCatching { URI(shardUrl).host }.getOrNull()
            ?: shardUrl.substringAfter("://").substringBefore(":").substringBefore("/")
        val request = Request.Builder().url(shardUrl).build()
        synchronized(this) { ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket !== ws) return
                val hallo = JSONObject().put("t", Protocol.HALLO).put("ticket", ticket)
                webSocket.send(hallo.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket !== ws) return
                verwerk(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (webSocket !== ws) return
                verwerkBinair(bytes)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket !== ws) return
                herverbind("shard weg")
            }

            // De shard sluit netjes: sluit terug, zodat onClosed volgt en de herverbinding start.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket !== ws) return
                herverbind("verbroken")
            }
        }) }
    }

    /** Bouwt een shard-URL uit een relatief pad, op basis van de poortwachter-URL zonder `/poortwachter`. */
    private fun shardUrlUit(wsPad: String): String {
        val basis = poortwachterUrl.substringBefore("/poortwachter").ifEmpty { poortwachterUrl }
        val voorvoegsel = if (wsPad.startsWith("/")) "" else "/"
        return "$basis$voorvoegsel$wsPad"
    }

    private fun verwerk(text: String) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("t")) {
            Protocol.PING -> {    // heartbeat van de shard; antwoord met pong en herhaal ts
                ws?.let {
                    val pong = JSONObject().put("t", Protocol.PONG)
                    // ts is only echoed when the ping carries it.
                    if (msg.has("ts")) pong.put("ts", msg.optLong("ts"))
                    it.send(pong.toString())
                }
            }
            // losse kanalenlijst; `naam`/`bedrijf` worden als lege strings doorgegeven.
            Protocol.KANALEN -> {
                val kanalen = buildList {
                    val arr = msg.optJSONArray("kanalen") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val k = arr.getJSONObject(i)
                        add(Kanaal(k.getInt("id"), k.optString("naam"), k.optBoolean("gedeeld")))
                    }
                }
                // Posted as hallo with empty naam and bedrijf, so the listener receives the
                // channel list through the same path.
                hoofd.post { luisteraar.hallo("", "", kanalen) }
            }
            Protocol.HALLO -> {
                // These are set on the socket thread before the posts, so sends are allowed as
                // soon as hallo is processed.
                opShard = true
                actief = true
                val kanalen = buildList {
                    val arr = msg.optJSONArray("kanalen") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val k = arr.getJSONObject(i)
                        add(Kanaal(k.getInt("id"), k.optString("naam"), k.optBoolean("gedeeld")))
                    }
                }
                hoofd.post {
                    luisteraar.status("Verbonden", true)
                    luisteraar.hallo(msg.optString("naam"), msg.optString("bedrijf"), kanalen)
                }
                // Open het UDP-audiokanaal als de server een poort + sleutel aanbiedt; een eerder kanaal
                // (herverbinding) wordt eerst gestopt.
                udp?.stop()
                val udpPort = msg.optInt("udp_poort", 0)
                val udpSleutel = msg.optString("udp_sleutel", "")
                // UDP is only used with a port from 1 to 65535, a key of exactly 16 characters and
                // a known shard host. Otherwise audio stays on the WebSocket.
                if (udpPort in 1..65535 && udpSleutel.length == 16 && shardHost.isNotEmpty()) {
                    udp = UdpTransport(shardHost, udpPort, udpSleutel, { pak ->
                        verwerkBinair(ByteString.of(*pak))   // zelfde verwerking als de WebSocket-tak
                    }, {}).also { it.start() }
                    setUdpDiag("UDP $shardHost:$udpPort")
                } else {
                    udp = null
                    setUdpDiag("UDP: niet aangeboden")
                }
                // volledige aanwezigheidslijst
                val volledig = msg.optJSONArray("aanwezig")?.let(::toestellenUit)
                if (volledig != null) hoofd.post { luisteraar.toestellen(volledig, null) }
            }
            Protocol.KANAAL_LEDEN -> {
                val kanaalId = msg.optInt("kanaal_id")
                val leden = msg.optJSONArray("leden")?.let(::toestellenUit)
                if (leden != null) {
                    // stempel het kanaal op elk lid
                    val gestempeld = leden.map { it.copy(kanaalId = kanaalId) }
                    hoofd.post { luisteraar.kanaalLeden(kanaalId, gestempeld) }
                }
            }
            // Accepteer `leden`, `members` en `aanwezig` als veldnaam van de lijst.
            Protocol.AANWEZIG -> {
                // The first alias that holds an array wins. A field that is not an array counts as
                // missing.
                val leden = msg.optJSONArray("leden")
                    ?: msg.optJSONArray("members")
                    ?: msg.optJSONArray("aanwezig")
                val lijst = leden?.let(::toestellenUit)
                if (lijst != null) hoofd.post { luisteraar.toestellen(lijst, null) }
            }
            // losse wijziging van één lid
            Protocol.AANWEZIG_D -> {
                msg.optJSONObject("lid")?.let(::toestel)?.let { lid ->
                    hoofd.post { luisteraar.toestellen(null, lid) }
                }
            }
            Protocol.BEURT -> hoofd.post {
                // A beurt without bezet is treated as busy.
                luisteraar.beurt(msg.optInt("kanaal_id"), msg.optString("naam"), msg.optBoolean("bezet", true))
            }
            Protocol.BERICHT -> hoofd.post {
                luisteraar.bericht(msg.optString("van_soort"), msg.optInt("van_id"),
                    msg.optString("naam"), msg.optString("tekst"))
            }
            Protocol.GEBEURTENIS -> hoofd.post {
                // ontbreekt tijd → val terug op nu (Unix-seconden).
                val tijd = msg.optLong("tijd", System.currentTimeMillis() / 1000L)
                luisteraar.gebeurtenis(Gebeurtenis(tijd, msg.optString("soort"), msg.optString("tekst")))
            }
            // `nood_id` is de terugval als `portofoon_id` ontbreekt.
            Protocol.NOODGESPREK -> hoofd.post {
                // With neither portofoon_id nor nood_id present, the id passed is 0.
                luisteraar.nood(msg.optInt("portofoon_id", msg.optInt("nood_id")), true)
            }
            Protocol.NOODGESPREK_STOP -> hoofd.post {
                luisteraar.nood(msg.optInt("portofoon_id", msg.optInt("nood_id")), false)
            }
            Protocol.VIDEO_START -> hoofd.post { luisteraar.videoStatus(msg.optInt("portofoon_id"), true) }
            Protocol.VIDEO_STOP, Protocol.VIDEO_NEE -> hoofd.post { luisteraar.videoStatus(msg.optInt("portofoon_id"), false) }
        }
    }

    // Binair frame: byte 0 = type (0x01 audio, 0x02 video). Video: portofoon-id big-endian in bytes 2..5,
    // JPEG vanaf byte 12.
    private fun verwerkBinair(bytes: ByteString) {
        val b = bytes.toByteArray()
        if (b.isEmpty()) return
        when (b[0].toInt()) {
            0x01 -> {   // audio
                // A null audio header means the frame is dropped without a callback.
                val kop = Protocol.audioKop(b) ?: return
                luisteraar.audio(kop, b)
            }
            0x02 -> {   // videoframe
                // A video frame needs at least a 12-byte header. A frame of exactly 12 bytes gives
                // an empty JPEG.
                if (b.size < 12) return
                // Big-endian id from bytes 2..5, so 00 00 01 02 gives 258.
                val pid = ((b[2].toInt() and 0xff) shl 24) or ((b[3].toInt() and 0xff) shl 16) or
                    ((b[4].toInt() and 0xff) shl 8) or (b[5].toInt() and 0xff)
                luisteraar.videoBeeld(pid, b.copyOfRange(12, b.size))
            }
        }
    }

    /**
     * One entry that is not an object makes the whole list null, so no toestellen or kanaalLeden
     * callback is made for that message.
     */
    private fun toestellenUit(arr: JSONArray): List<Toestel>? = runCatching {
        buildList {
            for (i in 0 until arr.length()) add(toestel(arr.getJSONObject(i)))
        }
    }.getOrNull()

    // Kies het eerste aanwezige veld-alias. Ontbreekt alles → standaardwaarde (leeg | 0).
    /** Eerste veld-alias dat het object heeft → de tekst ervan; ontbreken alle → leeg (standaard ""). */
    private fun JSONObject.tekst(vararg aliassen: String): String =
        aliassen.firstOrNull { has(it) }?.let { optString(it) } ?: ""

    /** Eerste veld-alias dat het object heeft → het geheel getal ervan; ontbreken alle → standaard 0. */
    private fun JSONObject.getal(vararg aliassen: String): Int =
        aliassen.firstOrNull { has(it) }?.let { optInt(it) } ?: 0

    /**
     * Leest een toestel met veld-aliassen. Ontbreekt de positie of is die NaN → geen positie.
     */
    private fun toestel(o: JSONObject): Toestel {
        // coördinaten als `lat`/`lon`; ook `latitude`/`longitude` + `lng` getolereerd.
        val latRaw = if (o.has("lat")) o.optDouble("lat")
            else if (o.has("latitude")) o.optDouble("latitude") else null
        val lonRaw = if (o.has("lon")) o.optDouble("lon")
            else if (o.has("lng")) o.optDouble("lng")
            else if (o.has("longitude")) o.optDouble("longitude") else null
        return Toestel(
            id = o.getal("id"),
            naam = o.tekst("naam", "name"),
            radioId = o.tekst("radio_id", "radioId", "radio"),
            kanaalId = o.getal("kanaal_id", "kanaalId", "kanaal", "channel_id"),
            online = if (o.has("online")) o.optBoolean("online") else true,
            soort = o.tekst("soort", "type", "rol").ifEmpty { "portofoon" },
            lat = latRaw?.takeIf { !it.isNaN() },
            lon = lonRaw?.takeIf { !it.isNaN() },
            extern = o.optBoolean("extern", false),
        )
    }

    private fun stuur(j: JSONObject) {
        // Outgoing messages are dropped silently until hallo has set opShard, and again after any
        // disconnect.
        if (opShard) ws?.send(j.toString())
    }

    // ── verzend-helpers (dispatcher → shard) ──
    fun micOpen(portofoonId: Int, aan: Boolean) =
        stuur(JSONObject().put("t", Protocol.MIC_OPEN).put("portofoon_id", portofoonId).put("aan", aan))

    fun videoVraag(portofoonId: Int, aan: Boolean) =
        stuur(JSONObject().put("t", Protocol.VIDEO_VRAAG).put("portofoon_id", portofoonId).put("aan", aan))

    /** Wissel camera op de open stream. */
    fun videoCamera(portofoonId: Int, welke: String) =
        stuur(JSONObject().put("t", Protocol.VIDEO_CAMERA).put("portofoon_id", portofoonId).put("camera", welke))

    @Throws(JSONException::class)
    fun losmaken(portofoonId: Int) =
        stuur(JSONObject().put("t", Protocol.LOSMAKEN).put("portofoon_id", portofoonId))

    fun kanaal(id: Int) =
        stuur(JSONObject().put("t", Protocol.KANAAL).put("kanaal_id", id))

    fun luister(kanalen: List<Int>) =
        stuur(JSONObject().put("t", "luister").put("kanalen", JSONArray(kanalen)))

    /** Maakt een tijdelijk kanaal met de gegeven naam en portofoons. */
    fun tijdelijk(naam: String, ids: List<Int>) =
        stuur(
            JSONObject()
                .put("t", Protocol.TIJDELIJK)
                .put("naam", naam)
                .put("portofoons", JSONArray(ids)),
        )

    // ── positie-push (dispatcher → shard) ──
    /** Locatie uit de dispatcher-GPS. */
    fun positie(lat: Double, lon: Double, nauwk: Float) =
        stuur(JSONObject().put("t", Protocol.POSITIE).put("lat", lat).put("lon", lon).put("nauwk", nauwk))

    /** Bytes die nu in de socket-wachtrij staan. */
    fun wachtrijBytes(): Long = ws?.queueSize() ?: 0L
    fun pttAan(kanaalId: Int) = stuur(JSONObject().put("t", Protocol.PTT_AAN).put("kanaal_id", kanaalId))
    fun pttUit(kanaalId: Int) = stuur(JSONObject().put("t", Protocol.PTT_UIT).put("kanaal_id", kanaalId))

    /** Stuur een tekstbericht. */
    fun bericht(naarSoort: String, naarId: Int, tekst: String) =
        stuur(
            JSONObject()
                .put("t", Protocol.BERICHT)
                .put("naar_soort", naarSoort)
                .put("naar_id", naarId)
                .put("tekst", tekst),
        )

    // ── audio verzenden ──
    /**
     * Stuur een opgenomen audioframe (`data[0..len)`) het netwerk in: bij voorkeur over UDP, anders
     * (of als verzenden over UDP mislukt) over de WebSocket.
     */
    fun audio(codec: Int, kanaalId: Int, data: ByteArray, len: Int) {
        // Frames are dropped before hallo or after a disconnect, and the sequence number does not
        // advance for them.
        if (!opShard) return
        // Wraps within 16 bits, so after 65535 the next sequence number is 0.
        audioVolgnr = (audioVolgnr + 1) and 0xFFFF
        val pak = Protocol.audioPak(codec, kanaalId, audioVolgnr, data, len)
        val u = udp
        // Falls back to the WebSocket when there is no UDP transport, it is not available, or zend
        // returns false. The packet goes out over exactly one path.
        if (u != null && u.beschikbaar && u.zend(pak)) return
        ws?.send(ByteString.of(*pak))
    }

    // ── interne herverbinding ──
    private fun herverbind(reden: String) {
        // Both flags drop before the status post, so no sends go out while reconnecting.
        opShard = false
        actief = false
        udp?.stop(); udp = null   // UDP-audio-kanaal volgt de WebSocket
        hoofd.post { luisteraar.status(reden, false) }
        // herverbindGepland keeps at most one delayed retry pending. A failure followed by a close
        // on the same socket therefore schedules one reconnect, not two.
        if (!stop && !herverbindGepland) {
            herverbindGepland = true
            hoofd.postDelayed({
                herverbindGepland = false
                // stop is checked again when the retry fires, because sluit may have been called
                // during the 3-second wait.
                if (!stop) verbindPoortwachter()
            }, 3000)
        }
    }
}
