/*
 * Connects the web UI's JavaScript calls to native Android code for mail accounts, OpenPGP key
 * storage, biometric passphrase unlock, app lock, drafts, snooze reminders and CalDAV/CardDAV
 * accounts. Each plugin method reads its arguments from the PluginCall and delegates to
 * AndroidAccountVault, AndroidMailService, AndroidDavService or the OpenPGP helpers. It then
 * resolves or rejects the call, sometimes from a worker pool or from a dialog button.
 * Network-bound work such as syncs, folder listing, message actions and outbox retries runs on
 * fixed executors, which are shut down when the plugin is destroyed. Sync progress reaches
 * JavaScript through an in-app broadcast that load() relays as the "mailSyncUpdate" event. Sends
 * and message actions that fail for connectivity reasons are queued in the vault, and queued
 * operations are retried after each successful folder sync.
 */
package studio.cyneza.mail

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import javax.crypto.Cipher
import javax.mail.internet.InternetAddress
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges ep-mail's WebView UI to native Android mail/account storage.
 */
@CapacitorPlugin(name = "EpMail")
class EpMailPlugin : Plugin() {

    companion object {
        private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    }
    /**
     * Set while the delete-all confirmation dialog is open, so a second deleteAllLocalData call is
     * rejected instead of stacking another dialog. Each of the dialog's three exits (cancel
     * button, confirm button, back/outside cancel) clears it.
     */
    private var wipeDialogShowing = false

    // Separate worker pools for mailbox syncs, folder listing, message actions
    // and outbox retries; message actions and outbox retries each run on a
    // single thread.
    private val mailboxExecutor = Executors.newFixedThreadPool(3)
    /**
     * Folder listing has its own two-thread pool, so a slow LIST cannot be blocked behind mailbox
     * syncs or key-file reads on mailboxExecutor.
     */
    private val folderListExecutor = Executors.newFixedThreadPool(2)
    /**
     * A single thread runs message actions one at a time in submission order. For example, flag
     * then move on the same message reach the server in that order.
     */
    private val mailActionExecutor = Executors.newSingleThreadExecutor()
    /**
     * Outbox flushes also run one at a time, so two syncs finishing close together cannot flush
     * the same queue at once.
     */
    private val outboxExecutor = Executors.newSingleThreadExecutor()
    /**
     * Kept so handleOnDestroy can unregister the exact receiver instance registered in load().
     */
    private var syncReceiver: BroadcastReceiver? = null

