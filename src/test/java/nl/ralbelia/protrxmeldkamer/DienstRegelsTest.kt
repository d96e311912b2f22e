/*
 * Robolectric tests for the service-side rules: encrypted account storage, a listen setting that
 * keeps null apart from empty, when the updater reports and installs, the foreground service's
 * notification and wake lock, how the install result receiver reacts, and how often Positie
 * reports a fix. Tests that need a backend start a MeldkamerServer, point Api.basis at it and log
 * in for a token. Background work is awaited with wacht, which idles the main looper, while hoofd
 * moves the main looper's clock forward for delayed steps.
 */
package nl.ralbelia.protrxmeldkamer

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import nl.ralbelia.protrxmeldkamer.dienst.Instellingen
import nl.ralbelia.protrxmeldkamer.dienst.MeldkamerDienst
import nl.ralbelia.protrxmeldkamer.dienst.UpdateResultaat
import nl.ralbelia.protrxmeldkamer.dienst.Updater
import nl.ralbelia.protrxmeldkamer.gps.Positie
import nl.ralbelia.protrxmeldkamer.net.Api
import nl.ralbelia.protrxmeldkamer.stubs.MeldkamerServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** De regels onder account, instellingen, updater, dienst, installatie-uitslag en GPS. */
@RunWith(AndroidJUnit4::class)
class DienstRegelsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Shadow of the main looper: idle runs what is due now, and idleFor advances its clock so
     * posted delays fire without real waiting.
     */
    private val hoofd = shadowOf(Looper.getMainLooper())

    @Test fun accountBewaartVersleuteldEnWist() {
        assertNull(Account.lees(app))
        Account.bewaar(app, "meldkamer", "ge\nheim")
        // The second save must replace the first, and newlines inside the password, including a
        // trailing one, must survive the round trip.
        Account.bewaar(app, "meldkamer", "twee\nregels\n")
        assertEquals("meldkamer" to "twee\nregels\n", Account.lees(app))
        // ISO-8859-1 maps every byte to one character, so this proves the plain text "regels"
        // appears nowhere in the stored bytes.
        assertFalse(app.filesDir.resolve("account.dat").readText(Charsets.ISO_8859_1).contains("regels"))
        Account.wis(app)
        assertNull(Account.lees(app))
    }

    @Test fun beluisterdNullIsNietLeeg() {
        val i = Instellingen(app)
        assertNull(i.beluisterd)
        // Reading back through a fresh Instellingen proves the empty set was persisted and comes
        // back as empty, not as the unset null.
        i.beluisterd = emptySet()
        assertEquals(emptySet<Int>(), Instellingen(app).beluisterd)
        i.beluisterd = setOf(3, 1)
        // Set equality ignores order, so {3, 1} stored equals {1, 3} read.
        assertEquals(setOf(1, 3), Instellingen(app).beluisterd)
    }

    @Test fun updaterAlleenHogerVolgnummerEnVerplichtWachtNietOpIdle() = MeldkamerServer().use { server ->
        Api.basis = server.basis
        val token = Api.login("meldkamer", "geheim").getOrThrow().token
        var gemeld = 0
        // Registers the token supplier, an idle check that always answers false, and a callback
        // that counts reports.
        Updater.plan(app, { token }, { false }) { gemeld++ }
        val apk = ByteArray(20_000) { (it * 7).toByte() }
        // Mandatory but not higher than the app's own volgnummer, so the test expects no report at
        // all.
        server.update = MeldkamerServer.Update(apk, 913, "0.9.13", true)
        Updater.controleer()
        // The sleep gives the background check time to reach the server before idle runs whatever
        // it posted to the main thread.
        Thread.sleep(500)
        hoofd.idle()
        assertEquals(0, gemeld)
        server.update = MeldkamerServer.Update(apk, 914, "0.9.14", false)
        Updater.controleer()
        Thread.sleep(500)
        hoofd.idle()
        assertEquals("niet idle en niet verplicht: wachten", 0, gemeld)
        server.update = MeldkamerServer.Update(apk, 914, "0.9.14", true)
        // After planning again, a higher mandatory 914 must be reported even though the idle check
        // still says false.
        Updater.plan(app, { token }, { false }) { gemeld++ }
        Updater.controleer()
        wacht { gemeld == 1 }
        // The install waits on the main looper's clock; three seconds of looper time release it,
        // and then exactly one PackageInstaller session must exist.
        hoofd.idleFor(Duration.ofSeconds(3))
        wacht { app.packageManager.packageInstaller.allSessions.size == 1 }
    }

    @Test fun updaterWeigertVerkeerdeSha256() = MeldkamerServer().use { server ->
        Api.basis = server.basis
        val token = Api.login("meldkamer", "geheim").getOrThrow().token
        server.update = MeldkamerServer.Update(ByteArray(20_000), 914, "0.9.14", false)
        Updater.plan(app, { token }, { true }) {}
        val url = server.basis + "api/v1/meldkamer-download.php"
        // The download is called directly with a hash that differs from the served APK's SHA-256,
        // and no install session may be opened.
        Updater.downloadEnInstalleer(app, Updater.Info(914, "0.9.14", url, "00".repeat(32), false))
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun dienstHoudtMeldingEnWakeLockTotHijStopt() {
        // Creating the service must put it in the foreground with a notification and take a wake
        // lock.
        val dienst = Robolectric.buildService(MeldkamerDienst::class.java).create()
        assertTrue(shadowOf(dienst.get()).lastForegroundNotification != null)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Destroying the service must release the same lock that creation took.
        dienst.destroy()
        assertFalse(lock.isHeld)
    }

    @Test fun bevestigingAlleenBijGebruikersactie() {
        val bevestig = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val uitslag = { status: Int -> Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, bevestig) }
        // Both results carry the confirm intent, but only STATUS_PENDING_USER_ACTION may start it.
        UpdateResultaat().onReceive(app, uitslag(PackageInstaller.STATUS_SUCCESS))
        assertNull(shadowOf(app).nextStartedActivity)
        UpdateResultaat().onReceive(app, uitslag(PackageInstaller.STATUS_PENDING_USER_ACTION))
        val gestart = shadowOf(app).nextStartedActivity
        assertEquals(bevestig.action, gestart.action)
        // The receiver starts an activity from a non-activity context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(gestart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun positieHooguitEensPerInterval() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val gemeld = ArrayList<Double>()
        // The interval supplier always returns 1, and each report appends the latitude to gemeld.
        val positie = Positie(app, { 1 }) { lat, _, _ -> gemeld += lat }
        // meldNu before start must add nothing, because the final list holds only fixes 1.0 and
        // 3.0.
        positie.meldNu()
        positie.start()
        // De LocationManager levert hooguit eens per 5 s (zijn klok); Positie meldt hooguit eens per interval (echte tijd).
        val fix = { lat: Double ->
            hoofd.idleFor(Duration.ofSeconds(6))
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
            hoofd.idle()
        }
        // Trace: 1.0 is reported; 2.0 comes within the same real second and is dropped; after the
        // one-second sleep 3.0 passes; after stop 4.0 is ignored, giving [1.0, 3.0].
        fix(1.0)
        fix(2.0)
        Thread.sleep(1000)
        fix(3.0)
        positie.stop()
        fix(4.0)
        assertEquals(listOf(1.0, 3.0), gemeld)
    }
}
