/*
 * Tests for Api.login and for Verbinding, the WebSocket link, against the local MeldkamerServer or
 * a scripted MockWebServer. A dynamic proxy implements Verbinding.Luisteraar and logs every
 * callback by method name and arguments. It also notes which callbacks ran off the main thread.
 * The assertions then compare that log. wacht, also used by the other test files, polls a
 * condition while running the main looper, because callbacks posted there only run when it is
 * idled.
 */
package nl.ralbelia.protrxmeldkamer

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import nl.ralbelia.protrxmeldkamer.dienst.Kanaal
import nl.ralbelia.protrxmeldkamer.dienst.Toestel
import nl.ralbelia.protrxmeldkamer.net.Api
import nl.ralbelia.protrxmeldkamer.net.Verbinding
import nl.ralbelia.protrxmeldkamer.stubs.MeldkamerServer
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Laat de hoofd-thread lopen tot [klaar] waar is, hoogstens 10 s. */
internal fun wacht(klaar: () -> Boolean) {
    // The limit is real time, not looper time; after 10 s check throws IllegalStateException and
    // the test fails.
    val eind = System.currentTimeMillis() + 10_000
    while (!klaar()) {
        check(System.currentTimeMillis() < eind) { "wachten duurde te lang" }
        // The sleep gives background threads time to post, and idle then runs what they posted so
        // the condition can see it.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Inloggen bij de API en de regels van de WebSocket-verbinding. */
@RunWith(AndroidJUnit4::class)
class NetRegelsTest {
    private val gehoord = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    private val buitenHoofdThread = CopyOnWriteArrayList<String>()
    /**
     * Every Luisteraar call is logged as its name plus its arguments; the proxy returns null,
     * which suits methods with no result.
     */
    private val luisteraar = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Verbinding.Luisteraar::class.java)) { _, m, a ->
        gehoord += m.name to a.toList()
        // Any name recorded here shows a callback that was delivered outside the main thread.
        if (!Looper.getMainLooper().isCurrentThread) buitenHoofdThread += m.name
        null
    } as Verbinding.Luisteraar

    /**
     * The first argument of each status callback is its text.
     */
    private fun statussen() = gehoord.filter { it.first == "status" }.map { it.second[0] }

    @Test fun inloggenGeeftSessieOfDeFout() = MeldkamerServer().use { server ->
        Api.basis = server.basis
        // A wrong password gets 401 from the server, mapped to this message; an empty password
        // gets the server's own fout text.
        assertEquals("Onjuiste inloggegevens", Api.login("meldkamer", "fout").exceptionOrNull()?.message)
        assertEquals("Gebruikersnaam en wachtwoord zijn verplicht", Api.login("meldkamer", "").exceptionOrNull()?.message)
        val sessie = Api.login("meldkamer", "geheim").getOrThrow()
        assertEquals(1, sessie.gebruikerId)
        assertTrue(sessie.poortwachter.endsWith("/poortwachter"))
        // A path the server does not know gives 404; finally restores the path because Api is
        // shared by every test in the JVM.
        Api.loginPad = "api/v1/bestaat-niet.php"
        try {
            assertEquals("Serverfout 404", Api.login("meldkamer", "geheim").exceptionOrNull()?.message)
        } finally {
            Api.loginPad = "api/v1/meldkamer-login.php"
        }
    }

    @Test fun verbindingLeestAliassenLijstenEnRelatievePaden() {
        val paden = CopyOnWriteArrayList<String>()
        val ontvangen = CopyOnWriteArrayList<JSONObject>()
        // Each message uses another spelling or shape for the same data: name and radioId,
        // channel_id, lat given as "NaN", members next to a numeric leden, nood_id, a beurt
        // without bezet, and a kanalen list on its own.
        val script = listOf(
            """{"t":"hallo","naam":"N","bedrijf":"B","kanalen":[{"id":1,"naam":"A"}],
               "aanwezig":[{"id":5,"name":"Piet","radioId":"77","channel_id":2,"lat":"NaN","lng":4.5}]}""",
            """{"t":"kanaal_leden","kanaal_id":3,"leden":[{"id":6},7]}""",
            """{"t":"aanwezig","leden":3,"members":[{"id":8,"online":false,"rol":"dispatcher"}]}""",
            """{"t":"noodgesprek","nood_id":9}""",
            """{"t":"beurt","kanaal_id":1,"naam":"X"}""",
            """{"t":"kanalen","kanalen":[{"id":2,"naam":"B","gedeeld":true}]}""",
            """{"t":"ping","ts":42}""",
        )
        val mws = MockWebServer()
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Records each upgrade path, so the test can check how the relative ga_naar url
                // was resolved.
                paden += request.path!!
                return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        val m = JSONObject(text).also { ontvangen += it }
                        when (m.optString("t")) {
                            "aanmelden" -> webSocket.send("""{"t":"ga_naar","url":"shard/7","ticket":"k"}""")
                            "hallo" -> script.forEach { webSocket.send(it) }
                        }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }
                })
            }
        }
        mws.start()
        val v = Verbinding(luisteraar)
        // Connects to the scripted gatekeeper with token "t" and user id 1.
        v.start("ws://127.0.0.1:${mws.port}/poortwachter", "t", 1)
        // Asked for before the shard is reached; the assertions expect a kanaal message only for
        // the later channel 2.
        v.kanaal(1)
        // The empty-name hallo comes from the kanalen-only message, and the pong answers the
        // scripted ping, so the whole script has been handled.
        wacht { gehoord.any { it.first == "hallo" && it.second[0] == "" } && ontvangen.any { it.optString("t") == "pong" } }
        v.kanaal(2)
        wacht { ontvangen.any { it.optString("t") == "kanaal" } }
        v.sluit()
        mws.shutdown()

        // "shard/7" resolves against the directory of /poortwachter, giving /shard/7.
        assertEquals(listOf("/poortwachter", "/shard/7"), paden)
        assertEquals(listOf(2), ontvangen.filter { it.optString("t") == "kanaal" }.map { it.getInt("kanaal_id") })
        // The pong repeats the ping's ts of 42.
        assertEquals(42L, ontvangen.single { it.optString("t") == "pong" }.getLong("ts"))
        // The scripted hallo offers no UDP port.
        assertEquals("UDP: niet aangeboden", v.udpDiagnose)
        // Worked mapping: radioId gives "77", channel_id gives kanaal 2, "NaN" latitude becomes
        // null, a missing name becomes "", rol gives soort, nood_id 9 gives nood(9, true), and a
        // beurt without bezet counts as busy.
        val verwacht = listOf(
            "status" to listOf("Verbonden", true),
            "hallo" to listOf("N", "B", listOf(Kanaal(1, "A"))),
            "toestellen" to listOf(listOf(Toestel(5, "Piet", "77", 2, true, lat = null, lon = 4.5)), null),
            "toestellen" to listOf(listOf(Toestel(8, "", "", 0, false, soort = "dispatcher")), null),
            "nood" to listOf(9, true),
            "beurt" to listOf(1, "X", true),
            "hallo" to listOf("", "", listOf(Kanaal(2, "B", true))),
        )
        // Keeps only statuses whose second argument is true, dropping the disconnect reports.
        assertEquals(verwacht, gehoord.filter { it.first != "status" || it.second[1] == true })
    }

    @Test fun weigeringEnPreciesEenHerverbinding() = MeldkamerServer().use { server ->
        Api.basis = server.basis
        val sessie = Api.login("meldkamer", "geheim").getOrThrow()
        val geweigerd = Verbinding(luisteraar)
        // An unknown token makes the gatekeeper answer with fout "onbekend token", which must
        // surface as this status.
        geweigerd.start(sessie.poortwachter, "onzin", sessie.gebruikerId)
        wacht { "Geweigerd: onbekend token" in statussen() }
        // Even the refusal must reach the listener on the main thread.
        assertEquals(emptyList<String>(), buitenHoofdThread)
        geweigerd.sluit()
        gehoord.clear()

        val v = Verbinding(luisteraar)
        v.start(sessie.poortwachter, sessie.token, sessie.gebruikerId)
        wacht { "Verbonden" in statussen() }
        server.verbreek()
        // Three statuses so far: connecting, connected, and the report of the lost link.
        wacht { statussen().size >= 3 }
        // The reconnect is held for three seconds on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        wacht { statussen().count { it == "Verbonden" } == 2 }
        // Exactly two attempts: the first connect and a single reconnect.
        assertEquals(2, statussen().count { it == "Verbinden…" })
        // Verbroken en meteen gesloten: de geplande herverbinding gaat niet door.
        server.verbreek()
        wacht { statussen().size >= 6 }
        v.sluit()
        // Ten seconds of looper time pass any pending retry, and none may start after sluit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(2, statussen().count { it == "Verbinden…" })
    }
}
