/*
 * Checks a server endpoint for a newer build of this app, then downloads it and hands it to the
 * platform package installer. plan starts a main-thread loop that calls controleer, which fetches
 * version info on a worker thread and posts the result back to the main looper. wachtOpIdle waits
 * there until the app is idle, unless the update is mandatory, then calls the notify callback and
 * starts the download thread. The bezig flag is shared across these threads and allows only one
 * install at a time.
 */
package nl.ralbelia.protrxmeldkamer.dienst

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import nl.ralbelia.protrxmeldkamer.BuildConfig
import nl.ralbelia.protrxmeldkamer.net.Api
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Zelf-update van de meldkamer-app via de API + PackageInstaller-sessie.
 *
 * Flow: periodiek (standaard elk uur, server-stuurbaar) meldkamer-versie
 * opvragen. Is er een nieuwer volgnummer beschikbaar, dan wachten op idle
 * (tenzij de update verplicht is), eerst melden, daarna de APK downloaden
 * (Bearer + SHA-256-controle) en installeren via een PackageInstaller-sessie.
 */
object Updater {

    /**
     * These are filled by plan; until then controleer returns without doing anything.
     */
    @Volatile private var appCtx: Context? = null
    @Volatile private var tokenFn: (() -> String?)? = null
    @Volatile private var idleFn: (() -> Boolean)? = null
    @Volatile private var meldFn: (() -> Unit)? = null
    /**
     * Ensures the repeating check loop is posted only once, however often plan is called.
     */
    @Volatile private var gepland = false
    private val hoofd = Handler(Looper.getMainLooper())

    /**
     * Set in wachtOpIdle once an install starts and cleared in the finally block of
     * downloadEnInstalleer; while it is set, new checks and waiting runnables stop.
     */
    @Volatile private var bezig = false
    @Volatile private var laatsteControle = 0L
    /** Server-stuurbaar via meldkamer-versie interval_s (default 1u). */
    @Volatile private var intervalMs = 60L * 60L * 1000L

