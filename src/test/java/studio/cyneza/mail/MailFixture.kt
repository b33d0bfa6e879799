package studio.cyneza.mail

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import java.net.ServerSocket
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.mail.internet.MailDateFormat
import org.json.JSONObject
import studio.cyneza.mail.example.LocalServers
import studio.cyneza.mail.example.PageSession

/** A GreenMail server with two users, and the app started with Ada's account on it. */
class MailFixture : AutoCloseable {
    private val ports = List(2) { ServerSocket(0).use { it.localPort } }
    var mail: GreenMail = LocalServers.startMail(ports[0], ports[1], ADA, GRACE)
    val page: PageSession = PageSession.start()

    fun account(password: String = LocalServers.PASSWORD): JSONObject = JSONObject()
        .put("email", ADA).put("password", password).put("displayName", "Ada")
        .put("imapHost", "localhost").put("imapPort", mail.imaps.port).put("imapSecure", true)
        .put("smtpHost", "localhost").put("smtpPort", mail.smtps.port).put("smtpSecure", true)

    fun connect(options: JSONObject = account()): JSONObject = page.call("connect", options)

    /** Delivers a message from Grace to Ada's inbox. */
    fun deliver(subject: String, body: String = "Hello Ada", date: Date = Date(), attachment: Pair<String, ByteArray>? = null) {
        val head = "From: Grace <$GRACE>\r\nTo: $ADA\r\nSubject: $subject\r\nDate: ${MailDateFormat().format(date)}\r\n" +
            "Message-ID: <${UUID.randomUUID()}@example.test>\r\nMIME-Version: 1.0\r\n"
        val raw = if (attachment == null) "${head}Content-Type: text/plain; charset=utf-8\r\n\r\n$body\r\n" else
            "${head}Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n$body\r\n" +
                "--b1\r\nContent-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=\"${attachment.first}\"\r\n" +
                "Content-Transfer-Encoding: base64\r\n\r\n${Base64.getMimeEncoder().encodeToString(attachment.second)}\r\n--b1--\r\n"
        mail.userManager.getUser(ADA).deliver(GreenMailUtil.newMimeMessage(raw))
    }

    fun inboxOf(user: String) = mail.managers.imapHostManager.getInbox(mail.userManager.getUser(user)).messages.map { it.mimeMessage }

    /** The server goes away, and a new one with empty mailboxes comes back on the same ports. */
    fun stopServer() = mail.stop()
    fun restartServer() {
        mail = LocalServers.startMail(ports[0], ports[1], ADA, GRACE)
    }

    /** True once a check for new mail (the background watcher's first one, say) has set the inbox cursor. */
    fun cursorSet() = AndroidAccountVault.account()?.has("androidInboxSyncState") == true

    /** Waits, running the app's main thread, until the condition holds. */
    fun eventually(condition: () -> Boolean) {
        repeat(600) {
            page.pump()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("The condition was not met in 30 s.")
    }

    override fun close() {
        page.stopService()
        mail.stop()
    }

    companion object {
        const val ADA = "ada@example.test"
        const val GRACE = "grace@example.test"
    }
}
