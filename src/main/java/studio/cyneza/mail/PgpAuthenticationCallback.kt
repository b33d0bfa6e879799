/*
 * Connects a biometric prompt to a Capacitor plugin call. A successful prompt passes its unlocked
 * Cipher to onAuthenticated, while a missing cipher or any authentication error rejects the call.
 */
package studio.cyneza.mail

import androidx.biometric.BiometricPrompt
import com.getcapacitor.PluginCall
import javax.crypto.Cipher

internal class PgpAuthenticationCallback(
    private val call: PluginCall,
    private val onAuthenticated: (Cipher) -> Unit
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        val authenticated = result.cryptoObject?.cipher
        if (authenticated == null) {
            call.reject("Android could not unlock the OpenPGP key.")
            return
        }
        onAuthenticated(authenticated)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // User cancel, the negative button and system cancel all map to BIOMETRIC_CANCELLED; every
        // other error code is reported as BIOMETRIC_FAILED.
        val cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
            errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
            errorCode == BiometricPrompt.ERROR_CANCELED
        call.reject(
            errString.toString(),
            if (cancelled) "BIOMETRIC_CANCELLED" else "BIOMETRIC_FAILED"
        )
    }
}
