/*
 * Keeps the app's whole persistent state (mail accounts, CalDAV and CardDAV accounts, the OpenPGP
 * key store, biometric unlock blobs, per-account caches, drafts, snoozes and queued mail
 * operations) as one JSON document. The document is encrypted with AES-GCM under an Android
 * Keystore key and saved as a single Base64 string in private SharedPreferences. Almost every
 * operation is a read-modify-write: read() decrypts and parses the whole document, the method
 * edits that fresh tree, and write() re-encrypts and commits it synchronously. initialize must run
 * before any other call, because requireContext throws until a context is set. Every public method
 * that writes is @Synchronized on this object, so two updates cannot interleave and lose each
 * other's changes.
 */
package studio.cyneza.mail

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

object AndroidAccountVault {
    private const val PREFS_NAME = "ep-mail-secure-store"
    /**
     * The only preference key used; its value is the IV followed by the ciphertext,
     * Base64-encoded.
     */
    private const val ENCRYPTED_VALUE = "encrypted-data"
    private const val KEY_ALIAS = "ep-mail-account-key"
    /**
     * Tag length passed when decrypting; it has to match the tag the keystore cipher produced
     * during encryption.
     */
    private const val GCM_TAG_BITS = 128

    @Volatile
    private var appContext: Context? = null

    /**
     * Keeps the application context rather than the caller's context, so this long-lived singleton
     * does not hold on to an Activity.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    @Synchronized
    fun read(): JSONObject {
        // When nothing has been saved yet, the empty skeleton is returned without touching the
        // keystore.
        val encoded = requireContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(ENCRYPTED_VALUE, null) ?: return emptyStore()
        val stored = Base64.decode(encoded, Base64.NO_WRAP)
        // Needs at least one byte after the 12-byte IV; a shorter payload throws
        // IllegalArgumentException instead of reaching the cipher.
        require(stored.size > 12) { "Encrypted account data is invalid." }
        // Stored payload is the 12-byte GCM IV followed by the ciphertext.
        val iv = stored.copyOfRange(0, 12)
        val encrypted = stored.copyOfRange(12, stored.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // secretKey() may throw here when the key is gone but encrypted data still exists; see its
        // check.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        // doFinal checks the GCM tag, so data that was altered or encrypted under another key
        // throws rather than returning garbage; text that is not valid JSON throws JSONException.
        return JSONObject(String(cipher.doFinal(encrypted), Charsets.UTF_8))
    }

    @Synchronized
    fun write(store: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, because the key requires randomized encryption; the keystore picks a
        // fresh random IV for each write.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(store.toString().toByteArray(Charsets.UTF_8))
        // The IV is read back after init and placed in front, which is the layout read() splits at
        // byte 12.
        val combined = cipher.iv + encrypted
        // commit() rather than apply() makes the write synchronous, so a failed save is reported
        // to the caller instead of being lost.
        val committed = requireContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(ENCRYPTED_VALUE, Base64.encodeToString(combined, Base64.NO_WRAP))
            .commit()
        if (!committed) error("Could not save encrypted account data.")
    }

    /**
     * Returns full stored records; publicAccounts gives the reduced projection.
     */
    fun accounts(): JSONArray = read().optJSONArray("accounts") ?: JSONArray()
    fun notificationDetailsEnabled(): Boolean = read().optBoolean("showNotificationDetails", NotificationPrivacyPolicy.DEFAULT_SHOW_DETAILS)
    /**
     * Read and write run under one lock, so a concurrent update cannot be overwritten in between.
     */
    @Synchronized
    fun setNotificationDetailsEnabled(enabled: Boolean): Boolean {
        write(read().put("showNotificationDetails", enabled))
        return enabled
    }

    fun appLockEnabled(): Boolean = read().optBoolean("appLockEnabled", false)
    /**
     * Defaults to 0 seconds when no delay was ever saved.
     */
    fun appLockDelaySeconds(): Int = read().optInt("appLockDelaySeconds", 0)

