/*
 * Runs MainActivity's EpMail plugin through PageSession under Robolectric, with a fresh session
 * per test, and checks the answers for the app version, the notification-detail setting and the
 * app-lock settings, and whether coming back to the app asks for the device credential. Each call
 * sends the plugin call and pumps the main looper until its answer arrives. A call with no answer
 * within await's 40-second default throws an AssertionError, which fails the test.
 */
package studio.cyneza.mail

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import studio.cyneza.mail.example.PageSession

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppStartTest {
    @Test
    fun appStartsAndAnswersItsVersion() {
        val page = PageSession.start()
        val answer = page.call("getAppVersion")
        assertTrue(answer.toString(), answer.getBoolean("success"))
        assertEquals("0.6.0", answer.getJSONObject("data").getString("version"))
    }

    @Test
    fun notificationDetailsRoundTripAndNeedAChoice() {
        val page = PageSession.start()
        assertFalse(page.call("getNotificationPrivacy").getJSONObject("data").getBoolean("showDetails"))
        assertTrue(page.call("setNotificationDetails", JSONObject().put("enabled", true)).getBoolean("success"))
        assertTrue(page.call("getNotificationPrivacy").getJSONObject("data").getBoolean("showDetails"))
        // With no enabled option at all, the plugin rejects the call instead of picking a value.
        // call still returns the rejection, because an error answer counts as an answer.
        val missing = page.call("setNotificationDetails")
        assertFalse(missing.getBoolean("success"))
        assertEquals("Choose whether notifications may show details.", missing.getJSONObject("error").getString("message"))
    }

    @Test
    fun appLockTakesOnlySupportedDelays() {
        val page = PageSession.start()
        val enabled = page.call("setAppLockEnabled", JSONObject().put("enabled", true)).getJSONObject("data")
        // deviceSecure comes back true because PageSession.start sets the keyguard shadow to a
        // secure device.
        assertTrue(enabled.getBoolean("enabled") && enabled.getBoolean("deviceSecure"))
        assertEquals(30, page.call("setAppLockDelay", JSONObject().put("seconds", 30)).getJSONObject("data").getInt("lockDelaySeconds"))
        // 31 is not a supported delay, so the call fails. The read that follows shows that the
        // earlier 30 is kept.
        assertFalse(page.call("setAppLockDelay", JSONObject().put("seconds", 31)).getBoolean("success"))
        val settings = page.call("getAppLockSettings").getJSONObject("data")
        assertTrue(settings.getBoolean("enabled"))
        assertEquals(30, settings.getInt("lockDelaySeconds"))
    }

    @Test
    fun appAsksForTheDeviceCredentialOnlyAfterTheDelay() {
        val page = PageSession.start()
        page.call("setAppLockEnabled", JSONObject().put("enabled", true))
        page.call("setAppLockDelay", JSONObject().put("seconds", 30))
        // Ten seconds away is inside the 30-second delay, so no credential request is started.
        // peekNextStartedActivityForResult only looks and leaves any request in place.
        assertFalse(page.leaveAndReturn(10))
        assertTrue(page.leaveAndReturn(31))
        // After 31 seconds the delay has passed. unlock takes that same pending request and
        // answers RESULT_OK, after which the activity keeps running.
        page.unlock()
        assertFalse(page.activity.isFinishing)
    }
}
