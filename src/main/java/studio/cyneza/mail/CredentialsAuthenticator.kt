/*
 * Credentials are read from the JSON object on each request; a missing email or password key
 * yields an empty string, not null.
 */
package studio.cyneza.mail

import javax.mail.Authenticator
import javax.mail.PasswordAuthentication

import org.json.JSONObject

/** JavaMail authenticator using the account's stored email and password. */
internal class CredentialsAuthenticator(
    private val account: JSONObject
) : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication =
        PasswordAuthentication(
            account.optString("email"),
            account.optString("password")
        )
}