    @Synchronized
    fun setAppLockEnabled(enabled: Boolean): Boolean {
        write(read().put("appLockEnabled", enabled))
        return enabled
    }

    @Synchronized
    fun setAppLockDelaySeconds(seconds: Int): Int {
        // The check runs before the store is read, so a rejected value leaves the stored data
        // unchanged.
        AndroidAppLockPolicy.requireValidDelay(seconds)
        write(read().put("appLockDelaySeconds", seconds))
        return seconds
    }

    /**
     * The trailing put calls bind to the fallback JSONObject(), so only a missing pgpStore gets
     * the skeleton with empty keys, contacts and settings. A stored one is returned as an
     * independent copy.
     */
    fun pgpStore(): JSONObject = read().optJSONObject("pgpStore")?.let { JSONObject(it.toString()) } ?: JSONObject()
        .put("keys", JSONArray())
        .put("contacts", JSONArray())
        .put("settings", JSONObject())

    @Synchronized
    fun savePgpStore(candidate: JSONObject) {
        validatePgpStore(candidate)
        val store = read()
        val previousKeys = store.optJSONObject("pgpStore")?.optJSONArray("keys") ?: JSONArray()
        val nextKeys = candidate.optJSONArray("keys")
        // Fingerprints are compared in upper case, so a change of case alone does not count as a
        // removal; a key without a fingerprint contributes "".
        val nextFingerprints = (0 until (nextKeys?.length() ?: 0))
            .mapNotNull { index -> nextKeys?.optJSONObject(index)?.optString("fingerprint") }
            .map { fingerprint -> fingerprint.uppercase() }
            .toSet()
        val removedFingerprints = (0 until previousKeys.length())
            .mapNotNull { index -> previousKeys.optJSONObject(index)?.optString("fingerprint") }
            .filterNot { fingerprint -> fingerprint.uppercase() in nextFingerprints }
        val biometricUnlocks = store.optJSONObject("pgpBiometricUnlocks") ?: JSONObject()
        // Unlock entries are keyed by upper-case fingerprint, which matches how
        // setPgpBiometricUnlock stores them.
        removedFingerprints.forEach { fingerprint -> biometricUnlocks.remove(fingerprint.uppercase()) }
        store.put("pgpBiometricUnlocks", biometricUnlocks)
        write(store.put("pgpStore", JSONObject(candidate.toString())))
        // Keystore keys are deleted only after write() succeeds, so a failed save leaves them in
        // place. deleteKey receives the fingerprint in its stored case.
        removedFingerprints.forEach(AndroidPgpBiometricUnlock::deleteKey)
    }

    @Synchronized
    fun pgpBiometricUnlock(fingerprint: String): String? {
        val unlocks = read().optJSONObject("pgpBiometricUnlocks") ?: return null
        // Lookup is case-insensitive because keys are stored in upper case; a missing or blank
        // entry gives null.
        return unlocks.optString(fingerprint.uppercase()).takeIf(String::isNotBlank)
    }

    fun hasPgpBiometricUnlock(fingerprint: String): Boolean = pgpBiometricUnlock(fingerprint) != null

    @Synchronized
    fun setPgpBiometricUnlock(fingerprint: String, ciphertext: String?) {
        // Accepts 40 to 64 hex digits in either case; anything else throws before the store is
        // read.
        require(fingerprint.matches(Regex("^[0-9A-Fa-f]{40,64}$"))) { "The OpenPGP fingerprint is invalid." }
        val store = read()
        val unlocks = store.optJSONObject("pgpBiometricUnlocks") ?: JSONObject()
        if (ciphertext.isNullOrBlank()) {
            unlocks.remove(fingerprint.uppercase())
        } else {
            // Caps the stored blob at 16,384 characters.
            require(ciphertext.length <= 16_384) { "Biometric key unlock data is too large." }
            unlocks.put(fingerprint.uppercase(), ciphertext)
        }
        store.put("pgpBiometricUnlocks", unlocks)
        write(store)
    }

