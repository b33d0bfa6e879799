/*
 * Hosts the web UI and guards it with an app lock. onStop records when the app leaves the screen,
 * and onStart compares that gap with the chosen delay. When the delay has passed, onStart hides
 * the web view and launches the device credential screen; a cancelled result closes the activity.
 * The activity also shows a biometric prompt bound to an OpenPGP cipher and can wipe the web
 * view's stored data.
 */
package studio.cyneza.mail

import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.BridgeActivity
import javax.crypto.Cipher

/**
 * Capacitor's activity for the web UI, with EpMailPlugin registered. It also runs the app lock:
 * with the lock on, coming back after the chosen delay asks for the device credential first.
 */
class MainActivity : BridgeActivity() {
    /** Elapsed-realtime of the last time the app left the screen; none yet counts as away for long. */
    private var leftAt: Long? = null
    /**
     * This stays true while the credential screen is up, which keeps onStart from launching it
     * again and onStop from recording leftAt as it covers the activity.
     */
    private var locked = false

    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            locked = false
            bridge?.webView?.visibility = View.VISIBLE
        } else {
            // Any result other than OK closes the activity instead of showing the mail.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Capacitor needs plugins registered before super.onCreate builds the bridge.
        registerPlugin(EpMailPlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // For example, leaving 40 s ago with a 30 s delay gives 40000 ≥ 30000, so the lock is
        // shown; with no leftAt the gap is Long.MAX_VALUE, so the first start locks.
        val away = leftAt?.let { SystemClock.elapsedRealtime() - it } ?: Long.MAX_VALUE
        if (!locked && AndroidAccountVault.appLockEnabled() && away >= AndroidAccountVault.appLockDelaySeconds() * 1000L) {
            val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            val intent = keyguard.createConfirmDeviceCredentialIntent("Unlock ep-mail", "Confirm your screen lock to open your mail.")
            // The intent is null when the device has no secure lock screen, and then the app opens
            // unlocked.
            if (intent != null) {
                locked = true
                bridge?.webView?.visibility = View.INVISIBLE
                unlock.launch(intent)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Rotation and other configuration changes do not count as leaving the app.
        if (!locked && !isChangingConfigurations) leftAt = SystemClock.elapsedRealtime()
    }

    fun onAppLockSettingChanged(enabled: Boolean) {
        // Turning the lock off only clears the flag, so the next onStart is not treated as already
        // locked.
        if (!enabled) locked = false
    }

    fun authenticatePgpCipher(cipher: Cipher, callback: BiometricPrompt.AuthenticationCallback) {
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock OpenPGP key")
            .setSubtitle("Confirm it's you to use the saved key passphrase.")
        // The same authenticators as the Keystore key demands (AndroidPgpBiometricUnlock).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        } else {
            // Before API 30, device credential cannot be combined with a crypto-bound prompt, so
            // only strong biometrics are allowed and a negative button is required.
            info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText("Cancel")
        }
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback)
            .authenticate(info.build(), BiometricPrompt.CryptoObject(cipher))
    }

    fun clearLocalWebData() {
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        // flush writes the cookie removal to storage.
        CookieManager.getInstance().flush()
        bridge?.webView?.clearCache(true)
    }
}
