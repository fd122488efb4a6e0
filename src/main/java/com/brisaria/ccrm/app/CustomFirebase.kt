/*
 * Handles Firebase messages and tokens: data accepted by af.a_2.b.a().g goes to dd.a_2.b.a().e,
 * with ua.b_2.a_5.r called using "SILENT_PUSH" when h also accepts it, and new tokens go to
 * dd.a_2.b.a().f.
 */
package com.brisaria.ccrm.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import core.Properties
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

class CustomFirebase:FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        if (af.a_2.b.a().g(message.data)) {
            if(af.a_2.b.a().h(message.data)){
                ua.b_2.a_5.r(this.application,"SILENT_PUSH", Properties())
            }
            dd.a_2.b.a().e(this.application,message.data)

        } else {
            // Any other message is passed to a newly created Flutter messaging service instance.
            FlutterFirebaseMessagingService().onMessageReceived(message)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        dd.a_2.b.a().f(this.application,token)

    }
}