    @Synchronized
    fun wipe() {
        requireContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply { if (!commit()) error("Could not delete encrypted local data.") }
        KeyStore.getInstance("AndroidKeyStore").apply {
            // AndroidKeyStore must be loaded with null before aliases can be queried or deleted.
            load(null)
            if (containsAlias(KEY_ALIAS)) deleteEntry(KEY_ALIAS)
        }
        // Also removes the per-fingerprint biometric keys, whose unlock blobs were cleared along
        // with the preferences.
        AndroidPgpBiometricUnlock.deleteAllKeys()
    }

    /**
     * Rejects the whole candidate on the first failed rule by throwing IllegalArgumentException,
     * so savePgpStore writes nothing. A missing keys or contacts array counts as empty.
     */
    private fun validatePgpStore(candidate: JSONObject) {
        val serialized = candidate.toString()
        // The limit is on the length of the serialized JSON text: 3,000,000 characters.
        require(serialized.length <= 3_000_000) { "The OpenPGP key store is too large." }
        require(!hasPassphraseField(candidate)) {
            "Passphrases must never be stored."
        }
        val keys = candidate.optJSONArray("keys") ?: JSONArray()
        val contacts = candidate.optJSONArray("contacts") ?: JSONArray()
        // Allows at most 20 own keys and 500 contacts.
        require(keys.length() <= 20 && contacts.length() <= 500) { "The OpenPGP key store has too many entries." }
        val fingerprintPattern = Regex("^[0-9A-Fa-f]{40,64}$")
        for (index in 0 until keys.length()) {
            // An entry that is not an object throws the same error as a failed field check.
            val item = keys.optJSONObject(index) ?: throw IllegalArgumentException("An OpenPGP key entry is invalid.")
            val privateKey = item.optString("privateKey")
            val publicKey = item.optString("publicKey")
            // Each own key needs a hex fingerprint of 40 to 64 digits and both armored blocks,
            // each 1 to 200,000 characters long and containing its BEGIN header.
            require(
                item.optString("fingerprint").matches(fingerprintPattern) &&
                    privateKey.length in 1..200_000 &&
                    privateKey.contains("BEGIN PGP PRIVATE KEY BLOCK") &&
                    publicKey.length in 1..200_000 &&
                    publicKey.contains("BEGIN PGP PUBLIC KEY BLOCK")
            ) { "An OpenPGP key entry is invalid." }
        }
        for (index in 0 until contacts.length()) {
            val item = contacts.optJSONObject(index) ?: throw IllegalArgumentException("An OpenPGP contact entry is invalid.")
            val publicKey = item.optString("publicKey")
            require(
                item.optString("fingerprint").matches(fingerprintPattern) &&
                    publicKey.length in 1..200_000 &&
                    publicKey.contains("BEGIN PGP PUBLIC KEY BLOCK") &&
                    !publicKey.contains("BEGIN PGP PRIVATE KEY BLOCK")
            ) { "An OpenPGP contact entry is invalid." }
            val trust = item.optString("trust")
            // Trust must be exactly one of three lower-case values; a missing trust reads as ""
            // and is rejected.
            require(trust in setOf("unknown", "trusted", "verified")) { "An OpenPGP contact trust value is invalid." }
        }
    }

    // Recursively looks for any object key whose name contains "passphrase".
    private fun hasPassphraseField(value: Any?): Boolean = when (value) {
        is JSONObject -> {
            val keys = value.keys()
            var found = false
            // Stops at the first match. Nested arrays are handled by the JSONArray branch, so
            // {"keys":[{"myPassphrase":"x"}]} is found through array and then object.
            while (keys.hasNext() && !found) {
                val key = keys.next()
                found = key.contains("passphrase", ignoreCase = true) || hasPassphraseField(value.opt(key))
            }
            found
        }
        is JSONArray -> (0 until value.length()).any { hasPassphraseField(value.opt(it)) }
        else -> false
    }

