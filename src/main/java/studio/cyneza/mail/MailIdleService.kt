/*
 * Runs a foreground service that keeps one worker thread per saved account. Each thread opens the
 * inbox over IMAP, waits for new messages and reconnects after an interval whenever the connection
 * ends. Every start command tears down the running threads and builds a fresh set from the stored
 * accounts, so restarting the service picks up account changes. New mail and due snooze reminders
 * share one notification channel and one broadcast helper. A single scheduled executor nudges
 * idling connections, and a main-thread handler re-arms the reminder check.
 */
package studio.cyneza.mail

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.mail.Folder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background mail: one IMAP connection per saved account waits on the inbox (IDLE where the server
 * has it, else a check every syncIntervalMinutes), posts new-mail notifications and tells the page
 * through the sync-update broadcast. It also posts snooze reminders when they fall due.
 */
class MailIdleService : Service() {
    /**
     * Keyed by account id so that stopWatchers can reach every thread started by watch; a repeated
     * id replaces the earlier entry in the map.
     */
    private val watchers = ConcurrentHashMap<String, Watcher>()
    /**
     * One thread serves the 25-second IDLE wake-ups for every account; it is shut down only in
     * onDestroy.
     */
    private val keepAlive = Executors.newSingleThreadScheduledExecutor()

