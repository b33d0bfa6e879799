package studio.cyneza.mail

/**
 * An unlock failure tagged with a stable error code, so callers can tell
 * failure kinds apart without parsing the message text.
 */
class PgpBiometricUnlockException(
    val errorCode: String,
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