    /**
     * With no id, the stored activeId is used. An empty activeId matches only a record whose id is
     * missing or empty, and the first match wins.
     */
    fun account(id: String? = null): JSONObject? {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return null
        val targetId = id ?: store.optString("activeId")
        return (0 until accounts.length()).asSequence()
            .map { accounts.getJSONObject(it) }
            .find { it.optString("id") == targetId }
    }

    @Synchronized
    fun saveAccount(account: JSONObject): JSONObject {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: JSONArray()
        val next = JSONArray()
        var saved: JSONObject? = null

        for (index in 0 until accounts.length()) {
            val current = accounts.getJSONObject(index)
            val sameAddress =
                current.optString("email").equals(account.optString("email"), ignoreCase = true) &&
                    current.optString("imapHost").equals(account.optString("imapHost"), ignoreCase = true)
            // The overlay includes an incoming id. Existing {id:"a", email:"X@h"} merged with
            // incoming {id:"b", email:"x@H", displayName:"N"} ends with id "b" and displayName
            // "N".
            if (sameAddress || current.optString("id") == account.optString("id")) {
                val merged = JSONObject(current.toString())
                account.keys().forEach { key -> merged.put(key, account.get(key)) }
                saved = merged
                next.put(merged)
            } else {
                next.put(current)
            }
        }

        val output = saved ?: JSONObject(account.toString()).also { next.put(it) }
        // The saved account always becomes the active one.
        store.put("accounts", next).put("activeId", output.optString("id"))
        write(store)
        return output
    }

    @Synchronized
    fun removeAccount(id: String?): JSONObject {
        val store = read()
        val current = store.optJSONArray("accounts") ?: JSONArray()
        val next = JSONArray()
        for (index in 0 until current.length()) {
            val account = current.getJSONObject(index)
            if (account.optString("id") != id) next.put(account)
        }
        val activeId = if (store.optString("activeId") == id) next.optJSONObject(0)?.optString("id").orEmpty() else store.optString("activeId")
        store.put("accounts", next).put("activeId", activeId)
        write(store)
        // Returns the reduced public projection, not the full records.
        return JSONObject().put("accounts", publicAccounts(next)).put("activeId", activeId)
    }

