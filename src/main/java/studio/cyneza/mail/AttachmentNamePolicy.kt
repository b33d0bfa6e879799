/*
 * Replaces path separators, reserved characters and control characters with underscores, trims the
 * result and caps it at 180 characters, falling back to "attachment" for blank names or dot names.
 */
package studio.cyneza.mail

object AttachmentNamePolicy {
    fun sanitize(value: String): String = value
        .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
        .trim()
        .take(180)
        .ifBlank { "attachment" }
        .takeIf { it != "." && it != ".." } ?: "attachment"
}
