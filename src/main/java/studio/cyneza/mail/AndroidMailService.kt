/*
 * Speaks IMAP and SMTP for one account per call through JavaMail, and turns server folders and
 * messages into the JSON the plugin answers with. Every IMAP operation goes through withStore,
 * which connects a fresh IMAPStore from imapStore and closes it afterwards, while serverFolder
 * maps the app's mailbox names to real server folders by special-use flag or common name. sync
 * gathers uid and timestamp summaries through collect, sorts them, pages them by PAGE_SIZE and
 * builds messageJson for each, caching the page in AndroidAccountVault. Attachments are found
 * again by their index in attachmentParts. send composes or parses a message, sends it and appends
 * a copy to Sent; flushOutbox, applyRules and checkForNewMail replay queued work, run rules and
 * move the inbox cursor kept in the vault.
 */
package studio.cyneza.mail

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.activation.DataHandler
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.search.AndTerm
import javax.mail.search.ComparisonTerm
import javax.mail.search.FlagTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SentDateTerm
import javax.mail.search.SubjectTerm
import javax.mail.search.BodyTerm
import javax.mail.util.ByteArrayDataSource
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's IMAP and SMTP side. Each call opens its own connection through AndroidMailTransport's
 * properties and the account's credentials, and closes it before returning.
 */
object AndroidMailService {
    private const val TAG = "EpMailService"
    /**
     * Page length for sync: offset 20 shows matches 21 to 40.
     */
    private const val PAGE_SIZE = 20
    /**
     * The app's own mailbox names, which isCustomFolder refuses for new folders; Starred and
     * Snoozed are built by sync from other folders.
     */
    private val STANDARD_FOLDERS = setOf("Inbox", "Sent", "Archive", "Trash", "Starred", "Snoozed")

    /** Special-use flag and usual names of the server folders behind Sent, Archive and Trash. */
    private val SPECIAL_FOLDERS = mapOf(
        "Sent" to ("\\Sent" to listOf("Sent", "Sent Items", "Sent Messages", "Sent Mail")),
        "Archive" to ("\\Archive" to listOf("Archive", "Archives", "All Mail")),
        "Trash" to ("\\Trash" to listOf("Trash", "Deleted Items", "Deleted Messages", "Bin")),
    )

    /**
     * summary holds only uid and timestamp, and is what sorting compares; folder is the app's name
     * for where the message was found.
     */
    private class Found(val message: Message, val uid: Long, val folder: String, val summary: JSONObject)

    /**
     * Opening the inbox and reading its count proves that login and TLS work; the open folder is
     * left for store.close().
     */
    fun connect(account: JSONObject): JSONObject = withStore(account) { store ->
        val inbox = store.getFolder("INBOX")
        inbox.open(Folder.READ_ONLY)
        JSONObject().put("mailbox", "Inbox").put("messages", inbox.messageCount)
    }

    fun listFolders(account: JSONObject): JSONObject = withStore(account) { store ->
        val standard = SPECIAL_FOLDERS.keys.mapNotNull { serverFolder(store, it)?.fullName }.toSet()
        // "*" lists folders at every depth; the HOLDS_MESSAGES test drops those that can only hold
        // other folders.
        val folders = store.defaultFolder.list("*")
            .filter { it.type and Folder.HOLDS_MESSAGES != 0 && it.fullName !in standard && isCustomFolder(it.fullName) }
            .sortedWith(FolderFullNameComparator())
        JSONObject().put("folders", JSONArray(folders.map { it.fullName }))
    }

    fun createFolder(account: JSONObject, name: String): JSONObject {
        // Trimmed before the checks, so " Trash " is refused just like Trash.
        val folderName = name.trim()
        require(isCustomFolder(folderName)) { "Choose a folder name other than a standard mailbox." }
        return withStore(account) { store ->
            val folder = store.getFolder(folderName)
            // An existing folder is refused rather than reused; a false from create means the
            // server did not make it.
            require(!folder.exists()) { "That folder already exists." }
            check(folder.create(Folder.HOLDS_MESSAGES)) { "The mail server did not create the folder." }
            JSONObject().put("ok", true).put("name", folder.fullName)
        }
    }

    /** A folder of the user's own: not one of the standard mailboxes, and a name IMAP can carry. */
    fun isCustomFolder(name: String): Boolean =
        name.isNotBlank() && name !in STANDARD_FOLDERS && !name.equals("INBOX", ignoreCase = true) &&
            name.none { it.isISOControl() }

