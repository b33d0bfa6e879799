// Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider named
// "AndroidKeyStore" with the KeyStore and AES KeyGenerator services that the app calls, holding real
// AES keys in memory. Installed by the tests and the example only; the app's code never installs it.
package studio.cyneza.mail.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registers its Store and Generator classes as this provider's services; both reach the key map
 * through whichever instance is installed now, so every generated key lands in that instance's
 * map.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device's AndroidKeyStore") {
    val secretKeys: MutableMap<String, SecretKey> = Collections.synchronizedMap(linkedMapOf())

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        private val keys get() = installed().secretKeys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Keys are created through KeyGenerator.")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("Keys are created through KeyGenerator.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not held.")
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required.")
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required.")
        override fun engineGenerateKey(): SecretKey {
            val current = spec ?: throw IllegalStateException("A KeyGenParameterSpec is required.")
            val bytes = ByteArray(current.keySize / 8).also(SecureRandom()::nextBytes)
            // The key is a plain SecretKeySpec whose bytes getEncoded returns, and the spec's
            // purposes, block modes and padding are ignored, unlike the device keystore, where key
            // material cannot be read out and those limits are enforced.
            return SecretKeySpec(bytes, "AES").also { installed().secretKeys[current.keystoreAlias] = it }
        }
    }

    companion object {
        /** Replaces any earlier instance, so each test or run starts with no keys. */
        fun install(): AndroidKeyStoreStandIn {
            Security.removeProvider("AndroidKeyStore")
            return AndroidKeyStoreStandIn().also { Security.addProvider(it) }
        }

        private fun installed(): AndroidKeyStoreStandIn = Security.getProvider("AndroidKeyStore") as AndroidKeyStoreStandIn
    }
}
