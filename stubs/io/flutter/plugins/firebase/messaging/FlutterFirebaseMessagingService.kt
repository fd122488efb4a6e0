// Stand-in for Flutter's Firebase messaging plugin: keeps the push messages handed to Flutter.
package io.flutter.plugins.firebase.messaging

import com.google.firebase.messaging.RemoteMessage

class FlutterFirebaseMessagingService {
    fun onMessageReceived(message: RemoteMessage) {
        synchronized(received) { received.add(message) }
    }

    companion object {
        /** Every message that reached Flutter, in order. */
        val received: MutableList<RemoteMessage> = ArrayList()
    }
}
