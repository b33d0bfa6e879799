package studio.cyneza.mail

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

class MailIdleService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        fun start(context: Context) {}
        fun stop(context: Context): Unit = TODO()
        fun checkSnoozeReminders(context: Context): Unit = TODO()
        fun notifyNewMail(context: Context, account: JSONObject, count: Int): Unit = TODO()
    }
}
