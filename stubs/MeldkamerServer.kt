// Stand-in for the meldkamer server, on this machine's loopback only: the HTTP API (login, version,
// download), the WebSocket gatekeeper and shard, and UDP audio, on one port plus one UDP port.
// Accounts and channels come from stubs/meldkamer-data.json; every answer is computed from what the
// clients send. Written from the app's own code, the only description of this protocol.
package nl.ralbelia.protrxmeldkamer.stubs

import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ServerSocketFactory
import nl.ralbelia.protrxmeldkamer.net.Protocol
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class MeldkamerServer(
    private val udpAan: Boolean = true,
    bestand: File = File("stubs/meldkamer-data.json"),
) : Closeable {
    private val data = JSONObject(bestand.readText())
    private val accounts = data.getJSONArray("accounts").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val kanalen = CopyOnWriteArrayList(data.getJSONArray("kanalen").let { a -> List(a.length()) { a.getJSONObject(it) } })
    private val volgendKanaal = AtomicInteger(Protocol.VIRTUEEL_VANAF)
    private val tokens = ConcurrentHashMap<String, JSONObject>()
    private val tickets = ConcurrentHashMap<String, JSONObject>()
    private val clients = CopyOnWriteArrayList<Client>()
    private val http = MockWebServer()
    private val udp = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val klok = Executors.newSingleThreadScheduledExecutor()

    /** Een update die de versie-API aanbiedt; null = geen. */
    class Update(val apk: ByteArray, val volgnummer: Int, val versie: String, val verplicht: Boolean)
    @Volatile var update: Update? = null
    /** Audioframes die over UDP binnenkwamen. */
    val udpFrames = AtomicInteger()

    val basis: String

    private val routes = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
            "/api/v1/meldkamer-login.php" -> login(request)
            "/api/v1/meldkamer-versie.php" -> versie(request)
            "/api/v1/meldkamer-download.php" -> download(request)
            "/poortwachter" -> MockResponse().withWebSocketUpgrade(Poortwachter())
            "/shard" -> MockResponse().withWebSocketUpgrade(Shard())
            else -> MockResponse().setResponseCode(404)
        }
    }

    private val verbindingen = CopyOnWriteArrayList<Socket>()

    /** Verbreekt alle open verbindingen, zoals een wegvallend netwerk; de server blijft luisteren. */
    fun verbreek() = verbindingen.forEach { it.close() }.also { verbindingen.clear() }

    /** Sluit elke shard-verbinding netjes met een close-frame; de server blijft luisteren. */
    fun sluitNetjes() = clients.forEach { it.ws.close(1000, null) }

    init {
        http.dispatcher = routes
        http.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { verbindingen += it }
            }
            // The port, backlog and address are ignored and an unbound socket is returned, unlike
            // the default ServerSocketFactory, which binds to the given port; MockWebServer binds
            // it itself in start.
            override fun createServerSocket(poort: Int) = createServerSocket()
            override fun createServerSocket(poort: Int, wachtrij: Int) = createServerSocket()
            override fun createServerSocket(poort: Int, wachtrij: Int, adres: InetAddress?) = createServerSocket()
        }
        http.start(InetAddress.getLoopbackAddress(), 0)
        basis = "http://127.0.0.1:${http.port}/"
        Thread({ ontvangUdp() }, "stub-udp").apply { isDaemon = true }.start()
        klok.scheduleAtFixedRate({ ping() }, 15, 15, TimeUnit.SECONDS)
    }

    // ── HTTP ──
    private fun json(j: JSONObject) = MockResponse().setBody(j.toString()).setHeader("Content-Type", "application/json")

    private fun login(r: RecordedRequest): MockResponse {
        val j = runCatching { JSONObject(r.body.readUtf8()) }.getOrNull() ?: return MockResponse().setResponseCode(400)
        val naam = j.optString("gebruikersnaam")
        val wachtwoord = j.optString("wachtwoord")
        if (naam.isEmpty() || wachtwoord.isEmpty()) return json(JSONObject().put("fout", "Gebruikersnaam en wachtwoord zijn verplicht"))
        val acc = accounts.firstOrNull { it.getString("gebruikersnaam") == naam && it.getString("wachtwoord") == wachtwoord }
            ?: return MockResponse().setResponseCode(401)
        val token = UUID.randomUUID().toString()
        tokens[token] = acc
        return json(
            JSONObject().put("token", token).put("poortwachter", "ws://127.0.0.1:${http.port}/poortwachter")
                .put("gebruiker_id", acc.getInt("id")).put("naam", acc.getString("naam")).put("bedrijf", data.getString("bedrijf")),
        )
    }

    private fun bearer(r: RecordedRequest) = tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")]

    private fun versie(r: RecordedRequest): MockResponse {
        bearer(r) ?: return MockResponse().setResponseCode(401)
        val eigen = r.requestUrl?.queryParameter("volgnummer")?.toIntOrNull() ?: 0
        val j = JSONObject().put("interval_s", 3600)
        val u = update?.takeIf { it.volgnummer > eigen } ?: return json(j.put("beschikbaar", false))
        val sha = MessageDigest.getInstance("SHA-256").digest(u.apk).joinToString("") { "%02x".format(it) }
        return json(
            j.put("beschikbaar", true).put("volgnummer", u.volgnummer).put("versie", u.versie)
                .put("url", "/api/v1/meldkamer-download.php").put("sha256", sha).put("verplicht", u.verplicht),
        )
    }

    private fun download(r: RecordedRequest): MockResponse {
        bearer(r) ?: return MockResponse().setResponseCode(401)
        val u = update ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(u.apk))
    }

    // ── WebSocket ──
    private inner class Poortwachter : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            if (m.optString("t") != Protocol.AANMELDEN) return
            val acc = tokens[m.optString("token")]
            if (acc == null || acc.getInt("id") != m.optInt("gebruiker_id") || acc.getString("soort") != m.optString("soort")) {
                webSocket.send(JSONObject().put("t", Protocol.FOUT).put("reden", "onbekend token").toString())
                return
            }
            val ticket = UUID.randomUUID().toString()
            tickets[ticket] = acc
            webSocket.send(JSONObject().put("t", Protocol.GA_NAAR).put("url", "/shard").put("ticket", ticket).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private inner class Client(val ws: WebSocket, val acc: JSONObject) {
        val id = acc.getInt("id")
        val soort: String = acc.getString("soort")
        val naam: String = acc.getString("naam")
        val sleutel = if (udpAan) UUID.randomUUID().toString().replace("-", "").take(16) else ""
        @Volatile var kanaal = acc.optInt("kanaal")
        @Volatile var luister = emptySet<Int>()
        @Volatile var udpAdres: SocketAddress? = null
        @Volatile var positie: JSONObject? = null

        fun hoort(k: Int) = k == kanaal || k in luister
        fun stuur(j: JSONObject) = ws.send(j.toString())
        fun audio(frame: ByteArray) {
            val adres = udpAdres
            if (adres != null) udp.send(DatagramPacket(frame, frame.size, adres)) else ws.send(frame.toByteString())
        }
    }

    private inner class Shard : WebSocketListener() {
        @Volatile var client: Client? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            val c = client
            if (c != null) verwerk(c, m)
            else if (m.optString("t") == Protocol.HALLO) client = welkom(webSocket, m.optString("ticket"))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            client?.let { frame(it, bytes.toByteArray()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = weg()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = weg()

        private fun weg() {
            val c = client ?: return
            client = null
            clients.remove(c)
            if (c.soort == "portofoon") aanDispatchers(JSONObject().put("t", Protocol.AANWEZIG_D).put("lid", lid(c.acc)))
            gebeurtenis("afmelding", "${c.naam.ifEmpty { c.id.toString() }} afgemeld")
        }
    }

    private fun welkom(ws: WebSocket, ticket: String): Client? {
        val acc = tickets.remove(ticket)
        if (acc == null) {
            ws.send(JSONObject().put("t", Protocol.FOUT).put("reden", "ongeldig ticket").toString())
            return null
        }
        val c = Client(ws, acc)
        clients.add(c)
        val hallo = JSONObject().put("t", Protocol.HALLO).put("naam", c.naam).put("bedrijf", data.getString("bedrijf"))
            .put("kanalen", JSONArray(kanalen)).put("aanwezig", portofoons())
        if (udpAan) hallo.put("udp_poort", udp.localPort).put("udp_sleutel", c.sleutel)
        c.stuur(hallo)
        if (c.soort == "portofoon") aanDispatchers(JSONObject().put("t", Protocol.AANWEZIG_D).put("lid", lid(acc)))
        gebeurtenis("aanmelding", "${c.naam.ifEmpty { c.id.toString() }} aangemeld")
        return c
    }

    private fun client(id: Int) = clients.firstOrNull { it.id == id }

    /** Een geregistreerde portofoon zoals de dispatchers hem zien. */
    private fun lid(acc: JSONObject): JSONObject {
        val c = client(acc.getInt("id"))
        val j = JSONObject().put("id", acc.getInt("id")).put("naam", acc.getString("naam")).put("radio_id", acc.optString("radio_id"))
            .put("kanaal_id", c?.kanaal ?: acc.optInt("kanaal")).put("online", c != null).put("soort", acc.getString("soort"))
        c?.positie?.let { j.put("lat", it.optDouble("lat")).put("lon", it.optDouble("lon")) }
        return j
    }

    private fun portofoons() = JSONArray(accounts.filter { it.getString("soort") == "portofoon" }.map(::lid))

    private fun aanDispatchers(j: JSONObject) = clients.filter { it.soort == "dispatcher" }.forEach { it.stuur(j) }

    private fun gebeurtenis(soort: String, tekst: String) = aanDispatchers(
        JSONObject().put("t", Protocol.GEBEURTENIS).put("tijd", System.currentTimeMillis() / 1000).put("soort", soort).put("tekst", tekst),
    )

    /** Stuurt elke client een ping met de tijd. */
    fun ping() = clients.forEach { it.stuur(JSONObject().put("t", Protocol.PING).put("ts", System.currentTimeMillis())) }

    /** Laatste pong per client-id (de herhaalde ts). */
    val pongs = ConcurrentHashMap<Int, Long>()

    /** De laatst gemelde positie van client [id]. */
    fun positie(id: Int): JSONObject? = client(id)?.positie

    private fun verwerk(c: Client, m: JSONObject) {
        when (val t = m.optString("t")) {
            Protocol.PONG -> pongs[c.id] = m.optLong("ts")
            Protocol.KANAAL -> {
                c.kanaal = m.optInt("kanaal_id")
                if (c.soort == "portofoon") aanDispatchers(JSONObject().put("t", Protocol.AANWEZIG_D).put("lid", lid(c.acc)))
            }
            "luister" -> c.luister = m.optJSONArray("kanalen")?.let { a -> List(a.length()) { a.getInt(it) }.toSet() } ?: emptySet()
            Protocol.PTT_AAN, Protocol.PTT_UIT -> {
                val k = m.optInt("kanaal_id")
                val beurt = JSONObject().put("t", Protocol.BEURT).put("kanaal_id", k).put("naam", c.naam.ifEmpty { c.acc.optString("radio_id") })
                    .put("bezet", t == Protocol.PTT_AAN)
                clients.filter { it !== c && it.hoort(k) }.forEach { it.stuur(beurt) }
            }
            Protocol.BERICHT -> clients.firstOrNull { it.soort == m.optString("naar_soort") && it.id == m.optInt("naar_id") }?.stuur(
                JSONObject().put("t", Protocol.BERICHT).put("van_soort", c.soort).put("van_id", c.id).put("naam", c.naam)
                    .put("tekst", m.optString("tekst")),
            )
            Protocol.TIJDELIJK -> {
                val k = JSONObject().put("id", volgendKanaal.getAndIncrement()).put("naam", m.optString("naam")).put("gedeeld", false)
                kanalen.add(k)
                val ids = m.optJSONArray("portofoons")?.let { a -> List(a.length()) { a.getInt(it) } } ?: emptyList()
                ids.forEach { client(it)?.kanaal = k.getInt("id") }
                val leden = JSONArray(accounts.filter { it.getInt("id") in ids }.map(::lid))
                aanDispatchers(JSONObject().put("t", Protocol.KANAAL_LEDEN).put("kanaal_id", k.getInt("id")).put("leden", leden))
                aanDispatchers(JSONObject().put("t", Protocol.KANALEN).put("kanalen", JSONArray(kanalen)))
            }
            Protocol.MIC_OPEN, Protocol.VIDEO_VRAAG, Protocol.VIDEO_CAMERA, Protocol.LOSMAKEN ->
                client(m.optInt("portofoon_id"))?.stuur(m.put("van_id", c.id))
            Protocol.VIDEO_START, Protocol.VIDEO_STOP, Protocol.VIDEO_NEE -> aanDispatchers(m.put("portofoon_id", c.id))
            Protocol.NOODGESPREK, Protocol.NOODGESPREK_STOP -> {
                aanDispatchers(m.put("portofoon_id", c.id))
                gebeurtenis("nood", "Noodoproep ${if (t == Protocol.NOODGESPREK) "van" else "gestopt:"} ${c.naam}")
            }
            Protocol.POSITIE -> c.positie = m
        }
    }

    /** Binair frame van een client: audio naar wie dat kanaal hoort, video naar de dispatchers. */
    private fun frame(c: Client, b: ByteArray) {
        when (b.firstOrNull()?.toInt()) {
            0x01 -> {
                val kop = Protocol.audioKop(b) ?: return
                clients.filter { it !== c && it.hoort(kop.kanaalId) }.forEach { it.audio(b) }
            }
            0x02 -> clients.filter { it.soort == "dispatcher" }.forEach { it.ws.send(b.toByteString()) }
        }
    }

    /** UDP: 16 sleutelbytes, dan (behalve bij de aanmelding) een audioframe. */
    private fun ontvangUdp() {
        val buf = ByteArray(4096)
        while (!udp.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { udp.receive(p) }.onFailure { return }
            if (p.length < 16) continue
            val c = clients.firstOrNull { it.sleutel == String(buf, 0, 16, Charsets.US_ASCII) } ?: continue
            c.udpAdres = p.socketAddress
            if (p.length > 16) {
                udpFrames.incrementAndGet()
                frame(c, buf.copyOfRange(16, p.length))
            }
        }
    }

    override fun close() {
        klok.shutdownNow()
        udp.close()
        clients.forEach { it.ws.close(1001, null) }
        http.shutdown()
    }
}