    fun sync(account: JSONObject, folder: String, offset: Int, filters: JSONObject): JSONObject = withStore(account) { store ->
        val id = account.optString("id")
        // The vault's copy of the account, when there is one, supplies snoozes and labels; the
        // passed account is used otherwise.
        val stored = AndroidAccountVault.account(id) ?: account
        val now = System.currentTimeMillis()
        val snoozed = stored.optJSONArray("snoozedMessages") ?: JSONArray()
        // Only snoozes due later than now are active. Once dueAt has passed, or when it is missing
        // and reads as 0, the message shows again in its own folder.
        val activeSnoozes = (0 until snoozed.length()).mapNotNull(snoozed::optJSONObject).filter { it.optLong("dueAt") > now }
        // null when no filter is set, and then whole folders are read.
        val term = searchTerm(filters)
        val found = mutableListOf<Found>()
        when (folder) {
            "Snoozed" -> activeSnoozes.groupBy { it.optString("folder") }.forEach { (source, items) ->
                val server = openFolder(store, source, Folder.READ_ONLY) ?: return@forEach
                // Snoozes are grouped by source folder so each folder is opened once; uids no
                // longer on the server come back null and are dropped.
                val messages = server.getMessagesByUID(items.map { it.optLong("uid") }.toLongArray()).filterNotNull()
                // These messages were fetched by uid, not searched, so collect checks the filter
                // on each of them.
                found += collect(server, messages.toTypedArray(), source, term)
            }
            "Starred" -> listOf("Inbox", "Sent", "Archive").forEach { source ->
                val server = openFolder(store, source, Folder.READ_ONLY) ?: return@forEach
                // Starred is a server search of Inbox, Sent and Archive for the flagged flag, with
                // the filter joined by AndTerm, so collect gets no term.
                val flagged = FlagTerm(Flags(Flags.Flag.FLAGGED), true)
                found += collect(server, server.search(if (term == null) flagged else AndTerm(flagged, term)), source, null)
            }
            else -> openFolder(store, folder, Folder.READ_ONLY)?.let { server ->
                val hidden = activeSnoozes.filter { it.optString("folder") == folder }.map { it.optLong("uid") }.toSet()
                // Messages snoozed out of this folder are dropped after collecting, so the total
                // below does not count them.
                found += collect(server, if (term == null) server.messages else server.search(term), folder, null)
                    .filterNot { it.uid in hidden }
            }
        }
        // The attachment filter needs each message's structure, so it runs on every match before
        // paging.
        val matching = found.filter { !filters.optBoolean("hasAttachments") || attachmentParts(it.message).isNotEmpty() }
            .sortedWith { a, b -> TimestampDescendingComparator().compare(a.summary, b.summary) }
        // A negative offset reads as 0.
        val start = offset.coerceAtLeast(0)
        val labels = stored.optJSONObject("ruleLabels")
        val page = JSONArray()
        matching.drop(start).take(PAGE_SIZE).forEach { page.put(messageJson(it, labels)) }
        // Only an unfiltered first page replaces the folder's cached messages; later pages and
        // filtered results go in with replace false.
        AndroidAccountVault.cacheMessages(id, folder, page, replace = start == 0 && term == null && !filters.optBoolean("hasAttachments"))
        // With 45 matches and offset 40, start is 41, end 45 and total 45; with no matches start
        // is 0 and end equals the clamped offset.
        JSONObject().put("messages", page).put("total", matching.size)
            .put("start", if (matching.isEmpty()) 0 else start + 1).put("end", start + page.length()).put("folder", folder)
    }

