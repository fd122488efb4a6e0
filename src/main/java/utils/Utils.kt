/*
 * Gathers small helpers for clock readings, device facts, the account of an instance, and posting
 * work to the main thread.
 */
package utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import core.AccountMeta
import core.SdkInstance

fun accountMeta(sdkInstance: SdkInstance) = AccountMeta(sdkInstance.instanceMeta.instanceId)

fun appContext(context: Context): Context = context.applicationContext

fun currentMillis() = System.currentTimeMillis()

/**
 * Integer division truncates, so 1,999 ms gives 1 second.
 */
fun currentSeconds() = currentMillis() / 1000

fun deviceType(context: Context) =
    if (context.resources.configuration.smallestScreenWidthDp >= 600) "TABLET" else "MOBILE"

fun hasPushPermission(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()

fun postOnMainThread(block: () -> Unit) {
    // The block runs later on the main looper, never inline, even when this is called from the
    // main thread.
    Handler(Looper.getMainLooper()).post(block)
}
