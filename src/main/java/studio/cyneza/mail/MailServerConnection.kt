/*
 * Holds the host, port and secure flag for one mail server.
 */
package studio.cyneza.mail

data class MailServerConnection(
    val host: String,
    val port: Int,
    val secure: Boolean,
)
