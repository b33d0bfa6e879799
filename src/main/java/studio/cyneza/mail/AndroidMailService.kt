package studio.cyneza.mail

import android.content.Context
import org.json.JSONObject

object AndroidMailService {
    fun connect(account: JSONObject): JSONObject = TODO()
    fun listFolders(account: JSONObject): JSONObject = TODO()
    fun createFolder(account: JSONObject, name: String): JSONObject = TODO()
    fun isCustomFolder(name: String): Boolean = TODO()
    fun sync(account: JSONObject, folder: String, offset: Int, filters: JSONObject): JSONObject = TODO()
    fun flushOutbox(account: JSONObject): Unit = TODO()
    fun updateMessage(account: JSONObject, input: JSONObject): JSONObject = TODO()
    fun send(account: JSONObject, input: JSONObject): JSONObject = TODO()
    fun saveAttachment(context: Context, account: JSONObject, input: JSONObject): JSONObject = TODO()
    fun previewAttachment(account: JSONObject, input: JSONObject): JSONObject = TODO()
    fun pgpMessageSource(account: JSONObject, folder: String, uid: Long): JSONObject = TODO()
    fun savePgpAttachment(context: Context, input: JSONObject): JSONObject = TODO()
    fun deleteSavedAttachments(context: Context): Unit = TODO()
    fun applyRules(account: JSONObject, uids: List<Long>): Unit = TODO()
    fun checkForNewMail(account: JSONObject): Int = TODO()
}
