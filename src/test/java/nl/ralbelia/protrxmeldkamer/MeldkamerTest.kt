/*
 * Compose UI tests that drive MainActivity end to end against a local MeldkamerServer and
 * simulated Portofoon radios. They cover login, connecting and reconnecting, channels, PTT audio
 * over UDP or the WebSocket, playback order, messages, emergency calls, temporary channels, device
 * actions, positions, settings and updates. Helpers type into fields found by their label and
 * scroll to and click nodes by text. They wait with wachtOp for UI text or for state on the shared
 * Console object. Console outlives a test, so opruimen logs out, closes the radios and server and
 * clears the recorded speaker output after each test.
 */
package nl.ralbelia.protrxmeldkamer

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import nl.ralbelia.protrxmeldkamer.dienst.Console
import nl.ralbelia.protrxmeldkamer.dienst.Instellingen
import nl.ralbelia.protrxmeldkamer.dienst.MeldkamerDienst
import nl.ralbelia.protrxmeldkamer.net.Protocol
import nl.ralbelia.protrxmeldkamer.stubs.Luidspreker
import nl.ralbelia.protrxmeldkamer.stubs.MeldkamerServer
import nl.ralbelia.protrxmeldkamer.stubs.Portofoon
import nl.ralbelia.protrxmeldkamer.stubs.wachtOp
import nl.ralbelia.protrxmeldkamer.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Elke taak van de app, gestart vanuit MainActivity tegen de stand-in server en portofoons. */
@RunWith(AndroidJUnit4::class)
class MeldkamerTest {
    /**
     * The rule launches MainActivity before each test, and each test instance creates its own
     * server.
     */
    @get:Rule val regel = createAndroidComposeRule<MainActivity>()
    /**
     * A var, so a test can swap in a server with other options; opruimen closes whichever server
     * is current at the end.
     */
    private var server = MeldkamerServer()
    private val portofoons = ArrayList<Portofoon>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After fun opruimen() {
        // Console keeps its state for the whole JVM, so it is logged out before the next test
        // starts.
        Console.uitloggen()
        portofoons.forEach { it.close() }
        server.close()
        // Luidspreker records into a list held in its companion object, so it must be cleared
        // between tests.
        Luidspreker.wis()
    }

