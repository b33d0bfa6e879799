/*
 * Runs the servers the app is tried against on loopback, every one over TLS with a single
 * localhost certificate made here. trustLocalhost writes that certificate and its key once under
 * tlsDir, as PEM files for Radicale, a PKCS12 key store for GreenMail and a PKCS12 trust store,
 * and then points this JVM's system properties at them. startMail and startDav each call it first,
 * so the files and properties exist before either server reads them. startDav writes Radicale's
 * config and users file, starts it as a child process, polls it until it answers and then creates
 * a calendar and an address book.
 */
package studio.cyneza.mail.example

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The real servers the app talks to, on loopback: GreenMail for IMAP and SMTP (implicit TLS) and
 * Debian's Radicale for CalDAV and CardDAV over HTTPS. Their certificate is for localhost and is
 * trusted by this JVM alone, through javax.net.ssl.trustStore.
 *
 * `main` starts both on fixed ports for the README's example and runs until stopped.
 */
object LocalServers {
    /**
     * The one password that every mail user and the DAV user log in with; main prints it for
     * whoever configures the app by hand.
     */
    const val PASSWORD = "correct horse battery"
    /**
     * Protects both PKCS12 files and the key entry in server.p12, and is also handed to the JVM
     * and GreenMail below, so it has to match the stores already on disk.
     */
    private const val STORE_PASSWORD = "ep-mail-local"
    /**
     * Resolved against the working directory, so runs started from different directories make and
     * trust different certificates.
     */
    val tlsDir = File(System.getProperty("user.dir"), "target/local-tls")

    /** Makes the localhost certificate once (the example's two processes share it) and trusts it here. */
    fun trustLocalhost() {
        // Only the trust store's presence is checked: when it exists, cert.pem, key.pem and
        // server.p12 are taken to exist too and nothing is made again.
        val trustStore = File(tlsDir, "truststore.p12")
        if (!trustStore.exists()) {
            tlsDir.mkdirs()
            // localhost is both the common name and a subject alternative name, since hostname
            // checks match against the SAN; the certificate lasts 3650 days.
            val held = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost")
                .duration(3650, TimeUnit.DAYS).build()
            // The PEM copies feed Radicale's certificate and key settings and the lazy trusted
            // value below, which reads both back.
            File(tlsDir, "cert.pem").writeText(held.certificatePem())
            File(tlsDir, "key.pem").writeText(held.privateKeyPkcs8Pem())
            // load(null) starts an empty store; the private key with its one-certificate chain is
            // the server identity that GreenMail is pointed at.
            KeyStore.getInstance("PKCS12").apply {
                load(null)
                setKeyEntry("localhost", held.keyPair.private, STORE_PASSWORD.toCharArray(), arrayOf(held.certificate))
                File(tlsDir, "server.p12").outputStream().use { store(it, STORE_PASSWORD.toCharArray()) }
            }
            // A second store with only the certificate, as a trusted entry, is what the JVM's
            // default trust manager reads.
            KeyStore.getInstance("PKCS12").apply {
                load(null)
                setCertificateEntry("localhost", held.certificate)
                trustStore.outputStream().use { store(it, STORE_PASSWORD.toCharArray()) }
            }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // GreenMail reads these when its TLS servers start, so they must be set before
        // mail.start().
        System.setProperty("greenmail.tls.keystore.file", File(tlsDir, "server.p12").path)
        System.setProperty("greenmail.tls.keystore.password", STORE_PASSWORD)
        System.setProperty("greenmail.tls.key.password", STORE_PASSWORD)
    }

    /** IMAPS and SMTPS; port 0 takes free ports. Each address is a user whose login is the address. */
    fun startMail(imapsPort: Int = 0, smtpsPort: Int = 0, vararg users: String): GreenMail {
        trustLocalhost()
        // Port 0 is swapped for dynamicPort() on the next line, so startMail() with no ports gets
        // two free ones while main's 3993 and 3465 stay fixed.
        val setups = arrayOf(ServerSetup(imapsPort, "localhost", "imaps"), ServerSetup(smtpsPort, "localhost", "smtps"))
        val mail = GreenMail(setups.map { if (it.port == 0) it.dynamicPort() else it }.toTypedArray())
        mail.start()
        users.forEach { mail.setUser(it, it, PASSWORD) }
        return mail
    }

    /** Radicale over HTTPS with one user, a calendar and an address book. */
    fun startDav(port: Int, user: String, dir: File): Process {
        trustLocalhost()
        dir.mkdirs()
        // Rewritten on every start; with plain htpasswd encryption in the config, the password is
        // stored as written.
        File(dir, "users").writeText("$user:$PASSWORD\n")
        File(dir, "config").writeText(
            """
            [server]
            hosts = localhost:$port
            ssl = True
            certificate = ${File(tlsDir, "cert.pem").absolutePath}
            key = ${File(tlsDir, "key.pem").absolutePath}
            [auth]
            type = htpasswd
            htpasswd_filename = ${File(dir, "users").absolutePath}
            htpasswd_encryption = plain
            [storage]
            filesystem_folder = ${File(dir, "collections").absolutePath}
            [rights]
            type = owner_only
            """.trimIndent()
        )
        // Radicale's output and errors go to radicale.log, the file the failure message below
        // points to; python3 with radicale must be at this path.
        val process = ProcessBuilder("/usr/bin/python3", "-m", "radicale", "--config", File(dir, "config").path)
            .redirectErrorStream(true).redirectOutput(File(dir, "radicale.log")).start()
        // This client trusts the localhost certificate directly rather than going through the
        // system properties.
        val client = OkHttpClient.Builder().sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager).build()
        val auth = okhttp3.Credentials.basic(user, PASSWORD)
        val base = "https://localhost:$port/$user"
        // Polls up to 100 times, 100 ms apart, about ten seconds in all. Any HTTP answer counts as
        // up, even an error status, since only a thrown exception makes the call fail.
        repeat(100) {
            val up = runCatching { client.newCall(Request.Builder().url("$base/").header("Authorization", auth).method("PROPFIND", null).build()).execute().use { true } }
            if (up.getOrDefault(false)) {
                // The collections are made only once the server answers; mkcol accepts 405, so
                // starting again over existing collections still succeeds.
                mkcol(client, auth, "$base/calendar/", "<C:calendar xmlns:C=\"urn:ietf:params:xml:ns:caldav\"/>", "Calendar")
                mkcol(client, auth, "$base/contacts/", "<CR:addressbook xmlns:CR=\"urn:ietf:params:xml:ns:carddav\"/>", "Contacts")
                return process
            }
            Thread.sleep(100)
        }
        // The process is ended so that a failed start leaves no Radicale running.
        process.destroy()
        throw IllegalStateException("Radicale did not start; see ${File(dir, "radicale.log")}")
    }

