package studio.cyneza.mail

/**
 * Builds notification text that hides message details unless they are
 * explicitly allowed.
 */
object NotificationPrivacyPolicy {
    /** Details are hidden unless the caller asks to show them. */
    const val DEFAULT_SHOW_DETAILS: Boolean = false

    fun newMailText(showDetails: Boolean, email: String, count: Int): String =
        if (!showDetails) {
            // Intentionally generic: names no account, mailbox, sender,
            // subject, body, attachment, or unread count.
            "Open ep-mail to check your inbox"
        } else if (count == 1) {
            // Exactly one message shows only the address; any other count, zero included, is
            // prefixed.
            email
        } else {
            "$count new messages · $email"
        }

    /**
     * A blank subject falls back to the generic text even when details are allowed.
     */
    fun reminderText(showDetails: Boolean, subject: String): String =
        if (!showDetails || subject.isBlank()) "A snoozed message is due" else subject
}
