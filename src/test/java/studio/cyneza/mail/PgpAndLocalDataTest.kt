package studio.cyneza.mail

import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import studio.cyneza.mail.example.PageSession

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PgpAndLocalDataTest {
    private val page = PageSession.start()
    private val fingerprint = "A".repeat(40)

    private fun store(trust: String) = JSONObject()
        .put("keys", JSONArray().put(JSONObject().put("fingerprint", fingerprint).put("email", "ada@example.test")
            .put("privateKey", "-----BEGIN PGP PRIVATE KEY BLOCK-----").put("publicKey", "-----BEGIN PGP PUBLIC KEY BLOCK-----")))
        .put("contacts", JSONArray().put(JSONObject().put("fingerprint", "B".repeat(40)).put("trust", trust)
            .put("emails", JSONArray().put("grace@example.test")).put("publicKey", "-----BEGIN PGP PUBLIC KEY BLOCK-----")))
        .put("settings", JSONObject())

    private fun trust() = page.call("pgpLoadStore").getJSONObject("data").getJSONArray("contacts").getJSONObject(0).getString("trust")

    private fun error(answer: JSONObject) = answer.getJSONObject("error")

    @Test
    fun keyStoreAsksBeforeTrustRises() {
        val leaky = store("unknown").put("settings", JSONObject().put("passphrase", "secret"))
        assertEquals("Passphrases must never be stored.", error(page.call("pgpSaveStore", JSONObject().put("store", leaky))).getString("message"))
        assertTrue(page.call("pgpSaveStore", JSONObject().put("store", store("unknown"))).getBoolean("success"))

        val cancelled = page.send("pgpSaveStore", JSONObject().put("store", store("verified")))
        page.answerDialog(confirm = false)
        assertEquals("OpenPGP key change cancelled.", error(page.await(cancelled)!!).getString("message"))
        assertEquals("unknown", trust())
        val confirmed = page.send("pgpSaveStore", JSONObject().put("store", store("verified")))
        page.answerDialog(confirm = true)
        assertTrue(page.await(confirmed)!!.getBoolean("success"))
        assertEquals("verified", trust())
    }

    @Test
    fun keyFileIsReadFromThePickerUnlessAppLockIsOn() {
        val armored = "-----BEGIN PGP PRIVATE KEY BLOCK-----\nabc\n-----END PGP PRIVATE KEY BLOCK-----\n"
        val picked = page.send("pickPgpPrivateKey")
        page.pickDocument(armored.toByteArray())
        assertEquals(armored, page.await(picked)!!.getJSONObject("data").getString("armoredKey"))

        page.call("setAppLockEnabled", JSONObject().put("enabled", true))
        assertTrue(error(page.call("pickPgpPrivateKey")).getString("message").startsWith("File import is unavailable while app lock is enabled."))
    }

    @Test
    fun biometricUnlockSealsAndOpensThePassphrase() {
        page.call("pgpSaveStore", JSONObject().put("store", store("unknown")))
        val unknown = page.call("setPgpBiometricUnlock", JSONObject().put("fingerprint", "C".repeat(40)).put("passphrase", "pw"))
        assertEquals("That OpenPGP key is no longer available.", error(unknown).getString("message"))

        val enabling = page.send("setPgpBiometricUnlock", JSONObject().put("fingerprint", fingerprint).put("passphrase", "correct horse"))
        page.answerBiometric(success = true)
        assertTrue(page.await(enabling)!!.getJSONObject("data").getBoolean("enabled"))
        assertTrue(page.call("pgpBiometricUnlockEnabled", JSONObject().put("fingerprint", fingerprint)).getJSONObject("data").getBoolean("enabled"))

        val opening = page.send("getPgpBiometricPassphrase", JSONObject().put("fingerprint", fingerprint))
        page.answerBiometric(success = true)
        assertEquals("correct horse", page.await(opening)!!.getJSONObject("data").getString("passphrase"))
        val cancelling = page.send("getPgpBiometricPassphrase", JSONObject().put("fingerprint", fingerprint))
        page.answerBiometric(success = false)
        assertEquals("BIOMETRIC_CANCELLED", error(page.await(cancelling)!!).getString("code"))

        page.call("removePgpBiometricUnlock", JSONObject().put("fingerprint", fingerprint))
        assertFalse(page.call("pgpBiometricUnlockEnabled", JSONObject().put("fingerprint", fingerprint)).getJSONObject("data").getBoolean("enabled"))
    }

    @Test
    fun draftsAreSavedListedAndDeleted() {
        assertEquals("Add a mail account before saving drafts.", error(page.call("saveDraft", JSONObject().put("subject", "Hi"))).getString("message"))
        AndroidAccountVault.saveAccount(JSONObject().put("id", "ada").put("email", "ada@example.test"))
        val draft = page.call("saveDraft", JSONObject().put("to", "grace@example.test").put("subject", "Hi")).getJSONObject("data")
        val drafts = page.call("listDrafts").getJSONObject("data").getJSONArray("drafts")
        assertEquals("Hi", drafts.getJSONObject(0).getString("subject"))
        page.call("deleteDraft", JSONObject().put("id", draft.getString("id")))
        assertEquals(0, page.call("listDrafts").getJSONObject("data").getJSONArray("drafts").length())
    }

    @Test
    fun onlyConfirmedWebLinksOpen() {
        assertEquals("Only standard web links can be opened from mail.", error(page.call("openExternal", JSONObject().put("url", "javascript:alert(1)"))).getString("message"))
        val opening = page.send("openExternal", JSONObject().put("url", "https://example.test/offer"))
        page.answerDialog(confirm = true)
        assertTrue(page.await(opening)!!.getJSONObject("data").getBoolean("opened"))
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.test/offer", intent.dataString)
    }

    @Test
    fun deleteAllLocalDataWipesOnlyWhatTheAppOwns() {
        AndroidAccountVault.saveAccount(JSONObject().put("id", "ada").put("email", "ada@example.test"))
        page.call("pgpSaveStore", JSONObject().put("store", store("unknown")))
        val saved = page.call("savePgpAttachment", JSONObject().put("name", "plan.txt").put("dataBase64", Base64.encodeToString("plan".toByteArray(), Base64.NO_WRAP)))
        assertNotNull(saved.getJSONObject("data").getString("uri"))
        page.downloads.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "other.txt")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/")
        })
        page.downloads.rows.values.last().put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, "org.example.other")

        val wiping = page.send("deleteAllLocalData")
        page.pump()
        assertEquals("A local-data deletion is already awaiting confirmation.", error(page.call("deleteAllLocalData")).getString("message"))
        page.answerDialog(confirm = true)
        assertTrue(page.await(wiping)!!.getJSONObject("data").getBoolean("deleted"))
        assertEquals(0, page.call("listAccounts").getJSONObject("data").getJSONArray("accounts").length())
        assertEquals(0, page.call("pgpLoadStore").getJSONObject("data").getJSONArray("keys").length())
        assertEquals(listOf("other.txt"), page.downloads.rows.values.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
    }
}
