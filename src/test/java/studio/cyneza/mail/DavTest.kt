/*
 * Runs the plugin's CalDAV and CardDAV calls against a local DAV server. LocalServers starts it on
 * a free port for user ada, with one server and one page per test. Connecting finds the
 * collections, and the save, sync and delete calls round-trip events and contacts. The list,
 * activate and remove calls manage several accounts of one type. Each server is destroyed after
 * its test.
 */
package studio.cyneza.mail

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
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
import studio.cyneza.mail.example.PageSession

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class DavTest {
    /**
     * The port the OS reports as free. The socket is closed at once so the DAV server can bind the
     * port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = LocalServers.startDav(port, "ada", Files.createTempDirectory("dav").toFile())
    private val page = PageSession.start()

    @After
    fun stop() {
        server.destroy()
    }

    /**
     * type is "caldav" or "carddav". The URL defaults to the server root over HTTPS.
     */
    private fun connect(type: String, url: String = "https://localhost:$port/") = page.call(
        "davConnect", JSONObject().put("type", type).put("serverUrl", url).put("username", "ada").put("password", LocalServers.PASSWORD)
    )

    /**
     * The items array from davSync. If the call is rejected there is no data object, and
     * getJSONObject throws JSONException.
     */
    private fun items(type: String) = page.call("davSync", JSONObject().put("type", type)).getJSONObject("data").getJSONArray("items")

    @Test
    fun connectFindsCalendarsAndAddressBooksOverHttpsOnly() {
        // The same server over plain http is rejected with this message.
        assertEquals("DAV server URLs must use HTTPS.", connect("caldav", "http://localhost:$port/").getJSONObject("error").getString("message"))
        val calendars = connect("caldav").getJSONObject("data").getJSONArray("collections")
        assertEquals("Calendar", calendars.getJSONObject(0).getString("name"))
        // The collection URL found by discovery sits under the user's path on the same origin.
        assertEquals("https://localhost:$port/ada/calendar/", calendars.getJSONObject(0).getString("url"))
        assertEquals("Contacts", connect("carddav").getJSONObject("data").getJSONArray("collections").getJSONObject(0).getString("name"))
    }

    @Test
    fun eventsAreSavedSyncedAndDeleted() {
        connect("caldav")
        // A comma in the title and a line break in the notes are characters that iCalendar TEXT
        // escapes. The assertions below check that they come back unchanged.
        val event = JSONObject().put("title", "Review, part 2").put("date", "2026-12-18").put("time", "09:30").put("notes", "Bring notes\nand slides")
        // put returns the same event object, now holding an empty remote object with no objectUrl
        // yet.
        val remote = page.call("davSaveEvent", event.put("remote", JSONObject())).getJSONObject("data")
        // The object URL must not hold a doubled slash after calendar, which joining the
        // collection's trailing slash to another slash would produce.
        assertFalse(remote.getString("objectUrl").contains("calendar//"))
        val synced = items("caldav").getJSONObject(0)
        assertEquals("Review, part 2", synced.getString("title"))
        assertEquals("2026-12-18", synced.getString("date"))
        assertEquals("09:30", synced.getString("time"))
        assertEquals("Bring notes\nand slides", synced.getString("notes"))
        // The synced item carries the objectUrl that the save returned, so delete can address the
        // same resource.
        assertEquals(remote.getString("objectUrl"), synced.getJSONObject("remote").getString("objectUrl"))

        page.call("davDeleteEvent", synced.getJSONObject("remote"))
        assertEquals(0, items("caldav").length())
    }

    @Test
    fun anEventStartingAt2330EndsAnHourLaterOnTheNextDay() {
        connect("caldav")
        val event = JSONObject().put("title", "Late call").put("date", "2026-12-31").put("time", "23:30").put("remote", JSONObject())
        val objectUrl = page.call("davSaveEvent", event).getJSONObject("data").getString("objectUrl")
        val request = Request.Builder().url(objectUrl).header("Authorization", Credentials.basic("ada", LocalServers.PASSWORD)).build()
        val stored = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        // Reads the stored iCalendar straight from the server. 23:30 on 31 December plus one hour
        // gives 00:30 on 1 January of the next year.
        assertTrue(stored, stored.contains("DTEND;TZID=UTC:20270101T003000"))
    }

    @Test
    fun contactsAreSavedSyncedAndDeleted() {
        connect("carddav")
        page.call("davSaveContact", JSONObject().put("name", "Grace  Hopper").put("email", "grace@example.test").put("remote", JSONObject()))
        val contact = items("carddav").getJSONObject(0)
        assertEquals("Grace  Hopper", contact.getString("name"))
        assertEquals("grace@example.test", contact.getString("email"))
        // Both the name's double space and the initials survive. GH comes from Grace and Hopper,
        // and the doubled space adds no letter.
        assertEquals("GH", contact.getString("initials"))

        page.call("davDeleteContact", contact.getJSONObject("remote"))
        assertEquals(0, items("carddav").length())
    }

    @Test
    fun accountsAreListedSwitchedAndRemoved() {
        val first = connect("caldav").getJSONObject("data").getJSONObject("config").getString("id")
        // A second CalDAV account at the user's path. Connecting it makes it the active one.
        val second = connect("caldav", "https://localhost:$port/ada/").getJSONObject("data").getJSONObject("config").getString("id")
        val listed = page.call("davList").getJSONObject("data")
        assertEquals(2, listed.getJSONArray("caldav").length())
        assertEquals(second, listed.getString("activeCaldavId"))
        assertEquals(first, page.call("davActivate", JSONObject().put("type", "caldav").put("id", first)).getJSONObject("data").getString("id"))
        val removed = page.call("davRemove", JSONObject().put("type", "caldav").put("id", first)).getJSONObject("data")
        // Removing the first account leaves the second one active.
        assertEquals(second, removed.getString("activeId"))
        // No CardDAV account was connected in this test, so the sync is rejected.
        assertEquals("Connect a CardDAV server first.", page.call("davSync", JSONObject().put("type", "carddav")).getJSONObject("error").getString("message"))
    }
}
