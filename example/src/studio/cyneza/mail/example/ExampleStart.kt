package studio.cyneza.mail.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.util.ReflectionHelpers

/**
 * The README's start: the app under Robolectric, with a file of calls played as the web page would
 * send them (one JSON object a line, {"method", "options"}), and lines that stand for the user:
 * {"user": "confirm" | "cancel"} for the open dialog, {"user": "pick", "file": path} (no file cancels)
 * for the document picker, {"user": "biometric", "success": true | false}, {"user": "leave",
 * "seconds": n} to leave the app and come back, {"user": "unlock"} for the screen lock, and
 * {"user": "wait", "seconds": n} to let that much time pass, on the device's clock too, for background
 * mail and due snoozes. An option written "$method.path" takes that value from the last answer to that
 * method, and "dueInSeconds" on a line sets options.dueAt that far ahead. Run with -Dcalls=FILE.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ExampleStart {
    private val names = mutableMapOf<String, String>()
    private val lastData = mutableMapOf<String, JSONObject>()
    private val printed = mutableSetOf<Notification>()
    private var seenEvents = 0

    @Test
    fun run() {
        LocalServers.trustLocalhost()
        val page = PageSession.start()
        println("App started: MainActivity with the EpMail plugin.")
        val lines = File(System.getProperty("calls") ?: "example/calls.jsonl").readLines()
        for (line in lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val step = JSONObject(line)
            when (step.optString("user")) {
                "" -> {
                    val method = step.getString("method")
                    val options = JSONObject(resolve(step.opt("options") ?: JSONObject()).toString())
                    if (step.has("dueInSeconds")) options.put("dueAt", System.currentTimeMillis() + step.getLong("dueInSeconds") * 1000)
                    println("→ $method $options")
                    names[page.send(method, options)] = method
                }
                "confirm", "cancel" -> page.answerDialog(step.getString("user") == "confirm")
                "pick" -> page.pickDocument(step.optString("file").takeIf(String::isNotEmpty)?.let { File(it).readBytes() })
                "biometric" -> page.answerBiometric(step.optBoolean("success", true))
                "leave" -> println("  device credential asked for: ${page.leaveAndReturn(step.getLong("seconds"))}")
                "unlock" -> page.unlock()
                // The device's clock moves with the wait, so what the app posts on the main looper comes due.
                "wait" -> repeat(step.getInt("seconds") * 20) {
                    page.pump(); report(page); Thread.sleep(50)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                }
                else -> throw IllegalArgumentException("Unknown user line: $line")
            }
            settle(page)
        }
        page.stopService()
    }

    /** An option written "$method.path.to.value" takes that value from the last answer to that method. */
    private fun resolve(value: Any?): Any? = when {
        value is JSONObject -> value.also { json -> json.keys().asSequence().toList().forEach { json.put(it, resolve(json.get(it))) } }
        value is JSONArray -> value.also { array -> (0 until array.length()).forEach { array.put(it, resolve(array.get(it))) } }
        value is String && value.startsWith("$") -> value.drop(1).split('.').let { path ->
            path.drop(1).fold<String, Any?>(lastData[path[0]]) { node, key -> (node as? JSONObject)?.opt(key) ?: (node as? JSONArray)?.opt(key.toInt()) }
        }
        else -> value
    }

    /** Runs the app until every call is answered or one waits on the user, printing what came out. */
    private fun settle(page: PageSession) {
        repeat(800) { round ->
            page.pump()
            report(page)
            // A second for what the user just answered to close before an open one counts.
            if (names.isEmpty() || (round > 20 && waitsOnUser(page))) return
            Thread.sleep(50)
        }
    }

    private fun waitsOnUser(page: PageSession): Boolean {
        val prompt = runCatching {
            val model = androidx.lifecycle.ViewModelProvider(page.activity)[androidx.biometric.BiometricViewModel::class.java]
            ReflectionHelpers.callInstanceMethod<Boolean>(model, "isPromptShowing")
        }.getOrDefault(false)
        return page.dialog() != null || shadowOf(page.activity).peekNextStartedActivityForResult() != null || prompt
    }

    private fun report(page: PageSession) {
        page.takeAnswers().forEach { (id, answer) ->
            val method = names.remove(id) ?: return@forEach
            answer.optJSONObject("data")?.let { lastData[method] = it }
            if (answer.optBoolean("success")) println("← $method ${answer.optJSONObject("data") ?: "{}"}")
            else answer.optJSONObject("error")?.let { println("← $method rejected: ${it.optString("message")} ${it.optString("code")}".trimEnd()) }
        }
        while (seenEvents < page.events.size) println("  event mailSyncUpdate ${page.events[seenEvents++]}")
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(manager).allNotifications.filter(printed::add)
            .forEach { println("  notification: ${shadowOf(it).contentTitle} — ${shadowOf(it).contentText}") }
        page.dialog()?.let { dialog ->
            val shown = shadowOf(dialog)
            if (shown.title != lastDialog) println("  dialog: ${shown.title} — ${shown.message}")
            lastDialog = shown.title
        } ?: run { lastDialog = null }
        shadowOf(page.activity).nextStartedActivity?.let { println("  started: ${it.action} ${it.dataString}") }
    }

    private var lastDialog: CharSequence? = null
}
