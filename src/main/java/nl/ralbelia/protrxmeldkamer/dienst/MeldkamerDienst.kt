package nl.ralbelia.protrxmeldkamer.dienst

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Voorgrondservice: houdt de verbinding ook actief als de app op de
 * achtergrond staat. Toont een vaste melding.
 */
class MeldkamerDienst : Service() {

    override fun onCreate() {
        super.onCreate()
        val kanaalId = "meldkamer"
        // Alle notificatie-stappen afgeschermd: een fout mag de service nooit
        // laten crashen.
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Recreating a channel with the same id does not duplicate it.
            nm.createNotificationChannel(
                NotificationChannel(kanaalId, "Meldkamer", NotificationManager.IMPORTANCE_LOW)
            )
            val melding = Notification.Builder(this, kanaalId)
                .setContentTitle("PRO TRX Meldkamer")
                .setContentText("Verbonden")
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .build()
            // The service-type overload only exists from Q onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(7, melding, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(7, melding)
            }
        } catch (_: Throwable) {
            // Terugval zonder service-type en zonder tekst.
            try {
                startForeground(
                    7,
                    Notification.Builder(this, kanaalId)
                        .setSmallIcon(android.R.drawable.ic_menu_call)
                        .build(),
                )
            } catch (_: Throwable) {
                // Laatste redmiddel: draai zonder voorgrondmelding.
            }
        }
        // Houd de CPU wakker (partial wake lock) terwijl het scherm uit is.
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "meldkamer:verbonden")
            // No timeout: the lock stays held until onDestroy.
            lock.acquire()
            // Stored only after acquire() succeeds, so onDestroy never releases an unacquired
            // lock.
            wakelock = lock
        } catch (_: Throwable) { /* geen wake lock, best effort */ }
    }

    /** Vrijgegeven in onDestroy, wanneer de dienst stopt. */
    private var wakelock: PowerManager.WakeLock? = null

    /**
     * After the system kills the service it recreates it, possibly with a null intent, which is
     * ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Releasing a lock that is not held throws, hence the isHeld check.
        wakelock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Failures such as a refused foreground start are returned in the Result instead of
         * thrown.
         */
        fun start(ctx: Context): Result<ComponentName?> =
            runCatching { ctx.startForegroundService(Intent(ctx, MeldkamerDienst::class.java)) }

        fun stop(ctx: Context): Result<Boolean> =
            runCatching { ctx.stopService(Intent(ctx, MeldkamerDienst::class.java)) }
    }
}
