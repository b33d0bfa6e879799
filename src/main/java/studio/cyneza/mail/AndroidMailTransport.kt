/*
 * Builds JavaMail session properties for IMAP and SMTP from a server's host, port and secure flag.
 * Both builders turn on authentication and server-identity checks. A secure server gets implicit
 * TLS; otherwise STARTTLS is enabled and marked required. Timeouts are milliseconds: 20 s to
 * connect and 30 s per read or write.
 */
package studio.cyneza.mail

import java.util.Properties

internal object AndroidMailTransport {
    fun imapProperties(server: MailServerConnection): Properties = Properties().apply {
        // The protocol name prefixes every later key, so a secure server sets mail.imaps.host and
        // so on, and mail.store.protocol names the same provider that reads them.
        val protocol = if (server.secure) "imaps" else "imap"
        setProperty("mail.store.protocol", protocol)
        setProperty("mail.$protocol.host", server.host)
        setProperty("mail.$protocol.port", server.port.toString())
        setProperty("mail.$protocol.auth", "true")
        setProperty("mail.$protocol.ssl.checkserveridentity", "true")
        if (server.secure) {
            setProperty("mail.$protocol.ssl.enable", "true")
        } else {
            setProperty("mail.$protocol.starttls.enable", "true")
            setProperty("mail.$protocol.starttls.required", "true")
        }
        setProperty("mail.$protocol.connectiontimeout", "20000")
        setProperty("mail.$protocol.timeout", "30000")
        setProperty("mail.$protocol.writetimeout", "30000")
    }

    /**
     * SMTP keys stay under mail.smtp.* even when secure; ssl.enable selects implicit TLS instead
     * of a separate smtps protocol.
     */
    fun smtpProperties(server: MailServerConnection): Properties = Properties().apply {
        setProperty("mail.smtp.host", server.host)
        setProperty("mail.smtp.port", server.port.toString())
        setProperty("mail.smtp.auth", "true")
        setProperty("mail.smtp.ssl.checkserveridentity", "true")
        if (server.secure) {
            setProperty("mail.smtp.ssl.enable", "true")
        } else {
            setProperty("mail.smtp.starttls.enable", "true")
            setProperty("mail.smtp.starttls.required", "true")
        }
        setProperty("mail.smtp.connectiontimeout", "20000")
        setProperty("mail.smtp.timeout", "30000")
        setProperty("mail.smtp.writetimeout", "30000")
    }
}