    /**
     * A field matches only if it accepts text input and shows the label, so the same words as
     * plain text do not match.
     */
    private fun veld(label: String) = regel.onNode(hasSetTextAction() and hasText(label))
    private fun klik(tekst: String) = regel.onNodeWithText(tekst).performScrollTo().performClick()
    /**
     * Substring match: any node whose text contains the phrase is enough.
     */
    private fun ziet(tekst: String) = regel.wachtOp { regel.onAllNodes(hasText(tekst, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Radio n logs in as pfN with password pfN and is tracked so opruimen can close it.
     */
    private fun portofoon(n: Int) = Portofoon(server.basis, "pf$n", "pf$n").also { portofoons += it }

    private fun inloggen(wachtwoord: String = "geheim") {
        veld("Gebruikersnaam").performTextInput("meldkamer")
        veld("Wachtwoord").performTextInput(wachtwoord)
        // Replacing, not appending, makes the field hold exactly this server's address whatever it
        // held before.
        veld("Server").performTextReplacement(server.basis)
        regel.onNodeWithText("Inloggen").performClick()
    }

    private fun verbonden() {
        inloggen()
        // Verbonden alone is not enough; the channel list from the server must also have arrived
        // before the console can be used.
        regel.wachtOp { Console.toestand.verbonden && Console.toestand.kanalen.isNotEmpty() }
    }

    private fun kiesLid(kanaal: String, lid: String) {
        klik(kanaal)
        klik(lid)
    }

    @Test fun inloggenToontFoutEnDanDeConsole() {
        // A wrong password must show the error first; the retry must then reach the console with
        // the name and company from the server data.
        inloggen("fout")
        ziet("Onjuiste inloggegevens")
        veld("Wachtwoord").performTextReplacement("geheim")
        regel.onNodeWithText("Inloggen").performClick()
        ziet("Meldkamer Noord · Ralbelia Beveiliging")
        ziet("Verbonden")
    }

    @Test fun powerOffHoudtAccountUitloggenWistHet() {
        verbonden()
        // Power off must stop MeldkamerDienst and log the console out, but keep the stored
        // account.
        klik("Power off (ingelogd blijven)")
        assertFalse(Console.ingelogd)
        assertEquals("meldkamer" to "geheim", Account.lees(app))
        assertEquals(MeldkamerDienst::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // A fresh launch with the stored account reconnects on its own, and an explicit logout
        // then erases the account.
        ActivityScenario.launch(MainActivity::class.java).use {
            regel.wachtOp { Console.toestand.verbonden }
            Console.uitloggen()
            assertNull(Account.lees(app))
        }
    }

    @Test fun verbindtPingtEnHerverbindt() {
        verbonden()
        // The UDP line appears once the server's hallo has offered a UDP port.
        ziet("UDP 127.0.0.1:")
        server.ping()
        // server.ping sends a timestamp, and the app's pong is stored under its user id, 1 for the
        // dispatcher account.
        regel.wachtOp { server.pongs[1] != null }
        // verbreek closes the TCP sockets without a close frame, like a lost network, unlike
        // sluitNetjes below.
        server.verbreek()
        regel.wachtOp { !Console.toestand.verbonden }
        // De herverbinding wacht 3 s op de klok van de hoofd-thread.
        regel.wachtOp { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Console.toestand.verbonden }
        // Een nette sluiting met een close-frame: de app sluit terug en verbindt opnieuw.
        server.sluitNetjes()
        regel.wachtOp { !Console.toestand.verbonden }
        regel.wachtOp { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Console.toestand.verbonden }
    }

    @Test fun kanalenLedenSpreekEnLuister() {
        portofoon(101)
        verbonden()
        // The counts in channel titles are online members: only Unit 101 is online, on Algemeen,
        // so Evenement shows 0.
        ziet("Algemeen (1)")
        klik("Evenement (0)")
        ziet("Niemand op dit kanaal")
        kiesLid("Algemeen (1)", "Unit 101")
        ziet("2102")
        regel.onAllNodes(hasText("Spreek"))[0].performClick()
        // Spreek on the first channel row sets the talk channel to 1, and the PTT button then
        // names that channel.
        regel.wachtOp { Console.spreekKanaal == 1 }
        ziet("PTT · Algemeen")
        // The first Luistert toggle must leave the stored listen set at exactly {2, 3}, and the
        // row then shows Stil.
        regel.onAllNodes(hasText("Luistert"))[0].performClick()
        regel.wachtOp { Instellingen(app).beluisterd == setOf(2, 3) }
        ziet("Stil")
    }

    @Test fun toestellenAanwezigheidEnKeuze() {
        verbonden()
        // The device list comes from the server's presence data before any radio logs in, so all
        // three are offline.
        regel.wachtOp { Console.toestand.toestellen.map { it.id } == listOf(101, 102, 103) }
        assertTrue(Console.toestand.toestellen.none { it.online })
        portofoon(103)
        ziet("Technische dienst (1)")
        kiesLid("Technische dienst (1)", "Unit 103")
        // Choosing a member selects its device, which then shows the device actions such as
        // Microfoon open.
        regel.wachtOp { Console.toestand.gekozenToestel == 103 }
        ziet("Microfoon open")
    }

    @Test fun pttZendtAudioOverUdp() {
        val pf = portofoon(101)
        verbonden()
        regel.onAllNodes(hasText("Spreek"))[0].performClick()
        val knop = regel.onNodeWithText("PTT · Algemeen").performScrollTo()
        // While the button is held, the radio must see a busy beurt and receive at least five
        // audio frames.
        knop.performTouchInput { down(center) }
        regel.wachtOp { pf.laatste(Protocol.BEURT)?.optBoolean("bezet") == true && pf.audio.size >= 5 }
        ziet("PTT · Algemeen")
        knop.performTouchInput { up() }
        regel.wachtOp { pf.laatste(Protocol.BEURT)?.optBoolean("bezet") == false }
        // Frames counted at the server's UDP socket prove the audio went over UDP.
        assertTrue(server.udpFrames.get() >= 5)
        // Every frame's header must name channel 1, the chosen talk channel.
        assertTrue(pf.audio.all { Protocol.audioKop(it)?.kanaalId == 1 })
        // Een ander spreekkanaal terwijl de knop ingedrukt is breekt de druk af: het zenden stopt.
        knop.performTouchInput { down(center) }
        regel.wachtOp { Console.praat }
        // Choosing another talk channel while the button is held must end the transmission.
        Console.kiesSpreekKanaal(2)
        regel.wachtOp { !Console.praat }
    }

    @Test fun zonderUdpGaatAudioOverDeWebSocket() {
        // The default server is closed and replaced by one that offers no UDP port, so the app
        // must fall back to the WebSocket.
        server.close()
        server = MeldkamerServer(udpAan = false)
        val pf = portofoon(101)
        verbonden()
        ziet("UDP: niet aangeboden")
        Console.kiesSpreekKanaal(1)
        Console.pttStart(null)
        regel.wachtOp { pf.audio.size >= 3 }
        Console.pttStop()
        // Nothing reached the UDP socket, so the three or more frames the radio got came over the
        // WebSocket.
        assertEquals(0, server.udpFrames.get())
    }

    @Test fun luisterenSpeeltFramesOpVolgorde() {
        val pf = portofoon(101)
        verbonden()
        pf.ptt(1, true)
        ziet("Spreker: Unit 101")
        // The sequence is 1, then pairs swapped: 3, 2, 5, 4 … 29, 28, so every frame after the
        // first arrives one step early.
        val volgorde = listOf(1) + (2..29 step 2).flatMap { listOf(it + 1, it) }
        // Each sample of frame n is n shl 8; the codec keeps the high byte and shifts it back, so
        // a played value tells which frame it came from.
        pf.zend(1, volgorde) { (it shl 8).toShort() }
        // Waits until frame 28 or later (28 shl 8 = 7168) has been heard.
        regel.wachtOp { Luidspreker.gespeeld().any { it >= 28 shl 8 } }
        val gespeeld = Luidspreker.gespeeld()
        // Samples that never decrease mean the swapped frames were played in sequence order.
        assertTrue(gespeeld.asList().zipWithNext().all { (a, b) -> b >= a })
        pf.ptt(1, false)
        regel.wachtOp { Console.toestand.sprekerPerKanaal.isEmpty() }
    }

    @Test fun berichtenHeenEnWeer() {
        val pf = portofoon(101)
        verbonden()
        ziet("Kies een gebruiker en typ een bericht")
        kiesLid("Algemeen (1)", "Unit 101")
        veld("Bericht aan Unit 101").performTextInput("Kom naar ingang B")
        klik("Stuur")
        regel.wachtOp { pf.laatste(Protocol.BERICHT)?.optString("tekst") == "Kom naar ingang B" }
        ziet("→ Unit 101: Kom naar ingang B")
        // The radio answers the dispatcher account, id 1.
        pf.bericht("dispatcher", 1, "Begrepen")
        ziet("Unit 101: Begrepen")
    }

    @Test fun logToontGebeurtenissen() {
        verbonden()
        portofoon(101)
        // The radio logs in after the console is connected, so the server's aanmelding event
        // reaches the log.
        ziet("aanmelding: Unit 101 aangemeld")
    }

    @Test fun noodoproepAanEnUit() {
        val pf = portofoon(101)
        verbonden()
        klik("Algemeen (1)")
        pf.nood(true)
        ziet("NOOD")
        // The emergency set holds the radio's id while its call is active.
        assertEquals(setOf(101), Console.toestand.nood)
        pf.nood(false)
        regel.wachtOp { Console.toestand.nood.isEmpty() }
    }

    @Test fun tijdelijkKanaalAanmaken() {
        portofoon(101)
        portofoon(103)
        verbonden()
        regel.wachtOp { Console.toestand.toestellen.count { it.online } == 2 }
        klik("Tijdelijk kanaal")
        veld("Naam").performTextInput("Inzet")
        // Only Unit 103 is picked as a member of the new channel.
        regel.onNodeWithText("Unit 103").performClick()
        regel.onNodeWithText("Aanmaken").performClick()
        ziet("Inzet (1)")
        val id = Console.toestand.kanalen.single { it.naam == "Inzet" }.id
        // The first temporary channel gets the first virtual id, and the picked radio must now be
        // on it.
        assertEquals(Protocol.VIRTUEEL_VANAF, id)
        assertEquals(id, Console.toestand.toestellen.single { it.id == 103 }.kanaalId)
    }

    @Test fun toestelActiesMicrofoonVideoCameraLosmaken() {
        val pf = portofoon(101)
        verbonden()
        kiesLid("Algemeen (1)", "Unit 101")
        klik("Microfoon open")
        regel.wachtOp { pf.laatste(Protocol.MIC_OPEN)?.optBoolean("aan") == true }
        klik("Video")
        regel.wachtOp { Console.beeld != null }
        ziet("Stop video")
        klik("Wissel camera")
        // One camera switch must reach the radio as a request for camera "voor".
        regel.wachtOp { pf.laatste(Protocol.VIDEO_CAMERA)?.optString("camera") == "voor" }
        klik("Stop video")
        regel.wachtOp { Console.videoVan == null && Console.beeld == null }
        klik("Losmaken")
        // The radio receives the detach request with van_id 1, the dispatcher's id.
        regel.wachtOp { pf.laatste(Protocol.LOSMAKEN)?.optInt("van_id") == 1 }
    }

    @Test fun positieMetIntervalEnOpVerzoek() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = { lat: Double -> Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 4.9 } }
        // A fix exists before login, so the first report after connecting carries latitude 52.1.
        lm.simulateLocation(fix(52.1))
        verbonden()
        regel.wachtOp { server.positie(1)?.optDouble("lat") == 52.1 }
        lm.simulateLocation(fix(52.2))
        // A newer fix inside the interval must not be sent on its own; the server keeps 52.1.
        regel.waitForIdle()
        assertEquals(52.1, server.positie(1)!!.optDouble("lat"), 0.0)
        // Positie nu forces the newest fix, 52.2, out at once.
        klik("Positie nu")
        regel.wachtOp { server.positie(1)?.optDouble("lat") == 52.2 }
    }

    @Test fun instellingenWerkenDirect() {
        verbonden()
        klik("Verbinding op de achtergrond")
        // Background connection starts MeldkamerDienst, which holds a wake lock until Slaapstand
        // tegenhouden is switched off.
        assertEquals(MeldkamerDienst::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        klik("Slaapstand tegenhouden")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        val vlag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // Keep-screen-on is active by default; switching it off clears the window flag and stores
        // false.
        assertTrue(regel.activity.window.attributes.flags and vlag != 0)
        klik("Scherm aan houden")
        assertEquals(0, regel.activity.window.attributes.flags and vlag)
        assertFalse(Instellingen(app).schermAan)
    }

    @Test fun updateMeldtDownloadtEnInstalleert() {
        server.update = MeldkamerServer.Update(ByteArray(20_000) { it.toByte() }, 914, "0.9.14", false)
        verbonden()
        // Handmatig hooguit eens per 5 minuten, ook na een eerdere controle in deze JVM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        klik("Zoek update")
        ziet("Nieuwe versie wordt geïnstalleerd")
        // The install waits three seconds on the main looper's clock, as in the updater test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        regel.wachtOp { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
    }
}
