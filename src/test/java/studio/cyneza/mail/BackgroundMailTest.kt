/*
 * Checks the app's background mail paths against the GreenMail server from MailFixture. These are
 * new-mail notifications and their privacy text, mailSyncUpdate events sent to the page, snoozed
 * messages that return to the inbox once due, and the fallback worker that checks mail after the
 * idle service has stopped. Notifications are read from Robolectric's NotificationManager shadow
 * and filtered by title. After each test, fixture.close stops the service and the server.
 */
package studio.cyneza.mail

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.work.ListenableWorker
import androidx.work.Data
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNotification
import studio.cyneza.mail.MailFixture.Companion.ADA

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class BackgroundMailTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own mail server ports and
     * its own launched app.
     */
    private val fixture = MailFixture()
    private val page = fixture.page
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun stop() = fixture.close()

    /**
     * Content texts of the posted notifications with this title, in the order the shadow lists
     * them.
     */
    private fun texts(title: String): List<String> = notifications.allNotifications
        .filter { shadowOf(it).contentTitle == title }.map { shadowOf(it).contentText.toString() }

    /**
     * Only fills the factory slot of WorkerParameters, since the worker below is constructed
     * directly. Its createWorker returns null for every name.
     */
    private val unused = object : WorkerFactory() {
        override fun createWorker(context: Context, name: String, parameters: WorkerParameters) = null
    }

    @Test
    fun newMailNotifiesWithTheChosenPrivacyAndTellsThePage() {
        fixture.connect()
        // Waits until the first check has stored androidInboxSyncState. Mail delivered after that
        // point is past the cursor.
        fixture.eventually(fixture::cursorSet)
        Thread.sleep(500)
        fixture.deliver("First")
        fixture.eventually { texts("New mail").isNotEmpty() && page.events.isNotEmpty() }
        // Details are off by default, so the text is the policy's private wording for one message.
        assertEquals(listOf(NotificationPrivacyPolicy.newMailText(false, ADA, 1)), texts("New mail"))
        assertEquals("[\"Inbox\"]", page.events.last().getJSONArray("foldersChanged").toString())

        page.call("setNotificationDetails", JSONObject().put("enabled", true))
        fixture.deliver("Second")
        // With details on, the only posted "New mail" text is the account address. The first text
        // is no longer among the posted notifications.
        fixture.eventually { texts("New mail") == listOf(ADA) }
    }

    @Test
    fun aDueSnoozeRemindsAndComesBackToItsFolder() {
        fixture.connect()
        fixture.deliver("Lunch plans")
        // syncFolder with no folder reads the inbox. Its first message is the one just delivered.
        val uid = page.call("syncFolder", JSONObject()).getJSONObject("data").getJSONArray("messages").getJSONObject(0).getLong("uid")
        val dueAt = System.currentTimeMillis() + 4_000
        page.call("setSnooze", JSONObject().put("uid", uid).put("sourceFolder", "Inbox").put("dueAt", dueAt).put("subject", "Lunch plans"))
        // The snooze moves the message: the inbox total drops to 0 and Snoozed holds 1.
        assertEquals(0, page.call("syncFolder", JSONObject()).getJSONObject("data").getInt("total"))
        assertEquals(1, page.call("syncFolder", JSONObject().put("folder", "Snoozed")).getJSONObject("data").getInt("total"))

        while (System.currentTimeMillis() <= dueAt) Thread.sleep(50)
        // Events are cleared so that single() below sees only the event raised by the reminder
        // check.
        page.events.clear()
        page.call("checkSnoozeReminders")
        assertEquals(listOf("A snoozed message is due"), texts("Mail reminder"))
        // One event names both folders, Snoozed first and then Inbox.
        assertEquals("[\"Snoozed\",\"Inbox\"]", page.events.single().getJSONArray("foldersChanged").toString())
        assertEquals(1, page.call("syncFolder", JSONObject()).getJSONObject("data").getInt("total"))
    }

    @Test
    fun aSnoozeRemindsOnItsOwnOnceTheDeviceClockPassesDueAt() {
        fixture.connect()
        fixture.deliver("Book flights")
        fixture.deliver("Pay rent")
        val messages = page.call("syncFolder", JSONObject()).getJSONObject("data").getJSONArray("messages")
        val dueAt = System.currentTimeMillis() + 2_000
        // The first message is due in 2 s. The second is due an hour after that, so only the first
        // should come back.
        for ((index, due) in listOf(dueAt, dueAt + 3_600_000).withIndex()) page.call("setSnooze", JSONObject()
            .put("uid", messages.getJSONObject(index).getLong("uid")).put("sourceFolder", "Inbox").put("dueAt", due).put("subject", "Trip"))
        page.events.clear()

        while (System.currentTimeMillis() <= dueAt) Thread.sleep(50)
        // Moves the main looper's clock three seconds. Work the app posted for the due time then
        // runs with no checkSnoozeReminders call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        page.pump()
        assertEquals(listOf("A snoozed message is due"), texts("Mail reminder"))
        assertTrue(page.events.any { it.getJSONArray("foldersChanged").toString() == "[\"Snoozed\",\"Inbox\"]" })
        // The message due an hour later stays snoozed.
        assertEquals(1, page.call("syncFolder", JSONObject().put("folder", "Snoozed")).getJSONObject("data").getInt("total"))
    }

    @Test
    fun fallbackWorkerNotifiesForMailPastTheCursor() {
        fixture.connect()
        fixture.eventually(fixture::cursorSet)
        // Stops the idle service so the next delivery is left to the worker.
        page.stopService()
        // Runs one check directly with the stored account before the delivery. The message
        // delivered next then lies past the cursor.
        AndroidMailService.checkForNewMail(AndroidAccountVault.account()!!)
        fixture.deliver("While away")
        val executor = Executors.newSingleThreadExecutor()
        // Worker parameters built by hand on a single-thread executor. The last two lambdas return
        // futures that are never completed.
        val parameters = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), unused,
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        val worker = MailFallbackWorker(context, parameters)
        // doWork runs on the test thread and must report Success.
        assertTrue(worker.doWork() is ListenableWorker.Result.Success)
        assertEquals(listOf(NotificationPrivacyPolicy.newMailText(false, ADA, 1)), texts("New mail"))
    }
}
