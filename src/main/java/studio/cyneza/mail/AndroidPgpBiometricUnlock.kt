/*
 * Wraps an OpenPGP key passphrase with a per-fingerprint AES-256-GCM key kept in the Android
 * keystore, which demands user authentication for each use. For setup, encryptCipher yields a
 * cipher that, once authorized, seal uses to produce Base64 of IV plus ciphertext. For unlock,
 * decryptCipher takes the IV from that stored string to build a cipher, and open decrypts the
 * rest. Only the encrypt path ever generates a key; decryption with a missing or invalidated key
 * fails with PgpBiometricUnlockException so callers fall back to the passphrase.
 */
package studio.cyneza.mail

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.biometric.BiometricManager

import java.security.KeyStore
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object AndroidPgpBiometricUnlock {
    /**
     * Every key alias starts with this prefix, which is how deleteAllKeys tells these keys apart
     * from other keystore entries.
     */
    private const val ALIAS_PREFIX = "ep-mail-pgp-unlock-"
    /**
     * GCM IV length: seal writes these 12 bytes first, and decryptCipher and open split the
     * payload at this offset.
     */
    private const val IV_BYTES = 12
    private const val GCM_TAG_BITS = 128

    fun requireAvailable(context: Context) {
        require(
            BiometricManager.from(context).canAuthenticate(allowedAuthenticators()) ==
                BiometricManager.BIOMETRIC_SUCCESS
        ) {
            "Set up a strong biometric or device screen lock before enabling biometric key unlock."
        }
    }

    fun encryptCipher(context: Context, fingerprint: String): Cipher {
        requireAvailable(context)
        // On KeyPermanentlyInvalidatedException, the vault's value for this fingerprint is set to
        // null and the key is deleted, because ciphertext from the dead key is unusable; one new
        // key is then generated. Other errors, or a second invalidation, propagate.
        return runCatching { createEncryptCipher(context, fingerprint) }
            .getOrElse { error ->
                if (error !is KeyPermanentlyInvalidatedException) throw error
                AndroidAccountVault.setPgpBiometricUnlock(fingerprint, null)
                deleteKey(fingerprint)
                createEncryptCipher(context, fingerprint)
            }
    }

    private fun createEncryptCipher(context: Context, fingerprint: String): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, secretKey(context, fingerprint))
        }

    /** Never creates a missing key: a new key could not decrypt the stored ciphertext. */
    fun decryptCipher(context: Context, fingerprint: String, ciphertext: String): Cipher {
        // Malformed Base64 becomes BIOMETRIC_CORRUPT instead of a raw IllegalArgumentException.
        val payload = try {
            Base64.decode(ciphertext, Base64.NO_WRAP)
        } catch (exception: IllegalArgumentException) {
            throw PgpBiometricUnlockException(
                "BIOMETRIC_CORRUPT",
                "Biometric key unlock data is damaged. Enter the key passphrase and set it up again."
            )
        }
        // At least one byte must follow the IV. Real data from seal is longer: a nonempty
        // passphrase gives at least 12 + 1 + 16 tag = 29 bytes.
        require(payload.size > IV_BYTES) {
            "Biometric key unlock data is damaged. Enter the key passphrase and set it up again."
        }
        // Both invalidation and any other lookup failure become BIOMETRIC_INVALIDATED, with
        // different messages; create = false stops a fresh key from replacing the lost one.
        val key = try {
            secretKey(context, fingerprint, create = false)
        } catch (exception: KeyPermanentlyInvalidatedException) {
            throw PgpBiometricUnlockException(
                "BIOMETRIC_INVALIDATED",
                "Biometric enrollment or device security changed. Enter the key passphrase and set up biometric unlock again."
            )
        } catch (exception: Exception) {
            throw PgpBiometricUnlockException(
                "BIOMETRIC_INVALIDATED",
                "Biometric key unlock is unavailable. Enter the key passphrase and set it up again."
            )
        }
        // The cipher is initialized with the first 12 payload bytes as IV; open later feeds it the
        // remainder.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_BITS, payload.copyOfRange(0, IV_BYTES))
            )
        } catch (exception: KeyPermanentlyInvalidatedException) {
            // Key invalidation can already surface during cipher initialization.
            throw PgpBiometricUnlockException(
                "BIOMETRIC_INVALIDATED",
                "Biometric enrollment or device security changed. Enter the key passphrase and set up biometric unlock again."
            )
        }
        return cipher
    }

    fun seal(passphrase: String, cipher: Cipher): String {
        // The limit counts UTF-16 chars, not bytes. The UTF-8 copy is zeroed even if doFinal
        // throws.
        require(passphrase.length in 1..4096) {
            "The key passphrase is empty or too long for biometric unlock."
        }
        val plaintext = passphrase.toByteArray(Charsets.UTF_8)
        val encrypted = try {
            cipher.doFinal(plaintext)
        } finally {
            plaintext.fill(0)
        }
        // cipher.iv is the random IV chosen at init. For example, an 8-char ASCII passphrase gives
        // 12 + 8 + 16 = 36 bytes, or 48 Base64 characters.
        return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }

    fun open(ciphertext: String, cipher: Cipher): String {
        val payload = Base64.decode(ciphertext, Base64.NO_WRAP)
        // doFinal checks the GCM tag and throws if the data was altered or does not match the IV
        // the cipher was initialized with; only the byte copy is zeroed, not the returned String.
        val plaintext = cipher.doFinal(payload.copyOfRange(IV_BYTES, payload.size))
        return String(plaintext, Charsets.UTF_8).also { plaintext.fill(0) }
    }

    fun deleteKey(fingerprint: String) {
        // alias() validates the fingerprint before the keystore is touched; a missing entry is a
        // no-op.
        val alias = alias(fingerprint)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    /** Deletes every biometric unlock key from the Android keystore. */
    fun deleteAllKeys() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Only prefixed aliases are removed; other entries in the app's keystore remain.
        val aliases = keyStore.aliases()
        while (aliases.hasMoreElements()) {
            val alias = aliases.nextElement()
            if (alias.startsWith(ALIAS_PREFIX)) keyStore.deleteEntry(alias)
        }
    }

    /**
     * Returns the stored key, or generates one when create is true; with create false a missing
     * key throws BIOMETRIC_INVALIDATED.
     */
    private fun secretKey(
        context: Context,
        fingerprint: String,
        create: Boolean = true
    ): SecretKey {
        val alias = alias(fingerprint)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = try {
            keyStore.getKey(alias, null) as? SecretKey
        } catch (error: KeyPermanentlyInvalidatedException) {
            throw error
        } catch (error: Exception) {
            throw IllegalStateException(
                "Biometric key unlock is unavailable. Enter the key passphrase and set it up again.",
                error
            )
        }
        if (existing != null) return existing
        if (!create) {
            throw PgpBiometricUnlockException(
                "BIOMETRIC_INVALIDATED",
                "Biometric enrollment or device security changed. Enter the key passphrase and set up biometric unlock again."
            )
        }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        // A 256-bit GCM key with random IVs enforced and user authentication required for encrypt
        // and decrypt.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 requires a fresh strong-biometric or
            // device-credential authentication for every operation.
            spec.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or
                    KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
        } else {
            // Before Android 11, a validity of -1 requires authentication for every use, and new
            // biometric enrollment invalidates the key.
            spec
                .setUserAuthenticationValidityDurationSeconds(-1)
                .setInvalidatedByBiometricEnrollment(true)
        }
        generator.init(spec.build())
        return generator.generateKey()
    }

    /**
     * Device credential is allowed only from Android 11, matching the key's AUTH_DEVICE_CREDENTIAL
     * parameter; earlier versions accept strong biometrics alone.
     */
    private fun allowedAuthenticators(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.BIOMETRIC_STRONG
    }

    private fun alias(fingerprint: String): String {
        // Accepts 40 to 64 hex digits in either case and uppercases them, so lower- and upper-case
        // forms of one fingerprint share an alias.
        require(fingerprint.matches(Regex("^[0-9A-Fa-f]{40,64}$"))) {
            "The OpenPGP fingerprint is invalid."
        }
        return ALIAS_PREFIX + fingerprint.uppercase(Locale.ROOT)
    }
}
