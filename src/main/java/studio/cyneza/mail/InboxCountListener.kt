package studio.cyneza.mail

import javax.mail.Folder
import javax.mail.Message
import javax.mail.UIDFolder
import javax.mail.event.MessageCountEvent
import javax.mail.event.MessageCountListener

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

/** Tracks new inbox messages, advances the stored inbox cursor and applies mail rules. */
internal class InboxCountListener(
    private val previousCount: AtomicInteger,
    private val inbox: Folder,
    private val uidValidity: Long,
    private val account: JSONObject,
    private val onNewMail: (Int) -> Unit,
    private val uidFolder: UIDFolder?
) : MessageCountListener {
    override fun messagesAdded(event: MessageCountEvent) {
        if (event.type != MessageCountEvent.ADDED) return
        // Takes the maximum, so a late or stale event never lowers the count.
        previousCount.set(maxOf(previousCount.get(), inbox.messageCount))
        // Persist the newest UID so the same message is not reported as new again.
        val newestUid = event.messages.maxOfOrNull {
            // A message whose UID cannot be read counts as 0 and never wins the maximum.
            try {
                uidFolder?.getUID(it) ?: 0L
            } catch (e: Exception) {
                0L
            }
        } ?: 0L
        // Without a UIDVALIDITY or a real UID, the stored cursor is left unchanged.
        if (uidValidity > 0L && newestUid > 0L) {
            AndroidAccountVault.updateInboxCursor(
                account.optString("id"), uidValidity, newestUid)
        }
        // Unlike the cursor step, failed lookups are dropped here rather than kept as 0.
        val addedUids = event.messages.mapNotNull {
            try {
                uidFolder?.getUID(it)
            } catch (e: Exception) {
                null
            }
        }
        // Apply mail rules on a background thread, then report the new message count.
        Thread({ AndroidMailService.applyRules(account, addedUids) }, "ep-mail-rules-${account.optString("id")}").start()
        // Counts every added message, including ones whose UID was unavailable.
        onNewMail(event.messages.size)
    }

    override fun messagesRemoved(event: MessageCountEvent) = Unit
}
