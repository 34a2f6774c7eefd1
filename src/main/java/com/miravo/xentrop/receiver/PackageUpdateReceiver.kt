/*
 * Runs only when this app's own package is replaced. The broadcast is held open with goAsync
 * while, on the IO dispatcher, queued open requests on the application are cleared, the
 * post-update reliability repair runs under a fresh correlation id, and the stored backup schedule
 * is reapplied.
 */
package com.miravo.xentrop.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.miravo.xentrop.XentropApp
import com.miravo.xentrop.service.backup.BackupSchedule
import com.miravo.xentrop.service.backup.BackupScheduler
import com.miravo.xentrop.service.reliability.PostUpdateReliabilityRepair
import com.miravo.xentrop.service.reliability.WakeupLedger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Broadcast receiver that fires after the APK is replaced.
 * Restores reliability state and schedulers.
 */
class PackageUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns without calling goAsync.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            Log.i("PackageUpdate", "App updated — restoring schedulers")

            // Use goAsync for suspend functions in BroadcastReceiver
            val pendingResult = goAsync()
            // Created once per broadcast and passed to the repair run.
            val correlationId = WakeupLedger.newCorrelationId()

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Drop any stale queued open request.
                    val app = context.applicationContext as? XentropApp
                    if (app != null) {
                        app.pendingOpenCallUi.value = false
                        app.pendingConversationId.value = null
                        app.pendingDeepLinkRequest.value = null
                    }

                    PostUpdateReliabilityRepair.run(context, "package_replaced", correlationId)

                    val instance = XentropApp.instance
                    BackupScheduler().applySchedule(
                        context,
                        BackupSchedule.fromWireName(instance.preferences.getBackupSchedule()),
                    )
                } catch (e: Exception) {
                    // Any exception skips the remaining steps and is logged, not rethrown.
                    Log.w("PackageUpdate", "Failed to restore schedulers: ${e.message}")
                } finally {
                    // This runs on every path; without it the system keeps the broadcast pending
                    // until it times out.
                    pendingResult.finish()
                }
            }
        }
    }
}
