package studio.cyneza.mail

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import studio.cyneza.mail.MailFixture.Companion.ADA
import studio.cyneza.mail.MailFixture.Companion.GRACE

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MessageActionsTest {
    private val fixture = MailFixture()
    private val page = fixture.page

    @After
    fun stop() = fixture.close()

    private fun subjects(folder: String): List<String> {
        val messages = page.call("syncFolder", JSONObject().put("folder", folder)).getJSONObject("data").getJSONArray("messages")
        return (0 until messages.length()).map { messages.getJSONObject(it).getString("subject") }
    }

    private fun firstUid(folder: String): Long =
        page.call("syncFolder", JSONObject().put("folder", folder)).getJSONObject("data").getJSONArray("messages").getJSONObject(0).getLong("uid")

    @Test
    fun starAndArchiveReachTheServer() {
        fixture.connect()
        fixture.deliver("Budget")
        val uid = firstUid("Inbox")
        page.call("updateMessage", JSONObject().put("folder", "Inbox").put("uid", uid).put("action", "star").put("enabled", true))
        assertEquals(listOf("Budget"), subjects("Starred"))
        page.call("updateMessage", JSONObject().put("folder", "Inbox").put("uid", uid).put("action", "archive"))
        assertEquals(listOf("Budget"), subjects("Archive"))
        assertEquals(emptyList<String>(), subjects("Inbox"))
    }

    @Test
    fun offlineActionsAndSendsAreQueuedThenReplayedAfterTheNextSync() {
        val accountId = fixture.connect().getJSONObject("data").getString("id")
        fixture.deliver("Minutes")
        val uid = firstUid("Inbox")
        fixture.stopServer()

        val archive = page.call("updateMessage", JSONObject().put("folder", "Inbox").put("uid", uid).put("action", "archive"))
        assertTrue(archive.getJSONObject("data").getBoolean("queued"))
        val cachedArchive = page.call("getCachedFolder", JSONObject().put("folder", "Archive")).getJSONObject("data").getJSONObject("cached")
        assertEquals("Minutes", cachedArchive.getJSONArray("messages").getJSONObject(0).getString("subject"))
        val send = page.call("send", JSONObject().put("to", GRACE).put("subject", "Later").put("text", "Queued"))
        assertTrue(send.getJSONObject("data").getBoolean("queued"))
        assertEquals(2, AndroidAccountVault.pendingMailOperations(accountId).length())

        fixture.restartServer()
        fixture.deliver("Minutes")
        page.call("syncFolder", JSONObject().put("folder", "Inbox"))
        fixture.eventually { AndroidAccountVault.pendingMailOperations(accountId).length() == 0 }
        assertEquals(listOf("Minutes"), subjects("Archive"))
        assertEquals(listOf("Later"), fixture.inboxOf(GRACE).map { it.subject })
    }

    @Test
    fun sendDeliversAndKeepsACopyInSent() {
        fixture.connect()
        val sent = page.call("send", JSONObject().put("to", GRACE).put("cc", ADA).put("subject", "Plans").put("text", "See you at ten."))
        assertTrue(sent.toString(), sent.getJSONObject("data").getBoolean("ok"))
        val delivered = fixture.inboxOf(GRACE).single()
        assertEquals(sent.getJSONObject("data").getString("messageId"), delivered.messageID)
        assertEquals(listOf("Plans"), subjects("Sent"))
    }

    @Test
    fun rulesAndTheCursorApplyOnlyToMailPastIt() {
        val rules = JSONArray()
            .put(JSONObject().put("subjectContains", "invoice").put("action", "move").put("value", "Projects"))
            .put(JSONObject().put("subjectContains", "urgent").put("action", "label").put("value", "Urgent"))
        fixture.connect(fixture.account().put("rules", rules))
        // The background watcher's own catch-up check ends before it is stopped, so it takes no mail here.
        fixture.eventually(fixture::cursorSet)
        MailIdleService.stop(page.activity)
        page.pump()
        fixture.deliver("Invoice old")
        val account = AndroidAccountVault.account()!!
        AndroidAccountVault.updateInboxCursor(account.getString("id"), 1, 0)
        assertEquals(0, AndroidMailService.checkForNewMail(account))

        fixture.deliver("Invoice 7")
        fixture.deliver("Urgent: call back")
        assertEquals(2, AndroidMailService.checkForNewMail(account))
        assertEquals(0, AndroidMailService.checkForNewMail(account))
        assertEquals(listOf("Invoice 7"), subjects("Projects"))
        val inbox = page.call("syncFolder", JSONObject().put("folder", "Inbox")).getJSONObject("data").getJSONArray("messages")
        val urgent = (0 until inbox.length()).map(inbox::getJSONObject).single { it.getString("subject") == "Urgent: call back" }
        assertEquals("[\"Urgent\"]", urgent.getJSONArray("labels").toString())
        assertEquals(2, inbox.length())
    }
}
