/*
 * Tracks the device position through LocationManager and passes fixes to the melding callback,
 * throttled by intervalSec. start seeds laatste from the last known GPS or network fix, then
 * registers one listener for each enabled provider on the main looper. Every callback stores the
 * fix but reports it only once the interval since the previous report has passed. meldNu reports
 * the stored fix at once and restarts that interval, and stop unregisters the listener.
 */
package nl.ralbelia.protrxmeldkamer.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * GPS-positie. Elke nieuwe fix wordt bewaard; via `melding` wordt hooguit eens
 * per `intervalSec()` seconden een positie doorgegeven.
 */
class Positie(
    private val ctx: Context,
    private val intervalSec: () -> Int,
    private val melding: (lat: Double, lng: Double, nauwkeurigheid: Float) -> Unit,
) {
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Written by start and by the listener on the main thread but readable from other threads,
     * hence Volatile; stays null until some fix is known.
     */
    @Volatile var laatste: Location? = null
        private set
    /**
     * Starting at 0 means the first fix is always reported, because the time since 0 exceeds any
     * interval; meldNu also resets it.
     */
    private var laatstGemeld = 0L

    private val luisteraar = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            laatste = loc
            // Example: with a 30 s interval and the last report at 100000 ms, a fix at 125000 is
            // only stored (25000 < 30000), while one at 131000 is reported; an interval of 0 or
            // less reports every fix.
            val nu = System.currentTimeMillis()
            // Altijd de nieuwste fix bewaren, maar pas melden als het gekozen interval verstreken is.
            if (nu - laatstGemeld >= intervalSec() * 1000L) {
                laatstGemeld = nu
                melding(loc.latitude, loc.longitude, loc.accuracy)
            }
        }
        @Deprecated("Alleen nodig voor Android 8/9") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) = Unit
        override fun onProviderEnabled(p: String) = Unit
        override fun onProviderDisabled(p: String) = Unit
    }

    fun toegestaan(): Boolean = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun start() {
        // Without fine-location permission nothing is registered and no error is given, so callers
        // should check toegestaan first.
        if (!toegestaan()) return
        try {
            // Direct een kaartpositie hebben, niet pas na eerste update.
            laatste = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                // GPS updates come at most every 5 s or 5 m and network updates every 15 s or 25
                // m; both use the same listener, so the throttle applies to their combined stream.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5f, luisteraar, Looper.getMainLooper())
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000L, 25f, luisteraar, Looper.getMainLooper())
        } catch (_: Throwable) {
            // veilig negeren
        }
    }

    /** Stuur direct de huidige positie. */
    fun meldNu() {
        laatste?.let {
            laatstGemeld = System.currentTimeMillis()
            melding(it.latitude, it.longitude, it.accuracy)
        }
    }

    fun stop() {
        try { lm.removeUpdates(luisteraar) } catch (_: Throwable) {}
    }
}
