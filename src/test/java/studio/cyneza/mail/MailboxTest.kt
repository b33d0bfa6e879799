package studio.cyneza.mail

import android.provider.MediaStore
import android.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import studio.cyneza.mail.example.LocalServers

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MailboxTest {
    private val fixture = MailFixture()
    private val page = fixture.page

    @After
    fun stop() = fixture.close()

    @Test
    fun connectStoresOnlyAnAccountThatLogsIn() {
        val refused = fixture.connect(fixture.account(password = "wrong"))
        assertFalse(refused.getBoolean("success"))
        assertEquals(0, page.call("listAccounts").getJSONObject("data").getJSONArray("accounts").length())

        val connected = fixture.connect().getJSONObject("data")
        assertEquals("Inbox", connected.getString("mailbox"))
        val id = connected.getString("id")
        val listed = page.call("listAccounts").getJSONObject("data")
        assertEquals(id, listed.getString("activeId"))
        assertFalse(listed.toString().contains(LocalServers.PASSWORD))
        assertEquals(id, page.call("selectAccount", JSONObject().put("id", id)).getJSONObject("data").getString("id"))
        val removed = page.call("removeAccount", JSONObject().put("id", id)).getJSONObject("data")
        assertEquals(0, removed.getJSONArray("accounts").length())
    }

    @Test
    fun foldersAreListedAndCreated() {
        fixture.connect()
        assertTrue(page.call("createFolder", JSONObject().put("name", "Projects")).getBoolean("success"))
        assertFalse(page.call("createFolder", JSONObject().put("name", "Trash")).getBoolean("success"))
        val folders = page.call("listFolders").getJSONObject("data").getJSONArray("folders")
        assertEquals("[\"Projects\"]", folders.toString())
    }

    @Test
    fun syncPagesNewestFirstAndServesTheCacheOffline() {
        fixture.connect()
        repeat(22) { fixture.deliver("Report $it", date = java.util.Date(1_700_000_000_000L + it * 60_000L)) }
        val first = page.call("syncFolder", JSONObject().put("folder", "Inbox")).getJSONObject("data")
        assertEquals(22, first.getInt("total"))
        assertEquals(20, first.getJSONArray("messages").length())
        assertEquals("Report 21", first.getJSONArray("messages").getJSONObject(0).getString("subject"))
        val second = page.call("syncFolder", JSONObject().put("folder", "Inbox").put("offset", 20)).getJSONObject("data")
        assertEquals("Report 0", second.getJSONArray("messages").getJSONObject(1).getString("subject"))
        val searched = page.call("syncFolder", JSONObject().put("folder", "Inbox").put("filters", JSONObject().put("subject", "Report 7")))
        assertEquals(1, searched.getJSONObject("data").getInt("total"))

        val cached = page.call("getCachedFolder", JSONObject().put("folder", "Inbox").put("filters", JSONObject().put("query", "report 20")))
            .getJSONObject("data").getJSONObject("cached")
        assertEquals(1, cached.getInt("total"))
        assertTrue(cached.getBoolean("offline"))
    }

    @Test
    fun attachmentsArePreviewedAndSavedToDownloads() {
        fixture.connect()
        fixture.deliver("Invoice", attachment = "invoice:march.pdf" to byteArrayOf(1, 2, 3, 4))
        val message = page.call("syncFolder", JSONObject().put("folder", "Inbox")).getJSONObject("data").getJSONArray("messages").getJSONObject(0)
        val attachment = message.getJSONArray("attachments").getJSONObject(0)
        assertEquals("invoice_march.pdf", attachment.getString("name"))
        val request = JSONObject().put("folder", "Inbox").put("uid", message.getLong("uid")).put("index", 0)
        val preview = page.call("previewAttachment", request).getJSONObject("data")
        assertTrue(Base64.decode(preview.getString("dataBase64"), Base64.DEFAULT).contentEquals(byteArrayOf(1, 2, 3, 4)))
        val saved = page.call("saveAttachment", request).getJSONObject("data")
        assertEquals("invoice_march.pdf", saved.getString("name"))
        val row = page.downloads.rows.values.single()
        assertEquals("invoice_march.pdf", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun messageSourceNeedsARealUid() {
        fixture.connect()
        fixture.deliver("Encrypted", body = "-----BEGIN PGP MESSAGE-----")
        val uid = page.call("syncFolder", JSONObject()).getJSONObject("data").getJSONArray("messages").getJSONObject(0).getLong("uid")
        val source = page.call("pgpGetMessageSource", JSONObject().put("folder", "Inbox").put("uid", uid)).getJSONObject("data")
        assertTrue(source.getString("source").contains("Subject: Encrypted"))
        val zero = page.call("pgpGetMessageSource", JSONObject().put("folder", "Inbox").put("uid", 0))
        assertEquals("That message could not be identified.", zero.getJSONObject("error").getString("message"))
    }
}
