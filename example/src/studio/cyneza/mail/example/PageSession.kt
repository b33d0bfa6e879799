package studio.cyneza.mail.example

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import java.io.ByteArrayInputStream
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import studio.cyneza.mail.MailIdleService
import studio.cyneza.mail.MainActivity
import studio.cyneza.mail.stubs.AndroidKeyStoreStandIn
import studio.cyneza.mail.stubs.MediaStoreStandIn

/**
 * The app as a device runs it under Robolectric, and the web page's side of Capacitor's bridge:
 * plugin calls go in through the WebView's "androidBridge" interface and answers come back as the
 * JavaScript that the bridge evaluates. The user's parts (dialogs, picker, biometric prompt, leaving
 * the app) are played on the device's shadows.
 */
class PageSession private constructor(val controller: ActivityController<MainActivity>, val downloads: MediaStoreStandIn) {
    val activity: MainActivity get() = controller.get()
    private val webView: WebView get() = activity.bridge.webView
    private val answers = linkedMapOf<String, JSONObject>()
    val events = mutableListOf<JSONObject>()
    private var nextId = 1
    private var service: ServiceController<MailIdleService>? = null
    private var startId = 0

    /** Sends a plugin call as the page does and returns its callback id. */
    fun send(method: String, options: JSONObject = JSONObject(), id: String = "${nextId++}"): String {
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "EpMail")
            .put("methodName", method).put("options", options)
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, message.toString())
        return id
    }

    /** The answer to a call: {success, data} or {success: false, error: {message, code}}; null on timeout. */
    fun await(id: String, timeoutMs: Long = 40_000): JSONObject? {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            pump()
            answers.remove(id)?.let { return it }
            Thread.sleep(5)
        }
        return null
    }

    fun call(method: String, options: JSONObject = JSONObject()): JSONObject =
        await(send(method, options)) ?: throw AssertionError("$method did not answer")

    /** Takes every answer that has arrived so far, oldest first. */
    fun takeAnswers(): Map<String, JSONObject> = LinkedHashMap(answers).also { answers.clear() }

    /** Runs the main looper's due tasks, keeping each script the bridge evaluates. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            runServices()
            if (!looper.isIdle) looper.runOneTask()
            while (true) {
                val script = RecordingWebView.scripts.poll() ?: break
                if (!script.startsWith(FROM_NATIVE)) continue
                val answer = JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
                if (answer.optString("callbackId") == EVENTS) events += answer.optJSONObject("data") ?: JSONObject()
                else answers[answer.optString("callbackId")] = answer
            }
        } while (!looper.isIdle)
    }

    /** Plays Android's part for MailIdleService: one instance, created on the first start and destroyed on stop. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(MailIdleService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(running.get()).isStoppedBySelf) stopService()
        }
        if (app.nextStoppedService != null) stopService()
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /** The dialog the plugin has open, if any. */
    fun dialog(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Runs the app until what the user answers has come up, as a user would wait for it. */
    private fun <T> waitFor(what: String, find: () -> T?): T {
        repeat(400) {
            pump()
            find()?.let { return it }
            Thread.sleep(25)
        }
        throw IllegalStateException("No $what is open.")
    }

    fun answerDialog(confirm: Boolean) {
        val dialog = waitFor("dialog", ::dialog)
        dialog.getButton(if (confirm) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        pump()
    }

    /** Answers the document picker with a file's bytes under a content: URI, or cancels it. */
    fun pickDocument(bytes: ByteArray?, name: String = "key.asc") {
        val request = waitFor("picker") { shadowOf(activity).nextStartedActivityForResult }
        if (bytes == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        } else {
            val uri = Uri.parse("content://com.android.providers.downloads.documents/document/$name")
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        pump()
    }

    /** The user passes the biometric prompt, which unlocks the cipher it was given, or cancels it. */
    fun answerBiometric(success: Boolean) {
        val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
        waitFor("biometric prompt") { ReflectionHelpers.callInstanceMethod<Boolean>(model, "isPromptShowing").takeIf { it } }
        if (success) {
            val crypto = ReflectionHelpers.callInstanceMethod<BiometricPrompt.CryptoObject>(model, "getCryptoObject")
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
            ReflectionHelpers.callInstanceMethod<Unit>(model, "setAuthenticationResult",
                ClassParameter.from(BiometricPrompt.AuthenticationResult::class.java, result))
        } else {
            val errorClass = Class.forName("androidx.biometric.BiometricErrorData")
            val error = ReflectionHelpers.callConstructor(errorClass,
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.ERROR_USER_CANCELED),
                ClassParameter.from(CharSequence::class.java, "Authentication cancelled"))
            ReflectionHelpers.callInstanceMethod<Unit>(model, "setAuthenticationError", ClassParameter.from(errorClass, error))
        }
        pump()
    }

    /** The user leaves the app and comes back after the given time; true when the device credential is asked for. */
    fun leaveAndReturn(seconds: Long): Boolean {
        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        controller.restart().resume()
        pump()
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        return request?.intent?.action == KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL
    }

    /** The user confirms the screen lock that the app asked for. */
    fun unlock() {
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw IllegalStateException("No unlock was asked for.")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        pump()
    }

    companion object {
        const val EVENTS = "events"
        private const val FROM_NATIVE = "window.Capacitor.fromNative("

        /** Sets the device's parts as Android would, launches MainActivity and listens for mailSyncUpdate. */
        fun start(): PageSession {
            val context = RuntimeEnvironment.getApplication()
            AndroidKeyStoreStandIn.install()
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "130.0.6723.102"
            })
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
            val downloads = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
            shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
            Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
            RecordingWebView.scripts.clear()
            val session = PageSession(Robolectric.buildActivity(MainActivity::class.java).setup(), downloads)
            session.send("addListener", JSONObject().put("eventName", "mailSyncUpdate"), EVENTS)
            session.pump()
            return session
        }
    }
}
