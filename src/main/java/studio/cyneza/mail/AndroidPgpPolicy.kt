/*
 * Builds the warning texts for OpenPGP key-store changes, plaintext sends and raw MIME sends,
 * returning null when no warning applies. storeChangeWarning matches keys by upper-cased
 * fingerprint and emails case-insensitively. plaintextSendWarning lists each recipient with its
 * stored fingerprints. Both cap how many entries they list.
 */
package studio.cyneza.mail

import java.util.Locale

object AndroidPgpPolicy {
    private const val MAX_RECIPIENTS = 10
    private const val MAX_WARNINGS = 6

    data class ContactKey(
        val fingerprint: String,
        val emails: List<String>,
        val trust: String,
    )

    data class RecipientKey(
        val email: String,
        val fingerprint: String,
    )

    /**
     * Trust names outside this map rank 0, like unknown. So only a rise raises a warning, such as
     * unknown to verified (0 to 2); a drop never does.
     */
    private val trustOrder = mapOf("unknown" to 0, "trusted" to 1, "verified" to 2)

    fun storeChangeWarning(
        previous: List<ContactKey>,
        candidate: List<ContactKey>,
    ): String? {
        val previousByFingerprint = previous.associateBy { it.fingerprint.uppercase(Locale.ROOT) }
        val warnings = mutableListOf<String>()

        candidate.forEach { next ->
            val key = next.fingerprint.uppercase(Locale.ROOT)
            previousByFingerprint[key]?.let { old ->
                if ((trustOrder[next.trust] ?: 0) > (trustOrder[old.trust] ?: 0)) {
                    warnings += "Trust change for ${safeLabel(next.emails)}\nFingerprint: ${formatFingerprint(key)}\nNew trust: ${next.trust}"
                }
            }
            // A fingerprint absent from previous counts as a new key. Each stored key that shares
            // any lower-cased email with it adds one warning, so a new key overlapping two stored
            // keys yields two warnings.
            if (previousByFingerprint[key] == null) {
                val newEmails = next.emails.map { it.lowercase(Locale.ROOT) }.toSet()
                previous.forEach { old ->
                    val oldKey = old.fingerprint.uppercase(Locale.ROOT)
                    val oldEmails = old.emails.map { it.lowercase(Locale.ROOT) }.toSet()
                    val overlaps = oldEmails.any(newEmails::contains)
                    if (overlaps && oldKey != key) {
                        warnings += "A different key is already stored for ${safeLabel(next.emails)}.\nNew fingerprint: ${formatFingerprint(key)}\nExisting fingerprint: ${formatFingerprint(oldKey)}"
                    }
                }
            }
        }

        /**
         * Warnings past the sixth are dropped. If none remain the result is null; otherwise they
         * are joined by blank lines and followed by the advice paragraph.
         */
        val limited = warnings.take(MAX_WARNINGS)
        if (limited.isEmpty()) return null
        return limited.joinToString("\n\n") +
            "\n\nOnly confirm trust or a replacement after comparing fingerprints with the key owner through another channel."
    }

    fun plaintextSendWarning(
        recipients: List<String>,
        availableKeys: List<RecipientKey>,
        encryptionWasRequested: Boolean,
    ): String? {
        val uniqueRecipients = recipients.map { it.trim().lowercase(Locale.ROOT) }.filter(String::isNotBlank).distinct()
        if (uniqueRecipients.isEmpty()) return null

        val normalizedKeys = availableKeys.filter { it.email.trim().lowercase(Locale.ROOT) in uniqueRecipients }
        // If encryption was not requested, a warning is given only when some recipient has a
        // stored key. If it was requested, the warning is always given, even when no recipient has
        // a key.
        if (!encryptionWasRequested && normalizedKeys.isEmpty()) return null

        // Only the first ten distinct recipients are listed. Each one shows its distinct
        // fingerprints, one per line, or a no-key note.
        val lines = uniqueRecipients.take(MAX_RECIPIENTS).map { recipient ->
            val keys = normalizedKeys.filter { it.email.trim().equals(recipient, ignoreCase = true) }
                .map { formatFingerprint(it.fingerprint.uppercase(Locale.ROOT)) }
                .distinct()
            if (keys.isEmpty()) "$recipient — no key stored" else "$recipient\n${keys.joinToString("\n")}"
        }
        val lead = if (encryptionWasRequested) {
            "OpenPGP was requested, but this message will be sent in plaintext."
        } else {
            "A stored OpenPGP key is available for at least one recipient."
        }
        return "$lead\n\nRecipients and stored key fingerprints:\n${lines.joinToString("\n\n")}\n\nThe message body and attachments will be readable by the mail provider and anyone who receives it. Send plaintext anyway?"
    }

    fun unverifiedRawMimeWarning(): String =
        "Android cannot verify that this raw MIME message is actually encrypted. It may contain readable message content, including inside a deceptive OpenPGP wrapper. Signing alone does not encrypt a message. Continue only if you independently verified the MIME contents and intend to send them."

    /**
     * Carriage returns, line feeds and NUL characters become spaces. The label is cut to 300
     * characters and falls back to "this contact" when blank.
     */
    private fun safeLabel(values: List<String>): String =
        values.joinToString(", ").replace(Regex("[\\r\\n\\u0000]"), " ").take(300).ifBlank { "this contact" }

    /**
     * For example, ABCD1234EF becomes ABCD 1234 EF; the result is cut at 200 characters.
     */
    private fun formatFingerprint(value: String): String =
        value.chunked(4).joinToString(" ").take(200)
}
