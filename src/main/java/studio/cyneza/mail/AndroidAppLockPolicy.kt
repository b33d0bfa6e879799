/*
 * Rejects, with IllegalArgumentException, any app-lock delay outside four fixed second values.
 */
package studio.cyneza.mail

internal object AndroidAppLockPolicy {
    val allowedDelaySeconds = setOf(0, 30, 60, 300)

    fun requireValidDelay(seconds: Int) {
        require(seconds in allowedDelaySeconds) { "Choose a supported app-lock delay." }
    }
}