    /**
     * active is the stop flag that the worker loop polls; store is volatile because the worker
     * thread writes it and whichever thread runs stopWatchers closes it.
     */
    private class Watcher(val active: AtomicBoolean = AtomicBoolean(true)) {
        @Volatile var store: IMAPStore? = null
        var thread: Thread? = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannels(this)
        val syncing = NotificationCompat.Builder(this, SYNC_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Checking for new mail")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // This runs before the empty-account check, so the service meets the foreground-start
        // requirement even when it stops itself at once.
        ServiceCompat.startForeground(this, SYNC_NOTIFICATION_ID, syncing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        AndroidAccountVault.initialize(this)
        // Drops the watchers from any earlier start command, so repeated starts never leave two
        // connections open for one account.
        stopWatchers()
        val accounts = AndroidAccountVault.accounts()
        if (accounts.length() == 0) {
            stopSelf()
            // With no accounts, the service asks not to be recreated after the system kills it.
            return START_NOT_STICKY
        }
        for (index in 0 until accounts.length()) watch(accounts.getJSONObject(index))
        checkSnoozeReminders(this)
        return START_STICKY
    }

    override fun onDestroy() {
        stopWatchers()
        keepAlive.shutdownNow()
        super.onDestroy()
    }

    /**
     * The order matters: the flag goes first so that the loop and its error logging see the
     * shutdown, the interrupt breaks a sleep, and closing the store breaks a blocking connect or
     * IDLE.
     */
    private fun stopWatchers() {
        watchers.values.forEach { watcher ->
            watcher.active.set(false)
            watcher.thread?.interrupt()
            try { watcher.store?.close() } catch (_: Exception) {}
        }
        watchers.clear()
    }

    private fun watch(account: JSONObject) {
        val watcher = Watcher()
        watchers[account.optString("id")] = watcher
        // Minutes become milliseconds; the default of 2 gives 120000 ms, and 5 gives 300000 ms.
        val intervalMillis = account.optInt("syncIntervalMinutes", 2) * 60_000L
        watcher.thread = Thread({
            while (watcher.active.get()) {
                try {
                    waitOnInbox(account, watcher, intervalMillis)
                } catch (error: Exception) {
                    if (watcher.active.get()) Log.w(TAG, "Background mail connection ended (${error.javaClass.simpleName})")
                }
                // After any exit from waitOnInbox, whether an error or a closed inbox, the thread
                // waits one interval before reconnecting; an interrupt cuts the sleep short and
                // the loop re-checks the flag.
                try { if (watcher.active.get()) Thread.sleep(intervalMillis) } catch (_: InterruptedException) {}
            }
        }, "ep-mail-idle-${account.optString("id")}").apply { isDaemon = true; start() }
    }

    private fun waitOnInbox(account: JSONObject, watcher: Watcher, intervalMillis: Long) {
        // The store is published before connect, so stopWatchers can close it even while the
        // connection is still being made.
        val store = AndroidMailService.imapStore(account)
        watcher.store = store
        store.connect()
        try {
            val inbox = store.getFolder("INBOX") as IMAPFolder
            inbox.open(Folder.READ_ONLY)
            // The listener's starting count is taken when the folder opens.
            val count = AtomicInteger(inbox.messageCount)
            inbox.addMessageCountListener(
                InboxCountListener(count, inbox, inbox.uidValidity, account, { notifyNewMail(this, account, it) }, inbox)
            )
            // Mail that came while no connection was open is counted against the cursor, once the
            // listener is there for what comes next.
            val missed = AndroidMailService.checkForNewMail(account)
            if (missed > 0) notifyNewMail(this, account, missed)
            // The server's IDLE support is checked once per connection and decides between idling
            // and polling.
            val idle = store.hasCapability("IDLE")
            while (watcher.active.get() && inbox.isOpen) {
                if (idle) {
                    // IDLE is ended and started again before the transport's 30 s read timeout.
                    val wake = keepAlive.schedule({ runCatching { inbox.messageCount } }, 25, TimeUnit.SECONDS)
                    // Blocks until the server reports a change or the scheduled messageCount call
                    // ends the IDLE; cancel drops a wake-up that is still pending when IDLE ended
                    // earlier.
                    inbox.idle(true)
                    wake.cancel(false)
                } else {
                    Thread.sleep(intervalMillis)
                    // Makes a round trip on the open folder after each interval; if the connection
                    // dropped, the resulting exception leaves this method and the watch loop
                    // retries.
                    inbox.messageCount
                }
            }
        } finally {
            // This also runs after stopWatchers has already closed the store, so errors are
            // ignored.
            try { store.close() } catch (_: Exception) {}
        }
    }

    companion object {
        private const val TAG = "EpMailIdle"
        private const val MAIL_CHANNEL = "mail"
        private const val SYNC_CHANNEL = "sync"
        private const val SYNC_NOTIFICATION_ID = 1
        private const val SYNC_UPDATE = "studio.cyneza.mail.MAIL_SYNC_UPDATE"
        /**
         * The handler lives in the companion so that at most one pending reminder check exists per
         * process; snoozeCheck is the token that lets removeCallbacksAndMessages target only these
         * posts.
         */
        private val snoozeHandler = Handler(Looper.getMainLooper())
        private val snoozeCheck = Any()

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MailIdleService::class.java))
            // Starting also schedules the fallback worker, and stop cancels both that worker and
            // any pending reminder check.
            MailFallbackWorker.schedule(context)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MailIdleService::class.java))
            MailFallbackWorker.cancel(context)
            snoozeHandler.removeCallbacksAndMessages(snoozeCheck)
        }

        /** Posts the due reminders, earliest first, then arranges the next check at the earliest remaining one. */
        fun checkSnoozeReminders(context: Context) {
            val app = context.applicationContext
            AndroidAccountVault.initialize(app)
            val showDetails = AndroidAccountVault.notificationDetailsEnabled()
            val accounts = AndroidAccountVault.accounts()
            var next = Long.MAX_VALUE
            for (index in 0 until accounts.length()) {
                val id = accounts.getJSONObject(index).optString("id")
                val due = AndroidAccountVault.takeDueSnoozes(id, System.currentTimeMillis())
                (0 until due.length()).map(due::getJSONObject).sortedWith(DueAtComparator()).forEach { snooze ->
                    val folder = snooze.optString("folder")
                    // The id is a hash of the account, folder and uid, so posting the same snooze
                    // again replaces its notification instead of adding another.
                    post(app, "reminder:$id:$folder:${snooze.optLong("uid")}".hashCode(), "Mail reminder",
                        NotificationPrivacyPolicy.reminderText(showDetails, snooze.optString("subject")))
                    syncUpdate(app, id, JSONArray().put("Snoozed").put(folder))
                }
                // The account is read again after the due entries are taken, and next becomes the
                // earliest dueAt; for example, entries due at 10:05 and 10:20 set next to 10:05.
                val remaining = AndroidAccountVault.account(id)?.optJSONArray("snoozedMessages") ?: JSONArray()
                for (item in 0 until remaining.length()) next = minOf(next, remaining.getJSONObject(item).optLong("dueAt"))
            }
            // Clearing first keeps a single pending check.
            snoozeHandler.removeCallbacksAndMessages(snoozeCheck)
            if (next != Long.MAX_VALUE) {
                // The wall-clock gap is moved onto the uptime clock that postAtTime uses: a
                // reminder due in 90 s is posted at uptime + 90000, and one already past due gets
                // delay 0 and runs promptly.
                val delay = (next - System.currentTimeMillis()).coerceAtLeast(0)
                snoozeHandler.postAtTime({ checkSnoozeReminders(app) }, snoozeCheck, SystemClock.uptimeMillis() + delay)
            }
        }

        fun notifyNewMail(context: Context, account: JSONObject, count: Int) {
            val app = context.applicationContext
            // A missing notificationsEnabled counts as true; the inbox broadcast below is sent
            // either way.
            if (account.optBoolean("notificationsEnabled", true)) {
                val text = NotificationPrivacyPolicy.newMailText(
                    AndroidAccountVault.notificationDetailsEnabled(), account.optString("email"), count)
                // One id per account, so a later new-mail notice replaces the earlier one.
                post(app, "mail:${account.optString("id")}".hashCode(), "New mail", text)
            }
            syncUpdate(app, account.optString("id"), JSONArray().put("Inbox"))
        }

        private fun syncUpdate(context: Context, accountId: String, folders: JSONArray) {
            val update = JSONObject().put("accountId", accountId).put("foldersChanged", folders)
            // setPackage keeps the broadcast inside this app.
            context.sendBroadcast(Intent(SYNC_UPDATE).setPackage(context.packageName).putExtra("syncUpdate", update.toString()))
        }

        private fun post(context: Context, id: Int, title: String, text: String) {
            createChannels(context)
            // Request code 0 with FLAG_UPDATE_CURRENT means that every notification shares one
            // PendingIntent to the activity.
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, MAIL_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
        }

        private fun createChannels(context: Context) {
            val manager = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            manager.createNotificationChannel(NotificationChannel(MAIL_CHANNEL, "New mail and reminders", NotificationManager.IMPORTANCE_DEFAULT))
            manager.createNotificationChannel(NotificationChannel(SYNC_CHANNEL, "Background mail sync", NotificationManager.IMPORTANCE_MIN))
        }
    }
}
