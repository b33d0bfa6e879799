/*
 * Runs a periodic background check: it processes snooze reminders, counts new mail for every
 * stored account and posts a notification for each account with new messages. schedule enqueues it
 * every 15 minutes under one unique name, only while a network is connected; cancel removes it by
 * the same name. Any exception during a run asks WorkManager to retry.
 */
package studio.cyneza.mail

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class MailFallbackWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result = try {
        // The vault is initialized here because the worker can start without any other part of the
        // app having run.
        AndroidAccountVault.initialize(applicationContext)
        MailIdleService.checkSnoozeReminders(applicationContext)
        val accounts = AndroidAccountVault.accounts()
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            // An exception from any account ends the loop, so later accounts are checked only on
            // the retry.
            val newMessages = AndroidMailService.checkForNewMail(account)
            if (newMessages > 0) {
                MailIdleService.notifyNewMail(applicationContext, account, newMessages)
            }
        }
        Result.success()
    } catch (error: Exception) {
        // Only the exception class name is logged, not its message.
        Log.w(TAG, "Periodic mail fallback sync failed (${error.javaClass.simpleName})")
        Result.retry()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "ep-mail-periodic-sync"
        private const val TAG = "EpMailFallback"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequest.Builder(MailFallbackWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }
}