    private val client = OkHttpClient.Builder()
        .callTimeout(180, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Eigen volgnummer uit de versienaam (a.b.c → a*10000 + b*100 + c). */
    private fun eigenVolgnummer(): Int {
        // Parts that are not numbers count as 0, so "2.5.13" gives 20513 and "1.2" gives 10200.
        val d = BuildConfig.VERSION_NAME.split(".").map { it.toIntOrNull() ?: 0 }
        return (d.getOrNull(0) ?: 0) * 10000 + (d.getOrNull(1) ?: 0) * 100 + (d.getOrNull(2) ?: 0)
    }

    /**
     * Each call replaces the callbacks, but only the first call schedules the loop: the first
     * check runs 45 s later, and later checks use whatever intervalMs holds when the loop reposts
     * itself.
     */
    fun plan(ctx: Context, token: () -> String?, idle: () -> Boolean, meld: () -> Unit) {
        appCtx = ctx.applicationContext
        tokenFn = token; idleFn = idle; meldFn = meld
        if (gepland) return
        gepland = true
        hoofd.postDelayed(object : Runnable {
            override fun run() {
                controleer()
                hoofd.postDelayed(this, intervalMs)
            }
        }, 45_000L) // korte delay na start
    }

    /** Handmatig controleren; hoogstens eens per 5 minuten. */
    fun controleerNu() {
        // laatsteControle is set by every check, including the periodic ones, so this throttle
        // also counts those.
        if (SystemClock.elapsedRealtime() - laatsteControle >= 5 * 60_000L) controleer()
    }

    internal fun controleer() {
        val ctx = appCtx ?: return
        val idle = idleFn ?: return
        val meld = meldFn ?: return
        if (bezig) return
        laatsteControle = SystemClock.elapsedRealtime()
        // The network call runs off the main thread; only a usable Info is passed back to the main
        // looper.
        Thread {
            val info = haalInfo() ?: return@Thread
            hoofd.post { wachtOpIdle(ctx, info, idle, meld) }
        }.start()
    }

    private fun wachtOpIdle(
        ctx: Context,
        info: Info,
        idle: () -> Boolean,
        meld: () -> Unit,
    ) {
        // While the app is not idle, this runnable reposts itself every 10 minutes; the bezig
        // check stops extra copies once one of them has started an install.
        hoofd.post(object : Runnable {
            override fun run() {
                if (bezig) return
                // verplicht: installeer direct, ook als de app niet idle is.
                if (!info.verplicht && !idle()) {
                    hoofd.postDelayed(this, 10 * 60_000L)
                    return
                }
                bezig = true
                // Melding eerst, de download start 3 s later.
                runCatching { meld() }
                hoofd.postDelayed({
                    Thread { downloadEnInstalleer(ctx, info) }.start()
                }, 3_000L)
            }
        })
    }

    private fun haalInfo(): Info? = runCatching {
        val token = tokenFn?.invoke() ?: return null
        if (token.isBlank()) return null
        val base = Api.basis.trimEnd('/')
        val req = Request.Builder()
            .url("$base/api/v1/meldkamer-versie.php?platform=android&volgnummer=${eigenVolgnummer()}")
            .header("Authorization", "Bearer $token").build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            val json = JSONObject(r.body?.string() ?: return null)
            // A missing, zero or negative interval_s keeps the current interval; for example, 1800
            // becomes 1,800,000 ms.
            intervalMs = json.optInt("interval_s", 0).takeIf { it > 0 }?.let { it * 1000L } ?: intervalMs
            if (!json.optBoolean("beschikbaar", false)) return null
            val volgnr = json.optInt("volgnummer", 0)
            // Only a strictly higher sequence number counts as an update.
            if (volgnr <= eigenVolgnummer()) return null
            Info(
                volgnummer = volgnr,
                versie = json.optString("versie"),
                url = base + json.getString("url"),
                sha256 = json.optString("sha256"),
                // optBoolean("verplicht") = ontbreekt of false → false: gewone update.
                verplicht = json.optBoolean("verplicht", false),
            )
        }
    }.getOrNull()

    internal fun downloadEnInstalleer(ctx: Context, info: Info) {
        try {
            val token = tokenFn?.invoke() ?: return
            if (token.isBlank()) return
            val req = Request.Builder().url(info.url)
                .header("Authorization", "Bearer $token").build()
            val bytes = client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return
                r.body?.bytes() ?: return
            }
            // Anything under 10,000 bytes is dropped before hashing or installing.
            if (bytes.size < 10_000) return // geen echte APK
            // A blank hash skips the check; otherwise the lowercase hex digest must match,
            // ignoring case.
            if (info.sha256.isNotBlank()) {
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                if (!sha.equals(info.sha256.trim(), ignoreCase = true)) return
            }
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            )
            val sessionId = installer.createSession(params)
            // Een mislukte sessie wordt opgegeven, zodat er geen half geschreven sessies blijven staan.
            runCatching { installer.openSession(sessionId).use { session ->
                session.openWrite("meldkamer.apk", 0, bytes.size.toLong()).use { out ->
                    out.write(bytes)
                    session.fsync(out)
                }
                // The session id is used as the request code, so each session gets its own
                // PendingIntent; from Android 12 it must be mutable so the installer can add its
                // status extras.
                val pi = PendingIntent.getBroadcast(
                    ctx, sessionId, Intent(ctx, UpdateResultaat::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
                )
                session.commit(pi.intentSender)
            } }.onFailure { installer.abandonSession(sessionId); throw it }
        } catch (e: Exception) {
            // de volgende controle probeert het opnieuw
        } finally {
            // Runs on every exit, including the early returns, so a failed attempt never blocks
            // later checks.
            bezig = false
        }
    }

    data class Info(
        val volgnummer: Int,
        val versie: String,
        val url: String,
        val sha256: String,
        /** Verplichte update: installeren zonder op idle te wachten. */
        val verplicht: Boolean,
    )
}