    @Synchronized
    fun updateInboxCursor(id: String, uidValidity: Long, lastUid: Long) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") == id) {
                account.put("androidInboxSyncState", JSONObject().put("uidValidity", uidValidity).put("lastUid", lastUid))
                write(store)
                return
            }
        }
    }

    @Synchronized
    fun setSnooze(id: String, uid: Long, folder: String, dueAt: Long?, subject: String) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val current = account.optJSONArray("snoozedMessages") ?: JSONArray()
            val next = JSONArray()
            for (itemIndex in 0 until current.length()) {
                val item = current.getJSONObject(itemIndex)
                if (item.optLong("uid") != uid || item.optString("folder") != folder) next.put(item)
            }
            if (dueAt != null) {
                next.put(JSONObject().put("uid", uid).put("folder", folder).put("dueAt", dueAt).put("subject", subject.take(200)))
            }
            account.put("snoozedMessages", next)
            write(store)
            return
        }
    }

    @Synchronized
    fun takeDueSnoozes(id: String, now: Long): JSONArray {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return JSONArray()
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val current = account.optJSONArray("snoozedMessages") ?: JSONArray()
            val keep = JSONArray()
            val due = JSONArray()
            for (itemIndex in 0 until current.length()) {
                val item = current.getJSONObject(itemIndex)
                // A snooze without dueAt reads as 0, so it is always treated as due.
                if (item.optLong("dueAt") <= now) due.put(JSONObject(item.toString()).put("accountId", id).put("email", account.optString("email"))) else keep.put(item)
            }
            // Writes only when something became due, so polling with nothing due does not
            // re-encrypt the store.
            if (due.length() > 0) {
                account.put("snoozedMessages", keep)
                write(store)
            }
            return due
        }
        return JSONArray()
    }

    @Synchronized
    fun addRuleLabel(id: String, folder: String, uid: Long, label: String) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val labels = account.optJSONObject("ruleLabels") ?: JSONObject()
            // Labels are keyed per message as folder and uid, e.g. "Inbox:42".
            val key = "$folder:$uid"
            val list = labels.optJSONArray(key) ?: JSONArray()
            // Duplicates are skipped by exact, case-sensitive comparison.
            if ((0 until list.length()).none { list.optString(it) == label }) list.put(label)
            labels.put(key, list)
            account.put("ruleLabels", labels)
            write(store)
            return
        }
    }

    @Synchronized
    fun cacheMessages(id: String, folder: String, messages: JSONArray, replace: Boolean = false) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val cache = account.optJSONObject("mailCache") ?: JSONObject()
            val existing = cache.optJSONArray(folder) ?: JSONArray()
            val byUid = linkedMapOf<String, JSONObject>()
            if (!replace) {
                for (itemIndex in 0 until existing.length()) existing.optJSONObject(itemIndex)?.let { byUid[it.optString("uid", it.optString("id"))] = it }
            }
            for (itemIndex in 0 until messages.length()) messages.optJSONObject(itemIndex)?.let { byUid[it.optString("uid", it.optString("id"))] = it }
            val next = JSONArray()
            // Only the 30 newest by timestamp are kept. For example, 25 cached plus 10 new
            // distinct messages give 35, and the 5 oldest are dropped. The sort is stable, so ties
            // keep insertion order.
            byUid.values.sortedByDescending { it.optLong("timestamp") }.take(30).forEach(next::put)
            cache.put(folder, next)
            account.put("mailCache", cache)
            write(store)
            return
        }
    }

    /**
     * Serves one offline page of up to 20 cached messages after snooze and filter checks. It
     * returns null when there is no cache for the folder or no message passes the checks.
     */
    fun cachedFolder(id: String, folder: String, offset: Int, filters: JSONObject = JSONObject()): JSONObject? {
        val account = account(id) ?: return null
        val cache = account.optJSONObject("mailCache") ?: return null
        val folderMessages = cache.optJSONArray(folder) ?: return null
        val snoozed = account.optJSONArray("snoozedMessages") ?: JSONArray()
        val now = System.currentTimeMillis()
        // Hide messages that are still snoozed in this folder.
        val messages = (0 until folderMessages.length())
            .mapNotNull(folderMessages::optJSONObject)
            .filterNot { message ->
                (0 until snoozed.length()).any { index -> snoozed.optJSONObject(index)?.let { it.optString("folder") == folder && it.optLong("uid") == message.optLong("uid") && it.optLong("dueAt") > now } == true }
            }
            .filter { matchesFilters(it, filters) }
            .sortedByDescending { it.optLong("timestamp") }
        // A negative offset is treated as 0.
        val start = offset.coerceAtLeast(0)
        val page = messages.drop(start).take(20)
        if (page.isEmpty() && messages.isEmpty()) return null
        // start is 1-based and end is inclusive. With 45 messages and offset 20, the page holds
        // 20, start is 21 and end is 40. An offset past the end gives an empty page with start =
        // offset + 1 and end = offset.
        return JSONObject().put("messages", JSONArray().also { output -> page.forEach(output::put) }).put("total", messages.size).put("start", if (messages.isEmpty()) 0 else start + 1).put("end", start + page.size).put("folder", folder).put("offline", true)
    }

    /**
     * Every given filter must pass; blank filters are skipped.
     */
    private fun matchesFilters(message: JSONObject, filters: JSONObject): Boolean {
        val query = filters.optString("query").trim().lowercase()
        val sender = filters.optString("sender").trim().lowercase()
        val subject = filters.optString("subject").trim().lowercase()
        val messageSender = "${message.optString("sender")} ${message.optString("email")}".lowercase()
        val messageSubject = message.optString("subject").lowercase()
        if (query.isNotBlank()) {
            // The body array is searched as serialized JSON text, so its punctuation is part of
            // the searched text.
            val haystack = "$messageSender $messageSubject ${message.optString("snippet")} ${message.optJSONArray("body")?.toString().orEmpty()}".lowercase()
            val words = query.split(Regex("\\s+"))
            // Each whitespace-separated word must appear somewhere as a substring. Trimming first
            // means no empty word can occur.
            if (!words.all(haystack::contains)) return false
        }
        if (sender.isNotBlank() && !messageSender.contains(sender)) return false
        if (subject.isNotBlank() && !messageSubject.contains(subject)) return false
        // Both date bounds are inclusive: after starts at the day's first millisecond, and before
        // ends at its last.
        dateBoundary(filters.optString("after"), false)?.let { if (message.optLong("timestamp") < it) return false }
        dateBoundary(filters.optString("before"), true)?.let { if (message.optLong("timestamp") > it) return false }
        return !filters.optBoolean("hasAttachments") || (message.optJSONArray("attachments")?.length() ?: 0) > 0
    }

    private fun dateBoundary(value: String, endOfDay: Boolean): Long? {
        if (value.isBlank()) return null
        // An unparsable or blank value gives null, so that bound is ignored rather than failing
        // the search.
        val date = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(value) }.getOrNull() ?: return null
        // The parsed date is local midnight in the default time zone.
        val calendar = Calendar.getInstance().apply { time = date }
        if (endOfDay) {
            // Adding one calendar day and subtracting 1 ms gives the last millisecond before the
            // next local midnight, even on a day whose length differs.
            calendar.add(Calendar.DATE, 1)
            return calendar.timeInMillis - 1
        }
        return calendar.timeInMillis
    }

    @Synchronized
    fun saveDraft(id: String, draft: JSONObject) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val current = account.optJSONArray("drafts") ?: JSONArray()
            val next = JSONArray().put(JSONObject(draft.toString()))
            for (itemIndex in 0 until current.length()) current.optJSONObject(itemIndex)?.let { if (it.optString("id") != draft.optString("id")) next.put(it) }
            account.put("drafts", next)
            write(store)
            return
        }
    }

    @Synchronized
    fun deleteDraft(id: String, draftId: String) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val current = account.optJSONArray("drafts") ?: JSONArray()
            val next = JSONArray()
            for (itemIndex in 0 until current.length()) current.optJSONObject(itemIndex)?.let { if (it.optString("id") != draftId) next.put(it) }
            account.put("drafts", next)
            write(store)
            return
        }
    }

    @Synchronized
    fun enqueueMailOperation(id: String, operation: JSONObject) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val current = account.optJSONArray("mailOutbox") ?: JSONArray()
            val data = operation.optJSONObject("data")
            val next = JSONArray()
            // Drop queued actions that the new operation repeats for the same message.
            for (itemIndex in 0 until current.length()) {
                val item = current.optJSONObject(itemIndex) ?: continue
                val itemData = item.optJSONObject("data")
                // Entries without data are never treated as duplicates.
                if (itemData == null) {
                    next.put(item)
                    continue
                }
                // Example: a queued star on uid 7 in Inbox followed by a new star on uid 7 in
                // Inbox drops the old entry, so only the latest enabled value stays queued.
                val duplicate = operation.optString("type") == "action" && item.optString("type") == "action" &&
                    data != null && itemData.optLong("uid") == data.optLong("uid") && itemData.optString("folder") == data.optString("folder") &&
                    itemData.optString("action") == data.optString("action")
                if (!duplicate) next.put(item)
            }
            next.put(JSONObject(operation.toString()))
            account.put("mailOutbox", next)
            // Runs before write(store) because it changes the same account object; calling it
            // after the write would leave the change unsaved.
            if (operation.optString("type") == "action" && data != null) applyQueuedActionToCache(account, data)
            write(store)
            return
        }
    }

    /**
     * Changes the cache in place. delete, archive and inbox move the message to Trash, Archive or
     * Inbox; unread and star set the flag from enabled. Any other action leaves the cache
     * unchanged.
     */
    private fun applyQueuedActionToCache(account: JSONObject, data: JSONObject) {
        val cache = account.optJSONObject("mailCache") ?: return
        val folder = data.optString("folder", "Inbox")
        val source = cache.optJSONArray(folder) ?: return
        val uid = data.optLong("uid")
        val action = data.optString("action")
        val remaining = JSONArray()
        var moved: JSONObject? = null
        for (index in 0 until source.length()) {
            val item = source.optJSONObject(index) ?: continue
            // Matches on uid, falling back to a numeric id.
            if (item.optLong("uid", item.optLong("id")) != uid) { remaining.put(item); continue }
            when (action) {
                "delete", "archive", "inbox" -> moved = item
                "unread" -> remaining.put(item.put("unread", data.optBoolean("enabled")))
                "star" -> remaining.put(item.put("star", data.optBoolean("enabled")))
                else -> remaining.put(item)
            }
        }
        cache.put(folder, remaining)
        val destination = when (action) {
            "delete" -> "Trash"
            "archive" -> "Archive"
            "inbox" -> "Inbox"
            else -> null
        }
        if (moved != null && destination != null) {
            // sourceFolder records the folder the message now sits in; archived and deleted are
            // set from the destination.
            moved.put("sourceFolder", destination).put("archived", destination == "Archive").put("deleted", destination == "Trash")
            val target = cache.optJSONArray(destination) ?: JSONArray()
            val targetMessages = (0 until target.length()).mapNotNull(target::optJSONObject).filterNot { it.optLong("uid", it.optLong("id")) == uid } + moved
            val nextTarget = JSONArray()
            // Any older copy of the same uid is dropped and the moved message is appended.
            // takeLast keeps the last 30 in list order, not the 30 newest by timestamp.
            targetMessages.takeLast(30).forEach(nextTarget::put)
            cache.put(destination, nextTarget)
        }
    }

    @Synchronized
    fun pendingMailOperations(id: String): JSONArray = account(id)?.optJSONArray("mailOutbox") ?: JSONArray()

    @Synchronized
    fun removeMailOperation(id: String, operationId: String) {
        val store = read()
        val accounts = store.optJSONArray("accounts") ?: return
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) continue
            val current = account.optJSONArray("mailOutbox") ?: JSONArray()
            val next = JSONArray()
            for (itemIndex in 0 until current.length()) current.optJSONObject(itemIndex)?.let { if (it.optString("id") != operationId) next.put(it) }
            account.put("mailOutbox", next)
            write(store)
            return
        }
    }

    fun publicAccounts(accounts: JSONArray = accounts()): JSONArray {
        val output = JSONArray()
        for (index in 0 until accounts.length()) output.put(publicAccount(accounts.getJSONObject(index)))
        return output
    }

    /**
     * An allowlisted projection: only these fields are copied, with defaults where a field is
     * missing (ports 143 and 587, secure false, notifications on, sync every 2 minutes). All other
     * stored fields are left out.
     */
    fun publicAccount(account: JSONObject): JSONObject = JSONObject()
        .put("id", account.optString("id"))
        .put("email", account.optString("email"))
        .put("displayName", account.optString("displayName"))
        .put("imapHost", account.optString("imapHost"))
        .put("smtpHost", account.optString("smtpHost"))
        .put("imapPort", account.optInt("imapPort", 143))
        .put("smtpPort", account.optInt("smtpPort", 587))
        .put("imapSecure", account.optBoolean("imapSecure", false))
        .put("smtpSecure", account.optBoolean("smtpSecure", false))
        .put("signature", account.optString("signature"))
        .put("notificationsEnabled", account.optBoolean("notificationsEnabled", true))
        .put("syncIntervalMinutes", account.optInt("syncIntervalMinutes", 2))
        .put("rules", account.optJSONArray("rules") ?: JSONArray())

    /**
     * type is used directly as the top-level key; the empty store seeds "caldav" and "carddav".
     */
    fun storeDav(type: String): JSONArray = read().optJSONArray(type) ?: JSONArray()

    @Synchronized
    fun putDavAccount(type: String, account: JSONObject): JSONObject {
        val store = read()
        val accounts = store.optJSONArray(type) ?: JSONArray()
        val next = JSONArray()
        var saved: JSONObject? = null
        for (index in 0 until accounts.length()) {
            val current = accounts.getJSONObject(index)
            if (current.optString("serverUrl") == account.optString("serverUrl") && current.optString("username").equals(account.optString("username"), true)) {
                saved = JSONObject(account.toString()).put("id", current.optString("id"))
                next.put(saved)
            } else next.put(current)
        }
        val result = saved ?: JSONObject(account.toString()).also(next::put)
        // Only "caldav" selects activeCaldavId; every other type uses activeCarddavId.
        val key = if (type == "caldav") "activeCaldavId" else "activeCarddavId"
        store.put(type, next).put(key, result.optString("id"))
        write(store)
        return result
    }

    /**
     * With no id, the active id for this type is used, and the first record with that id is
     * returned.
     */
    fun activeDav(type: String, id: String? = null): JSONObject? {
        val store = read()
        val accounts = store.optJSONArray(type) ?: return null
        val targetId = id ?: store.optString(if (type == "caldav") "activeCaldavId" else "activeCarddavId")
        return (0 until accounts.length()).asSequence().map(accounts::getJSONObject).find { it.optString("id") == targetId }
    }

    /**
     * Exposes only id, serverUrl, username and collections.
     */
    fun publicDavAccounts(type: String): JSONArray {
        val output = JSONArray()
        val accounts = storeDav(type)
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            output.put(JSONObject().put("id", account.optString("id")).put("serverUrl", account.optString("serverUrl")).put("username", account.optString("username")).put("collections", account.optJSONArray("collections") ?: JSONArray()))
        }
        return output
    }

    @Synchronized
    fun removeDavAccount(type: String, id: String): JSONObject {
        val store = read()
        val accounts = store.optJSONArray(type) ?: JSONArray()
        val next = JSONArray()
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (account.optString("id") != id) next.put(account)
        }
        val key = if (type == "caldav") "activeCaldavId" else "activeCarddavId"
        // When the active record is removed, the first remaining one becomes active, or "" if none
        // is left.
        val activeId = if (store.optString(key) == id) next.optJSONObject(0)?.optString("id").orEmpty() else store.optString(key)
        store.put(type, next).put(key, activeId)
        write(store)
        // publicDavAccounts reads the store again, so it reflects the write just made.
        return JSONObject().put("accounts", publicDavAccounts(type)).put("activeId", activeId)
    }

    /**
     * Returned when nothing is stored; it is saved only when some update calls write().
     */
    private fun emptyStore(): JSONObject = JSONObject().put("accounts", JSONArray()).put("activeId", "").put("caldav", JSONArray()).put("carddav", JSONArray()).put("activeCaldavId", "").put("activeCarddavId", "")

    private fun requireContext(): Context =
        appContext ?: error("Encrypted account storage is not initialized.")

    @Synchronized
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val hasEncryptedData = requireContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .contains(ENCRYPTED_VALUE)
        // A newly generated key could never decrypt an existing blob.
        // AndroidVaultKeyPolicy.shouldCreateKey decides from whether a blob exists, and a refusal
        // throws IllegalStateException with its message.
        check(AndroidVaultKeyPolicy.shouldCreateKey(hasEncryptedData)) {
            AndroidVaultKeyPolicy.MISSING_KEY_MESSAGE
        }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // A 256-bit AES key restricted to GCM without padding, matching the "AES/GCM/NoPadding"
        // cipher used by read and write. Randomized encryption is why write() lets the keystore
        // choose the IV.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        // The generated key is stored in the keystore under KEY_ALIAS, so later calls find it
        // through getKey.
        return generator.generateKey()
    }
}