    /**
     * Runs when Capacitor loads the plugin. The vault is initialized first, because the receiver,
     * the sync start and every plugin method read from it.
     */
    override fun load() {
        AndroidAccountVault.initialize(context)
        // setSnooze sends this same action string, and so may other native components; the
        // receiver below is the only place it is turned into a JavaScript event.
        val filter = IntentFilter("studio.cyneza.mail.MAIL_SYNC_UPDATE")
        syncReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the "syncUpdate" extra is ignored. Otherwise the JSON string
                // is parsed into a JSObject, and a payload that is not valid JSON makes that
                // constructor throw inside onReceive.
                val payload = intent.getStringExtra("syncUpdate") ?: return
                notifyListeners("mailSyncUpdate", JSObject(payload))
            }
        }
        // The receiver is registered as not exported, so only broadcasts from inside the app
        // reach it. Older versions take no flag: there androidx guards it with the app's own
        // signature permission from the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // On Android 13 and later, the platform's own flag-taking overload is called directly.
            context.registerReceiver(
                syncReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        else
            ContextCompat.registerReceiver(context, syncReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Starts background syncing right away when the vault can be read; handleOnResume repeats
        // the same check each time the activity returns.
        ensureVaultAvailableAndStartSync()
    }

    /**
     * Calls the vault probe again on every resume, so syncing starts once storage becomes
     * readable, for example after it was unavailable at load time.
     */
    override fun handleOnResume() {
        ensureVaultAvailableAndStartSync()
    }

    /**
     * AndroidAccountVault.read() serves only as a probe here, and its result is discarded. If it
     * throws, MailIdleService is not started, and the error is logged by class name only, so no
     * exception message text reaches the log.
     */
    private fun ensureVaultAvailableAndStartSync() {
        try {
            AndroidAccountVault.read()
            MailIdleService.start(context)
        } catch (error: Exception) {
            Log.e("EpMailStorage", "Secure local storage is unavailable (${error.javaClass.simpleName})")
        }
    }

    /**
     * Shutting the pools down lets queued tasks finish but refuses new ones. Later execute calls
     * throw RejectedExecutionException, which retryOutbox logs and other callers turn into a
     * rejected call through their outer catch.
     */
    override fun handleOnDestroy() {
        mailboxExecutor.shutdown()
        folderListExecutor.shutdown()
        mailActionExecutor.shutdown()
        outboxExecutor.shutdown()
        syncReceiver?.let {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here. The field is then cleared, so a second destroy does nothing.
            try { context.unregisterReceiver(it) } catch (_: IllegalArgumentException) {}
        }
        syncReceiver = null
    }

    @PluginMethod
    fun getAppVersion(call: PluginCall) {
        call.resolve(JSObject().put("version", "0.6.0"))
    }

    @PluginMethod
    fun pickPgpPrivateKey(call: PluginCall) {
        // Key-file import is refused while app lock is on, and a failure to read that setting is
        // also treated as a refusal rather than letting the picker open.
        try {
            if (AndroidAccountVault.appLockEnabled()) {
                call.reject("File import is unavailable while app lock is enabled. Paste the key instead, or temporarily disable app lock and re-enable it after importing.")
                return
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not check the app lock setting.")
            return
        }

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }

        try {
            // The string must match the name of the @ActivityCallback method below, which
            // Capacitor uses to route the picker result back with the same call.
            startActivityForResult(call, intent, "pgpPrivateKeyPicked")
        } catch (_: ActivityNotFoundException) {
            call.reject("No file picker is available on this device.")
        }
    }

    @ActivityCallback
    private fun pgpPrivateKeyPicked(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nobody to answer, so the result is dropped.
        val pending = call ?: return
        // Any result other than RESULT_OK, including the user backing out, resolves with canceled:
        // true rather than rejecting, so the UI can tell a cancel apart from a failure.
        if (result.resultCode != Activity.RESULT_OK) {
            pending.resolve(JSObject().put("canceled", true))
            return
        }

        val uri = result.data?.data
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) {
            pending.reject("Could not access the selected key file.")
            return
        }

        // The file is read on the mailbox pool so the callback thread is not blocked by provider
        // I/O.
        mailboxExecutor.execute {
            try {
                // The read cap is one byte above the 200,000-byte maximum. A file of exactly
                // 200,000 bytes therefore passes, while anything larger comes back with 200,001
                // bytes and fails the size check below. openInputStream returning null becomes the
                // "Could not open" error.
                val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
                    BoundedInputReader.read(input, 200_001)
                } ?: throw IllegalArgumentException("Could not open the selected key file.")
                // An empty file and an over-limit file get the same message. The bytes are then
                // decoded as UTF-8 and returned as the armored key text.
                if (bytes.isEmpty() || bytes.size > 200_000) {
                    throw IllegalArgumentException("That key file is empty or too large (maximum 200 KB).")
                }
                pending.resolve(JSObject().put("armoredKey", String(bytes, Charsets.UTF_8)))
            } catch (error: Exception) {
                pending.reject(error.message ?: "Could not read the selected key file.")
            }
        }
    }

    @PluginMethod
    fun getNotificationPrivacy(call: PluginCall) {
        // Reads the vault flag that decides whether notifications may show message details, and
        // returns it as showDetails.
        try {
            call.resolve(
                JSObject().put(
                    "showDetails",
                    AndroidAccountVault.notificationDetailsEnabled()
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not read notification privacy settings.")
        }
    }

    @PluginMethod
    fun setNotificationDetails(call: PluginCall) {
        try {
            // A missing or non-boolean "enabled" argument is rejected rather than treated as
            // false.
            val enabled = call.getBoolean("enabled")
                ?: throw IllegalArgumentException("Choose whether notifications may show details.")
            AndroidAccountVault.setNotificationDetailsEnabled(enabled)
            call.resolve(JSObject().put("showDetails", enabled))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not save notification privacy settings.")
        }
    }

    @PluginMethod
    fun getAppLockSettings(call: PluginCall) {
        try {
            // Besides the stored settings, the result reports whether the device currently has a
            // secure lock screen, so the UI can show that enabling app lock is possible.
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            call.resolve(
                JSObject()
                    .put("enabled", AndroidAccountVault.appLockEnabled())
                    .put("lockDelaySeconds", AndroidAccountVault.appLockDelaySeconds())
                    .put("deviceSecure", keyguard.isDeviceSecure)
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not read app-lock settings.")
        }
    }

    @PluginMethod
    fun setAppLockEnabled(call: PluginCall) {
        try {
            // A missing "enabled" argument is rejected rather than defaulted.
            val enabled = call.getBoolean("enabled")
                ?: throw IllegalArgumentException("Choose whether to lock ep-mail when you leave it.")
            val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Only turning the lock on requires a secure device; turning it off is always allowed.
            // For example, enabled=false on a device with no screen lock still saves.
            if (enabled && !keyguard.isDeviceSecure) {
                throw IllegalArgumentException("Set a screen lock in Android Settings before enabling the app lock.")
            }
            // The setting is saved first, and then MainActivity is told so it can apply the change
            // at once. If the current activity is not a MainActivity, only the stored value
            // changes.
            AndroidAccountVault.setAppLockEnabled(enabled)
            (activity as? MainActivity)?.onAppLockSettingChanged(enabled)
            call.resolve(
                JSObject()
                    .put("enabled", enabled)
                    .put("deviceSecure", keyguard.isDeviceSecure)
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not save app-lock settings.")
        }
    }

    @PluginMethod
    fun setAppLockDelay(call: PluginCall) {
        try {
            // A missing "seconds" argument is rejected. The result reports whatever value the
            // vault setter returns rather than echoing the requested number.
            val seconds = call.getInt("seconds")
                ?: throw IllegalArgumentException("Choose when ep-mail should lock after leaving it.")
            call.resolve(
                JSObject().put(
                    "lockDelaySeconds",
                    AndroidAccountVault.setAppLockDelaySeconds(seconds)
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not save the app-lock delay.")
        }
    }

    @PluginMethod
    fun pgpLoadStore(call: PluginCall) {
        try {
            // The whole stored key-store JSON is returned, re-wrapped as a JSObject through its
            // string form.
            call.resolve(toJSObject(AndroidAccountVault.pgpStore()))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not load the Android OpenPGP key store.")
        }
    }

    @PluginMethod
    fun pgpSaveStore(call: PluginCall) {
        try {
            val store = call.getObject("store")
                ?: throw IllegalArgumentException("The OpenPGP key store is missing.")
            // The incoming JSObject is copied into a plain JSONObject through its string form
            // before it is compared and stored.
            val nextStore = JSONObject(store.toString())
            // Only the contacts arrays of the old and new stores are compared. If the policy
            // returns no warning, the new store is saved at once; otherwise saving waits for the
            // user to confirm in a dialog.
            val warning = pgpStoreChangeWarning(AndroidAccountVault.pgpStore(), nextStore)
            if (warning == null) {
                AndroidAccountVault.savePgpStore(nextStore)
                call.resolve(JSObject().put("ok", true))
            } else {
                // The call stays pending until the dialog answers. Confirming runs the save, and
                // cancelling rejects with "OpenPGP key change cancelled."
                showPgpConfirmation(
                    "Confirm OpenPGP key changes",
                    warning,
                    "Confirm changes",
                    {
                        try {
                            AndroidAccountVault.savePgpStore(nextStore)
                            call.resolve(JSObject().put("ok", true))
                        } catch (error: Exception) {
                            call.reject(error.message ?: "Could not save the Android OpenPGP key store.")
                        }
                    },
                    { call.reject("OpenPGP key change cancelled.") }
                )
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not save the Android OpenPGP key store.")
        }
    }

    @PluginMethod
    fun setPgpBiometricUnlock(call: PluginCall) {
        try {
            val fingerprint = call.getString("fingerprint")
                ?: throw IllegalArgumentException("Choose an OpenPGP key.")
            val passphrase = call.getString("passphrase")
                ?: throw IllegalArgumentException("Enter the key passphrase first.")
            // Accepts 1 to 4096 characters. For example, an empty passphrase or one of 5000
            // characters is refused before any keystore work.
            if (passphrase.length !in 1..4096) {
                throw IllegalArgumentException("The key passphrase is empty or too long for biometric unlock.")
            }
            // The fingerprint must still belong to an entry in the store's "keys" array, so a key
            // deleted in the meantime cannot get a sealed passphrase.
            val keys = AndroidAccountVault.pgpStore().optJSONArray("keys")
            val keyExists = keys != null && (0 until keys.length()).any { index ->
                keys.optJSONObject(index)?.optString("fingerprint") == fingerprint
            }
            if (!keyExists) throw IllegalArgumentException("That OpenPGP key is no longer available.")
            // A cipher is prepared for this fingerprint first, and the passphrase is sealed only
            // after biometric authentication hands back a cipher in onAuthenticated. The sealed
            // value is then stored under the fingerprint.
            val encryptCipher = AndroidPgpBiometricUnlock.encryptCipher(context, fingerprint)
            authenticatePgpCipher(call, encryptCipher) { cipher ->
                try {
                    AndroidAccountVault.setPgpBiometricUnlock(
                        fingerprint,
                        AndroidPgpBiometricUnlock.seal(passphrase, cipher)
                    )
                    call.resolve(JSObject().put("enabled", true))
                } catch (error: Exception) {
                    call.reject(error.message ?: "Could not enable biometric key unlock.")
                }
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not enable biometric key unlock.")
        }
    }

    @PluginMethod
    fun getPgpBiometricPassphrase(call: PluginCall) {
        try {
            val fingerprint = call.getString("fingerprint")
                ?: throw IllegalArgumentException("Choose an OpenPGP key.")
            // No stored wrapped passphrase means biometric unlock is off for this key. That is
            // reported as enabled: false rather than as an error.
            val wrapped = AndroidAccountVault.pgpBiometricUnlock(fingerprint)
            if (wrapped == null) {
                call.resolve(JSObject().put("enabled", false))
                return
            }
            // The decrypt cipher is built from the stored wrapped value, and opening it happens
            // only after authentication succeeds.
            val decryptCipher = AndroidPgpBiometricUnlock.decryptCipher(
                context,
                fingerprint,
                wrapped
            )
            authenticatePgpCipher(call, decryptCipher) { cipher ->
                try {
                    val passphrase = AndroidPgpBiometricUnlock.open(wrapped, cipher)
                    call.resolve(JSObject()
                        .put("enabled", true)
                        .put("passphrase", passphrase))
                } catch (error: Exception) {
                    call.reject(error.message ?: "Could not unlock the OpenPGP key.")
                }
            }
        } catch (error: PgpBiometricUnlockException) {
            // When the helper reports BIOMETRIC_INVALIDATED, the stored wrapped passphrase and the
            // keystore key for this fingerprint are both removed. The next check then reports the
            // feature as off. If that cleanup itself fails, its own message is sent instead.
            if (error.errorCode == "BIOMETRIC_INVALIDATED") {
                try {
                    call.getString("fingerprint")?.let { fingerprint ->
                        AndroidAccountVault.setPgpBiometricUnlock(fingerprint, null)
                        AndroidPgpBiometricUnlock.deleteKey(fingerprint)
                    }
                } catch (cleanup: Exception) {
                    call.reject(cleanup.message ?: "Biometric unlock expired and could not be cleared.")
                    return
                }
            }
            // The helper's error code is passed through as the rejection code, so JavaScript can
            // branch on it, for example on BIOMETRIC_INVALIDATED.
            call.reject(error.message ?: "Biometric key unlock is unavailable.", error.errorCode)
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not unlock the OpenPGP key.")
        }
    }

    @PluginMethod
    fun removePgpBiometricUnlock(call: PluginCall) {
        try {
            val fingerprint = call.getString("fingerprint")
                ?: throw IllegalArgumentException("Choose an OpenPGP key.")
            // The stored wrapped passphrase is cleared before the keystore key is deleted. If the
            // delete then fails, the vault already reports unlock as off.
            AndroidAccountVault.setPgpBiometricUnlock(fingerprint, null)
            AndroidPgpBiometricUnlock.deleteKey(fingerprint)
            call.resolve(JSObject().put("enabled", false))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not remove biometric key unlock.")
        }
    }

    @PluginMethod
    fun pgpBiometricUnlockEnabled(call: PluginCall) {
        try {
            val fingerprint = call.getString("fingerprint")
                ?: throw IllegalArgumentException("Choose an OpenPGP key.")
            // Only asks the vault whether a wrapped passphrase exists for the fingerprint; no
            // cipher or keystore access happens.
            call.resolve(JSObject().put(
                "enabled",
                AndroidAccountVault.hasPgpBiometricUnlock(fingerprint)
            ))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not read biometric key-unlock settings.")
        }
    }

    /**
     * Biometric prompts can only be shown by MainActivity. With any other host, the call is
     * rejected immediately, and onAuthenticated never runs.
     */
    private fun authenticatePgpCipher(
        call: PluginCall,
        cipher: Cipher,
        onAuthenticated: (Cipher) -> Unit
    ) {
        val host = activity as? MainActivity
        if (host == null) {
            call.reject("Biometric key unlock is not available in this activity.")
            return
        }
        // The prompt is started on the UI thread. A failure to start it rejects the call there,
        // because this method has already returned to its caller by then.
        host.runOnUiThread {
            try {
                host.authenticatePgpCipher(cipher, PgpAuthenticationCallback(call, onAuthenticated))
            } catch (error: Exception) {
                call.reject(error.message ?: "Could not start biometric key unlock.")
            }
        }
    }

    /**
     * Missing "contacts" arrays count as empty. For example, a first save into a store with no
     * contacts compares an empty list against the new contacts.
     */
    private fun pgpStoreChangeWarning(previous: JSONObject, next: JSONObject): String? {
        val oldContacts = previous.optJSONArray("contacts") ?: JSONArray()
        val newContacts = next.optJSONArray("contacts") ?: JSONArray()
        return AndroidPgpPolicy.storeChangeWarning(
            pgpContacts(oldContacts),
            pgpContacts(newContacts)
        )
    }

    /**
     * Entries that are not JSON objects are skipped. Missing fingerprint or trust fields become
     * empty strings through optString.
     */
    private fun pgpContacts(values: JSONArray): List<AndroidPgpPolicy.ContactKey> =
        (0 until values.length())
            .mapNotNull { values.optJSONObject(it) }
            .map { value ->
                AndroidPgpPolicy.ContactKey(
                    value.optString("fingerprint"),
                    jsonStrings(value.optJSONArray("emails")),
                    value.optString("trust")
                )
            }

    private fun jsonStrings(values: JSONArray?): List<String> {
        if (values == null) return emptyList()
        return (0 until values.length())
            .map { values.optString(it) }
            .filter { it.isNotBlank() }
    }

    private fun showPgpConfirmation(
        title: String,
        message: String,
        confirmLabel: String,
        onConfirmed: () -> Unit,
        onCancelled: () -> Unit
    ) {
        // The gate is given two functions. The first shows the confirmation as an AlertDialog on
        // the UI thread and wires its buttons to confirmation.confirm/cancel. The second hands
        // work to bridge.execute.
        val gate = AndroidPgpConfirmationGate(
            { confirmation ->
                val host = activity
                host.runOnUiThread {
                    AlertDialog.Builder(host)
                        .setTitle(confirmation.title)
                        .setMessage(confirmation.message)
                        .setNegativeButton(confirmation.cancelLabel) { _, _ ->
                            confirmation.cancel()
                        }
                        .setPositiveButton(confirmation.confirmLabel) { _, _ ->
                            confirmation.confirm()
                        }
                        .setOnCancelListener { confirmation.cancel() }
                        .show()
                }
            },
            { work -> bridge.execute { work() } }
        )
        gate.request(title, message, confirmLabel, onConfirmed = onConfirmed, onCancelled = onCancelled)
    }

    @PluginMethod
    fun pgpGetMessageSource(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before opening messages.")
            // A missing folder defaults to Inbox. The uid is validated by
            // PgpMessageUid.requireValid before any mail server call.
            val folder = call.getString("folder") ?: "Inbox"
            val uid = PgpMessageUid.requireValid(call.data.opt("uid"))
            call.resolve(toJSObject(AndroidMailService.pgpMessageSource(account, folder, uid)))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not load the encrypted message.")
        }
    }

    @PluginMethod
    fun savePgpAttachment(call: PluginCall) {
        try {
            // The whole call payload is copied into a plain JSONObject and passed with the
            // context; this method does not require a saved mail account.
            call.resolve(
                toJSObject(
                    AndroidMailService.savePgpAttachment(
                        context,
                        JSONObject(call.data.toString())
                    )
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not save the decrypted attachment.")
        }
    }

    // ── Saved mail accounts ──────────────────────────────────────────────────

    @PluginMethod
    fun getAccount(call: PluginCall) {
        // With no active account, the call resolves with no data rather than rejecting. Otherwise
        // it returns the account's public form from publicAccount.
        val account = AndroidAccountVault.account()
        if (account == null) call.resolve() else call.resolve(toJSObject(AndroidAccountVault.publicAccount(account)))
    }

    @PluginMethod
    fun listAccounts(call: PluginCall) {
        // activeId is read from the raw store; optString yields an empty string when no account is
        // active.
        val store = AndroidAccountVault.read()
        call.resolve(JSObject()
            .put("accounts", AndroidAccountVault.publicAccounts())
            .put("activeId", store.optString("activeId")))
    }

    @PluginMethod
    fun selectAccount(call: PluginCall) {
        try {
            // The target account must exist before activeId is changed, so a stale id is rejected
            // without touching the store.
            val id = call.getString("id") ?: throw IllegalArgumentException("Choose a mail account.")
            val account = AndroidAccountVault.account(id)
                ?: throw IllegalStateException("That mail account is no longer available.")
            // The read-modify-write of activeId is done while holding the vault object's monitor,
            // so another writer locking the same object cannot interleave between the read and the
            // write.
            synchronized(AndroidAccountVault) {
                val store = AndroidAccountVault.read().put("activeId", id)
                AndroidAccountVault.write(store)
            }
            // The background mail service is restarted so it picks up the newly active account.
            MailIdleService.start(context)
            call.resolve(toJSObject(AndroidAccountVault.publicAccount(account)))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not select the mail account.")
        }
    }

    @PluginMethod
    fun removeAccount(call: PluginCall) {
        try {
            val id = call.getString("id") ?: throw IllegalArgumentException("Choose a mail account.")
            // The vault's answer after removal is returned as-is. The idle service is stopped once
            // no accounts remain, and restarted otherwise so it follows whichever account is left.
            val remaining = AndroidAccountVault.removeAccount(id)
            if (AndroidAccountVault.accounts().length() == 0) MailIdleService.stop(context)
            else MailIdleService.start(context)
            call.resolve(toJSObject(remaining))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not remove the mail account.")
        }
    }

    @PluginMethod
    fun deleteAllLocalData(call: PluginCall) {
        // Only one delete-all confirmation may be open at a time; a second request is rejected
        // while the first awaits an answer.
        if (wipeDialogShowing) {
            call.reject("A local-data deletion is already awaiting confirmation.")
            return
        }
        wipeDialogShowing = true
        AlertDialog.Builder(activity)
            .setTitle("Delete all local data?")
            .setMessage(
                "This permanently deletes every saved mail and DAV account, " +
                    "downloaded and cached mail, drafts, queued sends, local settings, " +
                    "OpenPGP keys and contacts, and attachments saved by ep-mail to Downloads. " +
                    "Encrypted mail cannot be recovered without a separate key backup."
            )
            .setNegativeButton("Cancel") { _, _ ->
                wipeDialogShowing = false
                // Cancelling resolves with deleted: false rather than rejecting, so the UI can
                // tell "user declined" from a failure.
                call.resolve(JSObject().put("deleted", false))
            }
            .setPositiveButton("Delete all data") { _, _ ->
                wipeDialogShowing = false
                // The order matters. Background mail is stopped first so it cannot write into
                // storage being wiped. Saved attachments are deleted before the vault wipe.
                // WebView data is cleared last, and only when the host is MainActivity.
                try {
                    MailIdleService.stop(context)
                    AndroidMailService.deleteSavedAttachments(context)
                    AndroidAccountVault.wipe()
                    (activity as? MainActivity)?.clearLocalWebData()
                    call.resolve(JSObject().put("deleted", true))
                } catch (error: Exception) {
                    call.reject(error.message ?: "Could not delete all local data.")
                }
            }
            .setOnCancelListener {
                wipeDialogShowing = false
                call.resolve(JSObject().put("deleted", false))
            }
            .show()
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        try {
            // Validation, a live server connection, then saving: an account is stored only after
            // AndroidMailService.connect returns. For example, a wrong password throws before
            // saveAccount, and nothing is written.
            val input = call.data
            val account = normalizeAccount(input)
            val status = AndroidMailService.connect(account)
            val saved = AndroidAccountVault.saveAccount(account)
            MailIdleService.start(context)
            // The result is the saved account's public form plus ok, the mailbox name and the
            // message count from the connection status; optInt gives 0 when the count is absent.
            val result = AndroidAccountVault.publicAccount(saved)
                .put("ok", true)
                .put("mailbox", status.optString("mailbox"))
                .put("messages", status.optInt("messages"))
            call.resolve(toJSObject(result))
        } catch (error: Exception) {
            // Every failure, including validation errors, is reported with this prefix followed by
            // the exception message.
            call.reject("Could not connect to the mailbox: ${error.message}")
        }
    }

    @PluginMethod
    fun updateAccount(call: PluginCall) {
        try {
            val id = call.getString("id") ?: throw IllegalArgumentException("Choose a mail account.")
            val current = AndroidAccountVault.account(id)
                ?: throw IllegalStateException("That mail account is no longer available.")
            // The submitted payload is copied so the blank-password substitution below does not
            // modify the call's own data.
            val submitted = JSONObject(call.data.toString())
            // A blank password means "keep the current one". For example, editing only the display
            // name reuses the stored password for the test connection and the save.
            if (submitted.optString("password").isBlank())
                submitted.put("password", current.optString("password"))
            // The id is forced back to the requested account after normalization, so saveAccount
            // receives the existing id rather than any id carried in the payload.
            val normalized = normalizeAccount(submitted).put("id", id)
            // As in connect, the changed settings must log in successfully before they replace the
            // stored account.
            val status = AndroidMailService.connect(normalized)
            val account = AndroidAccountVault.saveAccount(normalized)
            MailIdleService.start(context)
            val result = AndroidAccountVault.publicAccount(account)
                .put("mailbox", status.optString("mailbox"))
                .put("messages", status.optInt("messages"))
            call.resolve(toJSObject(result))
        } catch (error: Exception) {
            call.reject("Could not update the mailbox: ${error.message}")
        }
    }

    @PluginMethod
    fun listFolders(call: PluginCall) {
        try {
            // The active account is captured on the calling thread; the folder list is then
            // fetched on the folder pool, and the call is resolved from there.
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before listing folders.")
            folderListExecutor.execute {
                try {
                    call.resolve(toJSObject(AndroidMailService.listFolders(account)))
                } catch (error: Exception) {
                    call.reject(error.message ?: "Could not list mail folders.")
                }
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not list mail folders.")
        }
    }

    @PluginMethod
    fun createFolder(call: PluginCall) {
        try {
            // Runs synchronously on the calling thread. A missing name is passed as an empty
            // string, and AndroidMailService.createFolder decides what to do with it.
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before creating folders.")
            call.resolve(
                toJSObject(
                    AndroidMailService.createFolder(
                        account,
                        call.getString("name") ?: ""
                    )
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not create the folder.")
        }
    }

    @PluginMethod
    fun getCachedFolder(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before loading cached messages.")
            val folder = call.getString("folder") ?: "Inbox"
            // A missing offset becomes 0, and negative values are raised to 0. For example, offset
            // -20 is read as 0.
            val offset = (call.getInt("offset") ?: 0).coerceAtLeast(0)
            val filters = call.getObject("filters") ?: JSObject()
            val cached = AndroidAccountVault.cachedFolder(
                account.optString("id"),
                folder,
                offset,
                JSONObject(filters.toString())
            )
            // When nothing is cached, "cached" is set to JSON null rather than omitted, so
            // JavaScript sees an explicit null.
            call.resolve(JSObject().put("cached", cached ?: JSONObject.NULL))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not load cached messages.")
        }
    }

    // ── Mail synchronization ─────────────────────────────────────────────────

    @PluginMethod
    fun syncFolder(call: PluginCall) {
        // The folder is chosen in two steps. A filters.folder value is used only if it is one of
        // Inbox, Sent, Archive, Trash or Starred; otherwise the call's "folder" argument, or
        // Inbox, is used. That choice must then be a standard folder (now also allowing Snoozed)
        // or a custom folder, or Inbox is used.
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before syncing.")
            val filters = call.getObject("filters") ?: JSObject()
            // For example, filters.folder "Snoozed" is not taken here, so the call's own folder
            // argument decides. A call folder of "Snoozed" passes the second check, while an
            // unknown name that is not a custom folder becomes Inbox.
            val selected = filters.getString("folder")
                ?.takeIf { it in setOf("Inbox", "Sent", "Archive", "Trash", "Starred") }
                ?: (call.getString("folder") ?: "Inbox")
            val folder = if (
                selected in setOf("Inbox", "Sent", "Archive", "Trash", "Starred", "Snoozed") ||
                AndroidMailService.isCustomFolder(selected)
            ) selected else "Inbox"
            val offset = (call.getInt("offset") ?: 0).coerceAtLeast(0)

            // The account and filters are captured before the sync is handed to the mailbox pool;
            // a full pool rejects through the outer catch.
            mailboxExecutor.execute {
                try {
                    call.resolve(
                        toJSObject(
                            AndroidMailService.sync(
                                account,
                                folder,
                                offset,
                                JSONObject(filters.toString())
                            )
                        )
                    )
                } catch (error: Exception) {
                    // A failed sync does not trigger an outbox retry; return@execute skips it.
                    call.reject(error.message ?: "Could not sync the mailbox.")
                    return@execute
                }
                // Queued sends and actions are retried only after a sync succeeds, which serves as
                // evidence that the server is reachable again.
                retryOutbox(account)
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not sync the mailbox.")
        }
    }

    /**
     * The flush runs on the single outbox thread. Flush failures are only logged, because the sync
     * call has already been resolved. A shut-down executor is logged as a warning instead of
     * throwing into the mailbox task.
     */
    private fun retryOutbox(account: JSONObject) {
        try {
            outboxExecutor.execute {
                try { AndroidMailService.flushOutbox(account) } catch (error: Exception) {
                    Log.e("EpMailOutbox", "Could not retry queued mail operations", error)
                }
            }
        } catch (error: RejectedExecutionException) {
            Log.w("EpMailOutbox", "Could not schedule queued mail retry", error)
        }
    }

    @PluginMethod
    fun updateMessage(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before changing messages.")
            // The payload is copied up front, so the same JSONObject can be queued later if the
            // server cannot be reached.
            val input = JSONObject(call.data.toString())
            mailActionExecutor.execute {
                try {
                    call.resolve(toJSObject(AndroidMailService.updateMessage(account, input)))
                } catch (error: Exception) {
                    // Only connectivity failures are queued. For example, a ConnectException, even
                    // wrapped inside another exception, resolves with queued: true, while a
                    // server-side refusal is rejected with its message.
                    if (isConnectivityFailure(error)) {
                        try {
                            val accountId = account.optString("id")
                            // Each queued operation gets a fresh UUID and the type "action". The
                            // original input is stored as its data so the outbox can replay it
                            // later.
                            val operation = JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("type", "action")
                                .put("data", input)
                            AndroidAccountVault.enqueueMailOperation(accountId, operation)
                            call.resolve(JSObject().put("ok", true).put("queued", true))
                        } catch (queueError: Exception) {
                            call.reject(queueError.message ?: "Could not queue the message action.")
                        }
                    } else call.reject(error.message ?: "Could not update the message.")
                }
            }
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not update the message.")
        }
    }

    @PluginMethod
    fun setSnooze(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before setting a reminder.")
            // The uid is validated first. The source folder comes from sourceFolder, then folder,
            // then defaults to Inbox, and must be one of the four standard mail folders.
            val uid = PgpMessageUid.requireValid(call.data.opt("uid"))
            val source = call.getString("sourceFolder") ?: call.getString("folder") ?: "Inbox"
            if (source !in setOf("Inbox", "Sent", "Archive", "Trash"))
                throw IllegalArgumentException("That mailbox cannot be snoozed.")
            // A missing dueAt clears the snooze, which is reported as snoozed: false. A dueAt at
            // or before the current time is rejected. For example, passing the current time in
            // milliseconds fails.
            val until = call.getLong("dueAt")
            if (until != null && until <= System.currentTimeMillis())
                throw IllegalArgumentException("Choose a reminder time in the future.")
            AndroidAccountVault.setSnooze(
                account.optString("id"),
                uid,
                source,
                until,
                call.getString("subject") ?: ""
            )
            // The Snoozed folder and the source folder are both reported as changed, because the
            // message leaves one list and appears in the other.
            val update = JSONObject()
                .put("accountId", account.optString("id"))
                .put("foldersChanged", JSONArray().put("Snoozed").put(source))
            // setPackage limits delivery to this app. The receiver registered in load() relays the
            // payload to JavaScript as mailSyncUpdate, so open folder views refresh.
            context.sendBroadcast(
                Intent("studio.cyneza.mail.MAIL_SYNC_UPDATE")
                    .setPackage(context.packageName)
                    .putExtra("syncUpdate", update.toString())
            )
            // The background service is started so it can act on the new or cleared reminder time.
            MailIdleService.start(context)
            call.resolve(JSObject().put("ok", true).put("snoozed", until != null))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not set the reminder.")
        }
    }

    @PluginMethod
    fun checkSnoozeReminders(call: PluginCall) {
        try {
            // Asks MailIdleService to run its reminder check now; the call resolves with no data
            // once that returns.
            MailIdleService.checkSnoozeReminders(context)
            call.resolve()
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not check mail reminders.")
        }
    }

    @PluginMethod
    fun saveAttachment(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before downloading attachments.")
            val input = call.data
            // Passes the raw call data through unchanged, along with the context needed for
            // writing the file. Unlike previewAttachment, it does not copy the data into a plain
            // JSONObject first.
            call.resolve(toJSObject(AndroidMailService.saveAttachment(context, account, input)))
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not save the attachment.")
        }
    }

    @PluginMethod
    fun previewAttachment(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before previewing attachments.")
            call.resolve(
                toJSObject(
                    AndroidMailService.previewAttachment(
                        account,
                        JSONObject(call.data.toString())
                    )
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not preview the attachment.")
        }
    }

    @PluginMethod
    fun openExternal(call: PluginCall) {
        // A missing URL becomes an empty string, which fails the scheme check below.
        val raw = call.getString("url") ?: ""
        val uri = runCatching { Uri.parse(raw) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        if (uri == null || (scheme != "http" && scheme != "https") || uri.host.isNullOrBlank() || uri.userInfo != null) {
            call.reject("Only standard web links can be opened from mail.")
            return
        }
        // The full parsed URI is shown before anything opens. Cancel and dismiss both resolve with
        // opened: false, and only the positive button starts a browser.
        AlertDialog.Builder(activity)
            .setTitle("Open external link?")
            .setMessage("Email links can lead to fake sign-in pages or harmful content.\n\nCheck the full address before continuing:\n$uri")
            .setNegativeButton("Cancel") { _, _ -> call.resolve(JSObject().put("opened", false)) }
            .setPositiveButton("Open link") { _, _ ->
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    call.resolve(JSObject().put("opened", true))
                } catch (_: ActivityNotFoundException) {
                    call.reject("No browser is available to open this link.")
                } catch (error: Exception) {
                    call.reject(error.message ?: "Could not open the link.")
                }
            }
            .setOnCancelListener { call.resolve(JSObject().put("opened", false)) }
            .show()
    }

    @PluginMethod
    fun send(call: PluginCall) {
        // The payload is copied so a generated Message-ID can be added. A blank messageId gets a
        // random UUID form, so a queued retry of this input carries the same Message-ID.
        val input = JSONObject(call.data.toString())
        if (input.optString("messageId").isBlank()) {
            input.put("messageId", "<${UUID.randomUUID()}@ep-mail.local>")
        }
        // If the policy check throws, for example because a recipient address cannot be parsed,
        // the send is rejected before any dialog or network work.
        val plaintextWarning = try {
            plaintextSendWarning(input)
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not check the OpenPGP send policy.")
            return
        }
        if (plaintextWarning == null) {
            sendPrepared(call, input)
            return
        }
        // rawBase64 marks a prebuilt MIME message. Its contents are not inspected, so the dialog
        // wording changes to "unverified MIME" instead of "plaintext".
        val rawMime = input.optString("rawBase64").isNotBlank()
        showPgpConfirmation(
            title = if (rawMime) "Send unverified MIME?" else "Send without OpenPGP encryption?",
            message = plaintextWarning,
            confirmLabel = if (rawMime) "Send anyway" else "Send plaintext",
            onConfirmed = { sendPrepared(call, input) },
            onCancelled = {
                call.resolve(
                    JSObject()
                        .put("failed", true)
                        .put("code", "PLAINTEXT_CANCELLED")
                        .put("message", "Plaintext send cancelled.")
                )
            }
        )
    }

    /**
     * Runs either directly from send or from the confirmation callback. Connectivity failures are
     * queued for the outbox as type "send"; any other failure rejects.
     */
    private fun sendPrepared(call: PluginCall, input: JSONObject) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before sending.")
            call.resolve(toJSObject(AndroidMailService.send(account, input)))
        } catch (error: Exception) {
            // The account is looked up again here because the lookup inside the try may itself be
            // what failed. With no account, nothing is queued, and the error is rejected.
            val account = AndroidAccountVault.account()
            if (account != null && isConnectivityFailure(error)) {
                val accountId = account.optString("id")
                val operation = JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("type", "send")
                    .put("data", input)
                AndroidAccountVault.enqueueMailOperation(accountId, operation)
                call.resolve(JSObject().put("ok", true).put("queued", true))
            } else {
                call.reject(error.message ?: "Could not send the message.")
            }
        }
    }

    private fun plaintextSendWarning(input: JSONObject): String? {
        // Raw MIME always yields the raw-MIME warning, whatever the recipients or stored keys.
        if (input.optString("rawBase64").isNotBlank()) {
            return AndroidPgpPolicy.unverifiedRawMimeWarning()
        }
        val recipients = listOf(input.optString("to"), input.optString("cc"))
            .filter { it.isNotBlank() }
            .flatMap { value ->
                InternetAddress.parse(value, true).mapNotNull { address ->
                    address?.address?.lowercase()
                }
            }
            .distinct()
        val vault = AndroidAccountVault.pgpStore()
        val contacts = vault.optJSONArray("contacts") ?: JSONArray()
        val keys = vault.optJSONArray("keys") ?: JSONArray()
        val capable = mutableListOf<AndroidPgpPolicy.RecipientKey>()
        // For each recipient, every contact listing that address and every stored key whose email
        // matches it, ignoring case, is added as a RecipientKey. A recipient with two matching
        // contacts therefore appears twice.
        for (recipient in recipients) {
            for (index in 0 until contacts.length()) {
                val contact = contacts.optJSONObject(index) ?: continue
                val hasEmail = jsonStrings(contact.optJSONArray("emails"))
                    .any { it.equals(recipient, ignoreCase = true) }
                if (hasEmail) {
                    capable += AndroidPgpPolicy.RecipientKey(
                        recipient,
                        contact.optString("fingerprint")
                    )
                }
            }
            for (index in 0 until keys.length()) {
                val key = keys.optJSONObject(index) ?: continue
                if (key.optString("email").equals(recipient, ignoreCase = true)) {
                    capable += AndroidPgpPolicy.RecipientKey(
                        recipient,
                        key.optString("fingerprint")
                    )
                }
            }
        }
        // The policy decides from the recipient list, the matching keys and whether the UI asked
        // for OpenPGP; a null result means the send proceeds without a dialog.
        return AndroidPgpPolicy.plaintextSendWarning(
            recipients,
            capable,
            input.optBoolean("pgpRequested")
        )
    }

    @PluginMethod
    fun listDrafts(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before opening drafts.")
            // Drafts are read from the active account's stored JSON without any network access,
            // and offline: true is always reported; a missing array becomes empty.
            val drafts = account.optJSONArray("drafts")
            call.resolve(
                JSObject()
                    .put("drafts", drafts ?: JSONArray())
                    .put("offline", true)
            )
        } catch (error: Exception) { call.reject(error.message ?: "Could not open drafts.") }
    }

    @PluginMethod
    fun saveDraft(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before saving drafts.")
            val payload = JSONObject(call.data.toString())
            // Each field is stored as a newly built object. A blank id gets a new UUID, and the
            // fields are truncated: to and cc to 4000 characters, subject to 998, text to 500,000,
            // inReplyTo to 254 and references to 900. Attachments are kept as sent, and updatedAt
            // is set to the current time.
            val draft = JSONObject()
                .put("id", payload.optString("id").ifBlank { UUID.randomUUID().toString() })
                .put("to", payload.optString("to").take(4000))
                .put("cc", payload.optString("cc").take(4000))
                .put("subject", payload.optString("subject").take(998))
                .put("text", payload.optString("text").take(500000))
                .put("inReplyTo", payload.optString("inReplyTo").take(254))
                .put("references", payload.optString("references").take(900))
                .put("attachments", payload.optJSONArray("attachments") ?: JSONArray())
                .put("updatedAt", System.currentTimeMillis())
            AndroidAccountVault.saveDraft(account.optString("id"), draft)
            // Resolves with the draft exactly as stored, including any truncation and generated
            // id, so the UI can adopt the saved values.
            call.resolve(toJSObject(draft))
        } catch (error: Exception) { call.reject(error.message ?: "Could not save the draft.") }
    }

    @PluginMethod
    fun deleteDraft(call: PluginCall) {
        try {
            val account = AndroidAccountVault.account()
                ?: throw IllegalStateException("Add a mail account before deleting drafts.")
            // The draft id is required; the vault removes it from the active account's drafts.
            val id = call.getString("id") ?: throw IllegalArgumentException("Choose a draft.")
            AndroidAccountVault.deleteDraft(account.optString("id"), id)
            call.resolve(JSObject().put("ok", true))
        } catch (error: Exception) { call.reject(error.message ?: "Could not delete the draft.") }
    }

    /**
     * Walks the whole cause chain. It returns true for unknown host, refused connection, socket
     * timeout or SSL exceptions at any level. It also returns true for a cause whose lowercased
     * message contains one of the listed phrases. For example, an exception wrapping a cause with
     * the message "Connection refused: connect" counts.
     */
    private fun isConnectivityFailure(error: Throwable): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is UnknownHostException || cause is ConnectException ||
                cause is SocketTimeoutException || cause is SSLException) return true
            val message = cause.message.orEmpty().lowercase()
            if (listOf(
                    "network is unreachable", "connection timed out", "connection refused",
                    "unable to resolve host", "socket closed"
                ).any(message::contains)
            ) return true
            // The loop stops when a throwable has no cause. Such a chain has no match, so the
            // method returns false.
            cause = cause.cause
        }
        return false
    }

    // ── CalDAV and CardDAV accounts ──────────────────────────────────────────

    @PluginMethod
    fun davList(call: PluginCall) {
        try { call.resolve(toJSObject(AndroidDavService.list())) }
        catch (error: Exception) { call.reject(error.message ?: "Could not list DAV accounts.") }
    }

    @PluginMethod
    fun davConnect(call: PluginCall) {
        // The raw call data is passed through to AndroidDavService, which performs any validation;
        // its result is returned to JavaScript.
        try { call.resolve(toJSObject(AndroidDavService.connect(call.data))) }
        catch (error: Exception) {
            call.reject(error.message ?: "Could not connect the DAV account.")
        }
    }

    @PluginMethod
    fun davActivate(call: PluginCall) {
        try {
            // A missing type defaults to "caldav" and a missing id becomes an empty string;
            // AndroidDavService decides how to handle an unknown id.
            call.resolve(
                toJSObject(
                    AndroidDavService.activate(
                        call.getString("type") ?: "caldav",
                        call.getString("id") ?: ""
                    )
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not activate the DAV account.")
        }
    }

    @PluginMethod
    fun davRemove(call: PluginCall) {
        try {
            call.resolve(
                toJSObject(
                    AndroidDavService.remove(
                        call.getString("type") ?: "caldav",
                        call.getString("id") ?: ""
                    )
                )
            )
        } catch (error: Exception) {
            call.reject(error.message ?: "Could not remove the DAV account.")
        }
    }

    @PluginMethod
    fun davSync(call: PluginCall) {
        // Syncs only the account type named by "type", which defaults to "caldav".
        try { call.resolve(toJSObject(AndroidDavService.sync(call.getString("type") ?: "caldav"))) }
        catch (error: Exception) { call.reject(error.message ?: "Could not sync the DAV account.") }
    }

    @PluginMethod
    fun davSaveEvent(call: PluginCall) {
        // A null result from saveEvent resolves with no data; otherwise the returned object is
        // sent back.
        try { AndroidDavService.saveEvent(call.data)?.let { call.resolve(toJSObject(it)) } ?: call.resolve() }
        catch (error: Exception) { call.reject(error.message ?: "Could not save the calendar event.") }
    }

    @PluginMethod
    fun davDeleteEvent(call: PluginCall) {
        try { AndroidDavService.deleteEvent(call.data); call.resolve() }
        catch (error: Exception) { call.reject(error.message ?: "Could not delete the calendar event.") }
    }

    @PluginMethod
    fun davSaveContact(call: PluginCall) {
        // Same pattern as davSaveEvent: a null result resolves with no data; otherwise the
        // returned object is sent back.
        try { AndroidDavService.saveContact(call.data)?.let { call.resolve(toJSObject(it)) } ?: call.resolve() }
        catch (error: Exception) { call.reject(error.message ?: "Could not save the contact.") }
    }

    @PluginMethod
    fun davDeleteContact(call: PluginCall) {
        try { AndroidDavService.deleteContact(call.data); call.resolve() }
        catch (error: Exception) { call.reject(error.message ?: "Could not delete the contact.") }
    }

    /**
     * Builds a new account object from only the known fields, so any other keys in the input are
     * dropped. Text fields are trimmed, except the password, which is kept exactly as entered.
     */
    private fun normalizeAccount(input: JSONObject): JSONObject {
        val email = input.optString("email").trim()
        val password = input.optString("password")
        val displayName = input.optString("displayName").trim().take(80)
        val imapHost = input.optString("imapHost").trim()
        val smtpHost = input.optString("smtpHost").trim()
        // Missing ports default to IMAP 143 and SMTP 587, and both must lie in 1..65535. For
        // example, imapPort 0 or 70000 is rejected.
        val imapPort = input.optInt("imapPort", 143)
        val smtpPort = input.optInt("smtpPort", 587)
        // Email syntax, a non-blank password, a display name, and both host names are checked
        // together with one shared message. The display name must be non-blank after trimming and
        // is capped at 80 characters.
        if (!EMAIL.matches(email) || password.isBlank() || displayName.isBlank() || imapHost.isBlank() || smtpHost.isBlank()) throw IllegalArgumentException("Enter a valid email, account display name, password, and both mail server names.")
        if (imapPort !in 1..65535 || smtpPort !in 1..65535) throw IllegalArgumentException("Enter valid IMAP and SMTP ports (1–65535).")
        val id = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        val signature = input.optString("signature").take(5000)
        val notificationsEnabled = input.optBoolean("notificationsEnabled", true)
        // The sync interval defaults to 2 minutes and must be exactly 2, 5, 15, 30 or 60. For
        // example, 10 is rejected rather than rounded.
        val syncIntervalMinutes = input.optInt("syncIntervalMinutes", 2)
        if (syncIntervalMinutes !in listOf(2, 5, 15, 30, 60))
            throw IllegalArgumentException("Choose a supported mailbox sync interval.")
        val rules = normalizeRules(input.optJSONArray("rules"))
        return JSONObject().put("id", id).put("email", email).put("password", password)
            .put("displayName", displayName).put("imapHost", imapHost)
            .put("smtpHost", smtpHost).put("signature", signature)
            .put("notificationsEnabled", notificationsEnabled)
            .put("syncIntervalMinutes", syncIntervalMinutes)
            .put("rules", rules)
            .put("imapPort", imapPort).put("smtpPort", smtpPort)
            .put("imapSecure", input.optBoolean("imapSecure", false))
            .put("smtpSecure", input.optBoolean("smtpSecure", false))
    }

    private fun normalizeRules(input: JSONArray?): JSONArray {
        val rules = JSONArray()
        if (input == null) return rules
        // More than 50 rules rejects the whole account save rather than dropping the extra rules.
        if (input.length() > 50) throw IllegalArgumentException("You can set up to 50 mail rules per account.")
        for (index in 0 until input.length()) {
            // getJSONObject throws when an entry is not an object, so a malformed rule fails the
            // save.
            val item = input.getJSONObject(index)
            val senderContains = item.optString("senderContains").trim().take(200)
            val subjectContains = item.optString("subjectContains").trim().take(200)
            val action = item.optString("action")
            val value = item.optString("value").trim().take(200)
            // Each rule needs at least one non-empty condition, after trimming and truncation to
            // 200 characters, and an action of archive, move, label or flag. Errors use one-based
            // numbers, so the third rule is reported as "Mail rule 3".
            if ((senderContains.isEmpty() && subjectContains.isEmpty()) || action !in listOf("archive", "move", "label", "flag"))
                throw IllegalArgumentException("Mail rule ${index + 1} needs a sender or subject condition and a valid action.")
            if (action in listOf("move", "label") && value.isEmpty())
                throw IllegalArgumentException("Mail rule ${index + 1} needs a destination folder or label.")
            // A move destination may not contain CR, LF or NUL, and must be Inbox, Archive, Trash
            // or a custom folder. Label values only have to be non-empty.
            if (action == "move" && value.any { it == '\r' || it == '\n' || it == '\u0000' })
                throw IllegalArgumentException("Mail rule ${index + 1} has an invalid destination folder.")
            if (action == "move" && value !in listOf("Inbox", "Archive", "Trash") && !AndroidMailService.isCustomFolder(value))
                throw IllegalArgumentException("Mail rule ${index + 1} must move messages to Inbox, Archive, Trash, or one of your folders.")
            // A rule without an id gets a new UUID, so each stored rule has an id.
            val id = item.optString("id").ifBlank { UUID.randomUUID().toString() }
            rules.put(
                JSONObject().put("id", id)
                    .put("senderContains", senderContains)
                    .put("subjectContains", subjectContains)
                    .put("action", action).put("value", value)
            )
        }
        return rules
    }

    /**
     * Converts by serializing to a string and parsing it again, because JSObject is built from
     * JSON text here rather than from the JSONObject itself.
     */
    private fun toJSObject(json: JSONObject): JSObject = JSObject(json.toString())
}