    /**
     * The whole attachment is read into memory and returned as base64 with no line breaks.
     */
    fun previewAttachment(account: JSONObject, input: JSONObject): JSONObject = withStore(account) { store ->
        val part = attachment(store, input)
        val bytes = part.inputStream.use { it.readBytes() }
        JSONObject().put("name", fileName(part)).put("type", baseType(part)).put("size", bytes.size)
            .put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    /**
     * Same lookup as previewAttachment, but the bytes are written to Downloads through
     * saveDownload.
     */
    fun saveAttachment(context: Context, account: JSONObject, input: JSONObject): JSONObject = withStore(account) { store ->
        val part = attachment(store, input)
        saveDownload(context, fileName(part), baseType(part), part.inputStream.use { it.readBytes() })
    }

    fun pgpMessageSource(account: JSONObject, folder: String, uid: Long): JSONObject = withStore(account) { store ->
        val message = openMessage(store, folder, uid, Folder.READ_ONLY)
        // writeTo gives the message's full raw MIME source, headers included, which is then read
        // as UTF-8 text.
        val source = ByteArrayOutputStream().also(message::writeTo)
        JSONObject().put("folder", folder).put("uid", uid).put("source", source.toString(Charsets.UTF_8.name()))
    }

    fun savePgpAttachment(context: Context, input: JSONObject): JSONObject {
        // The payload comes from the page already decrypted; an empty or missing one is refused
        // before anything is written.
        val bytes = Base64.decode(input.optString("dataBase64"), Base64.DEFAULT)
        require(bytes.isNotEmpty()) { "The decrypted attachment is empty." }
        return saveDownload(context, input.optString("name"), input.optString("type").ifBlank { "application/octet-stream" }, bytes)
    }

    /** Deletes the Downloads entries that this app saved, and no others. */
    fun deleteSavedAttachments(context: Context) {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
        )
        // Ids are gathered first and deleted only after the cursor is closed, so no rows vanish
        // while the query is still being read.
        val owned = mutableListOf<Long>()
        resolver.query(collection, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by position, in projection order: owner package at 1, relative
                // path at 2; AndroidDownloadPolicy decides which rows are this app's.
                if (AndroidDownloadPolicy.isAppOwnedDownload(cursor.getString(1), cursor.getString(2), context.packageName)) {
                    owned += cursor.getLong(0)
                }
            }
        }
        owned.forEach { resolver.delete(ContentUris.withAppendedId(collection, it), null, null) }
    }

    fun updateMessage(account: JSONObject, input: JSONObject): JSONObject = withStore(account) { store ->
        val folderName = input.optString("sourceFolder").ifBlank { input.optString("folder", "Inbox") }
        val uid = PgpMessageUid.requireValid(input.opt("uid"))
        val action = input.optString("action")
        val folder = openFolder(store, folderName, Folder.READ_WRITE)
            ?: throw IllegalArgumentException("That mailbox is not on the mail server.")
        val message = folder.getMessageByUID(uid) ?: throw IllegalArgumentException("That message is no longer on the mail server.")
        // "unread" with enabled true clears SEEN, "star" sets FLAGGED to enabled, and the three
        // moves go through move with that mailbox name.
        when (action) {
            "unread" -> message.setFlag(Flags.Flag.SEEN, !input.optBoolean("enabled"))
            "star" -> message.setFlag(Flags.Flag.FLAGGED, input.optBoolean("enabled"))
            "archive" -> move(store, folder, message, "Archive")
            "delete" -> move(store, folder, message, "Trash")
            "inbox" -> move(store, folder, message, "Inbox")
            else -> throw IllegalArgumentException("Choose a supported message action.")
        }
        JSONObject().put("ok", true).put("uid", uid).put("folder", folderName).put("action", action)
    }

    /** Sends over SMTP, then keeps a copy in Sent; a failed copy does not fail the send. */
    fun send(account: JSONObject, input: JSONObject): JSONObject {
        // SMTP port defaults to 587 and is plain unless smtpSecure is true.
        val server = MailServerConnection(account.optString("smtpHost"), account.optInt("smtpPort", 587), account.optBoolean("smtpSecure", false))
        val session = Session.getInstance(AndroidMailTransport.smtpProperties(server), CredentialsAuthenticator(account))
        val raw = input.optString("rawBase64")
        // A raw message from the page is sent byte for byte as parsed; otherwise compose builds
        // one from the fields.
        val message = if (raw.isNotBlank()) MimeMessage(session, ByteArrayInputStream(Base64.decode(raw, Base64.DEFAULT)))
        else compose(session, account, input)
        // Recipients come from the message's own headers (To, Cc and Bcc), so a raw message must
        // name them there.
        val recipients = message.allRecipients?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Add at least one recipient.")
        // use closes the transport even when sending throws, and a throw here ends send before any
        // Sent copy.
        session.getTransport("smtp").use { transport ->
            transport.connect()
            transport.sendMessage(message, recipients)
        }
        try {
            // The Sent copy opens its own IMAP connection only after SMTP has succeeded; a failure
            // is logged by exception class only.
            withStore(account) { store ->
                message.setFlag(Flags.Flag.SEEN, true)
                // create = true makes a folder named Sent when no folder matches by flag or name.
                serverFolder(store, "Sent", create = true)?.appendMessages(arrayOf(message))
            }
        } catch (error: Exception) {
            Log.w(TAG, "The sent message was not copied to Sent (${error.javaClass.simpleName})")
        }
        return JSONObject().put("ok", true).put("messageId", message.messageID.orEmpty())
    }

    /** Replays queued sends and actions oldest first; the first failure leaves it and the rest queued. */
    fun flushOutbox(account: JSONObject) {
        val id = account.optString("id")
        // The queue is read once; each operation is removed only after it succeeded, so an
        // exception ends the loop and leaves that operation and the later ones for the next flush.
        val operations = AndroidAccountVault.pendingMailOperations(id)
        for (index in 0 until operations.length()) {
            val operation = operations.optJSONObject(index) ?: continue
            val data = operation.optJSONObject("data") ?: JSONObject()
            // An operation of any other type is removed without being run.
            when (operation.optString("type")) {
                "send" -> send(account, data)
                "action" -> updateMessage(account, data)
            }
            AndroidAccountVault.removeMailOperation(id, operation.optString("id"))
        }
    }

    /** Applies the account's rules, in order, to the inbox messages with these uids; a move ends a message's rules. */
    fun applyRules(account: JSONObject, uids: List<Long>) {
        val rules = account.optJSONArray("rules") ?: return
        // With no rules or no uids no connection is opened.
        if (rules.length() == 0 || uids.isEmpty()) return
        withStore(account) { store ->
            val inbox = openFolder(store, "Inbox", Folder.READ_WRITE)!!
            for (uid in uids) {
                val message = inbox.getMessageByUID(uid) ?: continue
                val sender = message.from.orEmpty().joinToString(" ") { address ->
                    (address as? InternetAddress)?.let { "${it.personal.orEmpty()} ${it.address}" } ?: address.toString()
                }
                val subject = message.subject.orEmpty()
                for (index in 0 until rules.length()) {
                    val rule = rules.optJSONObject(index) ?: continue
                    // A missing or empty condition is contained in every string, so a rule with
                    // neither condition matches every message.
                    if (!sender.contains(rule.optString("senderContains"), ignoreCase = true) ||
                        !subject.contains(rule.optString("subjectContains"), ignoreCase = true)
                    ) continue
                    // archive and move end this message's rules with break, since it has left the
                    // inbox; label and flag let later rules run too.
                    when (rule.optString("action")) {
                        "archive" -> { move(store, inbox, message, "Archive"); break }
                        "move" -> { move(store, inbox, message, rule.optString("value")); break }
                        "label" -> AndroidAccountVault.addRuleLabel(account.optString("id"), "Inbox", uid, rule.optString("value"))
                        "flag" -> message.setFlag(Flags.Flag.FLAGGED, true)
                    }
                }
            }
        }
    }

    /**
     * Counts inbox messages past the stored cursor, advances it and applies the rules to them. With
     * no cursor, or a changed UIDVALIDITY, the cursor restarts at the newest message and nothing counts.
     */
    fun checkForNewMail(account: JSONObject): Int {
        val id = account.optString("id")
        val newUids = withStore(account) { store ->
            val inbox = openFolder(store, "Inbox", Folder.READ_ONLY)!!
            val uidValidity = inbox.uidValidity
            val cursor = AndroidAccountVault.account(id)?.optJSONObject("androidInboxSyncState")
            // On the first check, or after UIDVALIDITY changes, the cursor is set to the newest
            // uid, or 0 for an empty inbox, and 0 is returned, so mail already there never counts
            // as new.
            if (cursor == null || cursor.optLong("uidValidity") != uidValidity) {
                val newest = if (inbox.messageCount == 0) 0L else inbox.getUID(inbox.getMessage(inbox.messageCount))
                AndroidAccountVault.updateInboxCursor(id, uidValidity, newest)
                // withStore is inline, so this returns from checkForNewMail itself; the finally
                // still closes the store, and no rules run.
                return 0
            }
            val lastUid = cursor.optLong("lastUid")
            // A uid range from lastUid + 1 up to the last can still return the newest message when
            // nothing is newer, so uids are filtered to those above the cursor: with lastUid 57
            // and newest 57 the list is empty.
            val uids = inbox.getMessagesByUID(lastUid + 1, UIDFolder.LASTUID).map(inbox::getUID).filter { it > lastUid }
            // The cursor moves to the largest new uid only when there is one.
            if (uids.isNotEmpty()) AndroidAccountVault.updateInboxCursor(id, uidValidity, uids.max())
            uids
        }
        // Rules run after the read-only connection is closed, on a connection of their own.
        applyRules(account, newUids)
        return newUids.size
    }

    /** The account's IMAP store, not yet connected. */
    internal fun imapStore(account: JSONObject): IMAPStore {
        // IMAP port defaults to 143 and is plain unless imapSecure is true.
        val server = MailServerConnection(account.optString("imapHost"), account.optInt("imapPort", 143), account.optBoolean("imapSecure", false))
        return Session.getInstance(AndroidMailTransport.imapProperties(server), CredentialsAuthenticator(account)).store as IMAPStore
    }

    private inline fun <T> withStore(account: JSONObject, block: (IMAPStore) -> T): T {
        val store = imapStore(account)
        store.connect()
        try {
            return block(store)
        } finally {
            // A failing close is swallowed, so it neither hides the block's exception nor replaces
            // its result.
            try { store.close() } catch (_: Exception) {}
        }
    }

    /** The server folder behind a mailbox name: INBOX, Sent, Archive and Trash by special-use flag or usual name, else by name. */
    private fun serverFolder(store: IMAPStore, name: String, create: Boolean = false): IMAPFolder? {
        // INBOX is the one name IMAP reserves, so it is opened directly.
        if (name == "Inbox") return store.getFolder("INBOX") as IMAPFolder
        SPECIAL_FOLDERS[name]?.let { (flag, names) ->
            val all = store.defaultFolder.list("*").map { it as IMAPFolder }
            // First a folder whose attributes carry the special-use flag, then one with a usual
            // name ignoring case; the first in server list order wins.
            all.firstOrNull { folder -> folder.attributes.any { it.equals(flag, ignoreCase = true) } }?.let { return it }
            all.firstOrNull { folder -> names.any { folder.name.equals(it, ignoreCase = true) } }?.let { return it }
        }
        // Other names, and special names with no match, are taken as the exact server name.
        val folder = store.getFolder(name) as IMAPFolder
        if (folder.exists()) return folder
        if (create) folder.create(Folder.HOLDS_MESSAGES)
        // Without create a missing folder gives null, which callers turn into an error or a skip.
        return folder.takeIf { create }
    }

    private fun openFolder(store: IMAPStore, name: String, mode: Int): IMAPFolder? =
        serverFolder(store, name)?.also { it.open(mode) }

    private fun openMessage(store: IMAPStore, folder: String, uid: Long, mode: Int): Message =
        openFolder(store, folder, mode)?.getMessageByUID(uid)
            ?: throw IllegalArgumentException("That message is no longer on the mail server.")

    private fun move(store: IMAPStore, from: IMAPFolder, message: Message, to: String) {
        val target = serverFolder(store, to, create = true)!!
        // Moving to the folder the message is already in does nothing, for example archiving from
        // Archive.
        if (target.fullName == from.fullName) return
        // With MOVE the server moves the message in one step; without it the message is copied,
        // flagged deleted and the source folder expunged.
        if (store.hasCapability("MOVE")) {
            from.moveMessages(arrayOf(message), target)
        } else {
            from.copyMessages(arrayOf(message), target)
            message.setFlag(Flags.Flag.DELETED, true)
            from.expunge()
        }
    }

    /** Fetches envelopes, flags and uids in one go, keeping what sorting and paging need. */
    private fun collect(folder: IMAPFolder, messages: Array<Message>, source: String, term: SearchTerm?): List<Found> {
        // With a term each message is matched on the client, which may read its content from the
        // server; only matches are fetched.
        val matching = if (term == null) messages else messages.filter { it.match(term) }.toTypedArray()
        // One fetch for all matches brings envelopes, flags and uids together, so the reads below
        // need no round trip per message.
        folder.fetch(matching, FetchProfile().apply {
            add(FetchProfile.Item.ENVELOPE)
            add(FetchProfile.Item.FLAGS)
            add(UIDFolder.FetchProfileItem.UID)
        })
        return matching.map { message ->
            val uid = folder.getUID(message)
            Found(message, uid, source, JSONObject().put("uid", uid).put("timestamp", timestamp(message)))
        }
    }

    private fun messageJson(found: Found, labels: JSONObject?): JSONObject {
        val message = found.message
        val from = message.from?.firstOrNull() as? InternetAddress
        val text = textOf(message)
        val attachments = JSONArray()
        attachmentParts(message).forEachIndexed { index, part ->
            attachments.put(JSONObject().put("index", index).put("name", fileName(part)).put("type", baseType(part)).put("size", part.size))
        }
        // Copied, so the puts below leave the shared summary untouched.
        return JSONObject(found.summary.toString())
            .put("id", found.uid)
            .put("sender", from?.personal ?: from?.address.orEmpty())
            .put("email", from?.address.orEmpty())
            .put("to", InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)).orEmpty())
            .put("cc", InternetAddress.toString(message.getRecipients(Message.RecipientType.CC)).orEmpty())
            .put("subject", message.subject.orEmpty())
            .put("snippet", text.replace(Regex("\\s+"), " ").trim().take(160))
            .put("body", JSONArray(text.split(Regex("\\n\\s*\\n")).map(String::trim).filter(String::isNotEmpty)))
            .put("attachments", attachments)
            .put("unread", !message.isSet(Flags.Flag.SEEN))
            .put("star", message.isSet(Flags.Flag.FLAGGED))
            .put("sourceFolder", found.folder)
            .put("archived", found.folder == "Archive")
            .put("deleted", found.folder == "Trash")
            .put("messageId", (message as? MimeMessage)?.messageID.orEmpty())
            .put("references", message.getHeader("References")?.joinToString(" ").orEmpty())
            .put("labels", labels?.optJSONArray("${found.folder}:${found.uid}") ?: JSONArray())
    }

    /**
     * Sent date, else received date, else 0.
     */
    private fun timestamp(message: Message): Long = (message.sentDate ?: message.receivedDate)?.time ?: 0L

    /** The readable text of a message: plain text where there is some, else HTML without its tags. */
    private fun textOf(part: Part): String = when {
        // A part counted as an attachment adds no body text, even when it is text.
        isAttachment(part) -> ""
        part.isMimeType("text/plain") -> part.content as? String ?: ""
        // Script and style blocks go whole, br and </p> become line breaks and other tags spaces;
        // entities stay as written.
        part.isMimeType("text/html") -> (part.content as? String ?: "")
            .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("(?i)<br\\s*/?>|</p>"), "\n")
            .replace(Regex("<[^>]+>"), " ")
        part.isMimeType("multipart/alternative") -> {
            val parts = part.content as Multipart
            // The first plain text part is preferred; otherwise the last alternative, the richest
            // form by MIME convention.
            val plain = (0 until parts.count).map(parts::getBodyPart).firstOrNull { it.isMimeType("text/plain") }
            textOf(plain ?: parts.getBodyPart(parts.count - 1))
        }
        // The texts of other multiparts are joined with blank lines, so they split into separate
        // paragraphs for body.
        part.isMimeType("multipart/*") -> {
            val parts = part.content as Multipart
            (0 until parts.count).map { textOf(parts.getBodyPart(it)) }.filter(String::isNotBlank).joinToString("\n\n")
        }
        else -> ""
    }

    /** Attachments in document order; an attachment's index in this list is how it is found again. */
    private fun attachmentParts(part: Part, into: MutableList<Part> = mutableListOf()): List<Part> {
        // Depth-first in document order, so an index stays valid for as long as the message does
        // not change.
        if (part.isMimeType("multipart/*")) {
            val parts = part.content as Multipart
            for (index in 0 until parts.count) attachmentParts(parts.getBodyPart(index), into)
        } else if (isAttachment(part)) {
            into += part
        }
        return into
    }

    /**
     * A part with any file name counts, so named inline images are attachments too.
     */
    private fun isAttachment(part: Part): Boolean =
        Part.ATTACHMENT.equals(part.disposition, ignoreCase = true) || !part.fileName.isNullOrBlank()

    private fun attachment(store: IMAPStore, input: JSONObject): Part {
        val folder = input.optString("sourceFolder").ifBlank { input.optString("folder", "Inbox") }
        val message = openMessage(store, folder, PgpMessageUid.requireValid(input.opt("uid")), Folder.READ_ONLY)
        // A missing index reads as -1, which finds nothing and raises the error.
        return attachmentParts(message).getOrNull(input.optInt("index", -1))
            ?: throw IllegalArgumentException("That attachment could not be found.")
    }

    private fun fileName(part: Part): String =
        AttachmentNamePolicy.sanitize(part.fileName?.let { runCatching { MimeUtility.decodeText(it) }.getOrDefault(it) }.orEmpty())

    /**
     * "Text/HTML; charset=utf-8" becomes "text/html".
     */
    private fun baseType(part: Part): String = part.contentType.substringBefore(';').trim().lowercase(Locale.ROOT)

    private fun saveDownload(context: Context, name: String, type: String, bytes: ByteArray): JSONObject {
        val resolver = context.contentResolver
        val fileName = AttachmentNamePolicy.sanitize(name)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // IS_PENDING 1 keeps the file hidden from other apps until it is written; it is
            // cleared after the write.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Android could not create the file in Downloads.")
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: throw IllegalStateException("Android could not open the file in Downloads.")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            // Any failure deletes the half-made entry before rethrowing, so Downloads keeps no
            // empty file.
            resolver.delete(uri, null, null)
            throw error
        }
        return JSONObject().put("saved", true).put("name", fileName).put("uri", uri.toString())
    }

    private fun compose(session: Session, account: JSONObject, input: JSONObject): MimeMessage {
        val messageId = input.optString("messageId")
        val message = object : MimeMessage(session) {
            // The plugin fixes the id before any confirmation or queueing, so a retry keeps it.
            override fun updateMessageID() {
                if (messageId.isBlank()) super.updateMessageID() else setHeader("Message-ID", messageId)
            }
        }
        message.setFrom(InternetAddress(account.optString("email"), account.optString("displayName"), "UTF-8"))
        // Strict parsing makes a malformed address throw; a blank field gives no recipients of
        // that kind.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(input.optString("to"), true))
        message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(input.optString("cc"), true))
        message.setSubject(input.optString("subject"), "UTF-8")
        input.optString("inReplyTo").takeIf(String::isNotBlank)?.let { message.setHeader("In-Reply-To", it) }
        input.optString("references").takeIf(String::isNotBlank)?.let { message.setHeader("References", it) }
        message.sentDate = Date()
        val attachments = input.optJSONArray("attachments") ?: JSONArray()
        // Without attachments the body is one text part; with them a multipart whose first part is
        // the text.
        if (attachments.length() == 0) {
            message.setText(input.optString("text"), "UTF-8")
        } else {
            val parts = MimeMultipart(MimeBodyPart().apply { setText(input.optString("text"), "UTF-8") })
            for (index in 0 until attachments.length()) {
                val item = attachments.getJSONObject(index)
                parts.addBodyPart(MimeBodyPart().apply {
                    val type = item.optString("type").ifBlank { "application/octet-stream" }
                    dataHandler = DataHandler(ByteArrayDataSource(Base64.decode(item.optString("dataBase64"), Base64.DEFAULT), type))
                    fileName = AttachmentNamePolicy.sanitize(item.optString("name"))
                    disposition = Part.ATTACHMENT
                })
            }
            message.setContent(parts)
        }
        // saveChanges writes the headers, Message-ID included through updateMessageID.
        message.saveChanges()
        return message
    }

    private fun searchTerm(filters: JSONObject): SearchTerm? {
        val terms = mutableListOf<SearchTerm>()
        // Each word must match sender, subject or body; all words must match.
        filters.optString("query").trim().split(Regex("\\s+")).filter(String::isNotBlank).forEach { word ->
            terms += OrTerm(arrayOf(FromStringTerm(word), SubjectTerm(word), BodyTerm(word)))
        }
        filters.optString("sender").trim().takeIf(String::isNotBlank)?.let { terms += FromStringTerm(it) }
        filters.optString("subject").trim().takeIf(String::isNotBlank)?.let { terms += SubjectTerm(it) }
        // Dates are parsed as yyyy-MM-dd at midnight in the JVM's default time zone.
        day(filters.optString("after"))?.let { terms += SentDateTerm(ComparisonTerm.GE, it) }
        day(filters.optString("before"))?.let { terms += SentDateTerm(ComparisonTerm.LE, it) }
        // AndTerm is built only for two or more terms; one term is used as is.
        return when (terms.size) {
            0 -> null
            1 -> terms[0]
            else -> AndTerm(terms.toTypedArray())
        }
    }

    private fun day(value: String): Date? =
        if (value.isBlank()) null else runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(value) }.getOrNull()
}
