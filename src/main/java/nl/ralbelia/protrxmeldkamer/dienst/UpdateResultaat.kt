/*
 * Launches the system install confirmation carried in a PackageInstaller status broadcast when the
 * user must approve it.
 */
package nl.ralbelia.protrxmeldkamer.dienst

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Ontvangt de installatie-status; bij 'gebruiker moet bevestigen'
 *  wordt de systeem-bevestiging alsnog getoond. */
class UpdateResultaat : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status reads as -1, and every status other than pending-user-action is
        // ignored.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val bevestig = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is required to start an activity from a receiver context, and
                // runCatching drops launch failures.
                bevestig?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { bevestig?.let { ctx.startActivity(it) } }
            }
        }
    }
}
