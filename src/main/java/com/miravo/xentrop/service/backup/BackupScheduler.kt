/*
 * Turns a BackupSchedule into one named periodic WorkManager job that runs BackupWorker, or
 * cancels that job for Never.
 */
package com.miravo.xentrop.service.backup

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class BackupScheduler {
    fun applySchedule(context: Context, schedule: BackupSchedule) {
        if (schedule == BackupSchedule.Never) {
            cancel(context)
            return
        }
        val interval = when (schedule) {
            // This branch is never reached because of the early return, but it keeps the when
            // expression exhaustive.
            BackupSchedule.Never -> return
            BackupSchedule.Daily, BackupSchedule.Monthly -> 1L
            BackupSchedule.Weekly -> 7L
        }
        val request = PeriodicWorkRequest.Builder(BackupWorker::class.java, interval, TimeUnit.DAYS).build()
        // UPDATE keeps a single job under WORK_NAME by changing the existing one instead of
        // enqueuing a second.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }

    companion object {
        /**
         * The shared name ties applySchedule and cancel to the same job.
         */
        const val WORK_NAME = "xentrop_auto_backup"
    }
}
