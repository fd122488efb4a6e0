// Stand-in for the engagement SDK's messaging helper (release-build names kept): shows an SDK
// push, other than a silent one, as a plain notification ("title", "message"), and keeps the
// push token.
package dd

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

class a_2 {
    var pushToken: String? = null
        private set

    fun e(context: Context, data: Map<String, String>) {
        if (af.a_2.b.a().h(data)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(gd.c_2.a_5.config?.notificationConfig?.smallIcon ?: android.R.drawable.ic_dialog_info)
            .setContentTitle(data["title"])
            .setContentText(data["message"])
            .build()
        manager.notify(data.hashCode(), notification)
    }

    fun f(context: Context, token: String) {
        pushToken = token
    }

    object b {
        private val instance = a_2()

        fun a() = instance
    }

    private companion object {
        const val CHANNEL = "general"
    }
}