    /**
     * First read inside startDav, after trustLocalhost has written both PEM files; decode needs
     * certificate and key in one string.
     */
    private val trusted by lazy {
        val certificate = HeldCertificate.decode(File(tlsDir, "cert.pem").readText() + File(tlsDir, "key.pem").readText())
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
    }

    private fun mkcol(client: OkHttpClient, auth: String, url: String, type: String, name: String) {
        // An extended MKCOL body: the resource type is a collection plus the calendar or address
        // book element, with a display name.
        val body = """<?xml version="1.0" encoding="utf-8"?><D:mkcol xmlns:D="DAV:"><D:set><D:prop>""" +
            """<D:resourcetype><D:collection/>$type</D:resourcetype><D:displayname>$name</D:displayname></D:prop></D:set></D:mkcol>"""
        // DAV servers answer 405 to MKCOL on a collection that already exists, so that case is not
        // an error.
        client.newCall(Request.Builder().url(url).header("Authorization", auth)
            .method("MKCOL", body.toRequestBody()).build()).execute().use { response ->
            check(response.isSuccessful || response.code == 405) { "Radicale refused $url (${response.code})" }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Fixed ports and two users, so a second account on the same server can send to the first.
        val mail = startMail(3993, 3465, "ada@example.test", "grace@example.test")
        val dav = startDav(5232, "ada", File(System.getProperty("user.dir"), "target/example-dav"))
        println("IMAPS localhost:3993, SMTPS localhost:3465: ada@example.test and grace@example.test, password \"$PASSWORD\"")
        println("CalDAV/CardDAV https://localhost:5232/ (user ada, same password). Ctrl-C stops both.")
        // The hook stops Radicale and GreenMail when the JVM shuts down, for example on Ctrl-C.
        Runtime.getRuntime().addShutdownHook(Thread { dav.destroy(); mail.stop() })
        // Joining its own thread blocks forever, keeping the servers up until the process is
        // stopped.
        Thread.currentThread().join()
    }
}
