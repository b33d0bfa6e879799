/*
 * Checks DAV server addresses. parseServerUrl accepts only HTTPS URLs that have a host and no
 * credentials or fragment. requireSameOrigin runs both addresses through it and then requires the
 * same host and port.
 */
package studio.cyneza.mail

import java.net.URL

object DavUrlPolicy {
    fun parseServerUrl(raw: String): URL {
        val url = try {
            URL(raw)
        } catch (_: Exception) {
            throw IllegalArgumentException("Enter a valid CalDAV or CardDAV server URL.")
        }
        require(url.protocol.equals("https", ignoreCase = true) && url.host.isNotBlank()) {
            "DAV server URLs must use HTTPS."
        }
        require(url.userInfo == null && url.ref == null) {
            "DAV server URLs cannot contain credentials or fragments."
        }
        return url
    }

    fun requireSameOrigin(baseAddress: String, targetAddress: String) {
        val base = parseServerUrl(baseAddress)
        val target = parseServerUrl(targetAddress)
        // An omitted port resolves to the protocol default, so an implicit port and an explicit
        // 443 compare equal.
        val basePort = if (base.port >= 0) base.port else base.defaultPort
        val targetPort = if (target.port >= 0) target.port else target.defaultPort
        require(
            target.host.equals(base.host, ignoreCase = true) &&
                targetPort == basePort
        ) {
            "The DAV server returned a collection URL on an unexpected host."
        }
    }
}
