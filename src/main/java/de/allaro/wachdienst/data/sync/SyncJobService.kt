package de.allaro.wachdienst.data.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import de.allaro.wachdienst.WachdienstApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Systemgestützte Synchronisation: läuft, sobald ein Netz da ist, und arbeitet die Warteschlange ab. */
class SyncJobService : JobService() {
    private var lauf: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val app = application as WachdienstApp
        lauf = CoroutineScope(Dispatchers.IO).launch {
            // Bleibt nach dem Lauf etwas liegen, plant das System den Job erneut ein.
            val fertig = runCatching { app.syncEngine.sync() }.getOrDefault(false)
            jobFinished(params, !fertig && app.localStore.pendingCount.value > 0)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        lauf?.cancel()
        return true
    }

    companion object {
        private const val JOB_ID = 4711

        /** Plant einen Sync ein; ein schon geplanter oder laufender Job bleibt unberührt. */
        fun schedule(context: Context) {
            val planer = context.getSystemService(JobScheduler::class.java) ?: return
            if (planer.getPendingJob(JOB_ID) != null) return
            planer.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, SyncJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }
}
