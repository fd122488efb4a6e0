// Stand-in for the engagement SDK's public configuration API (release-build names kept, called
// members only): the builder holds what App passes to the initialiser.
package com.moengage.core

import android.content.Context

class MoEngage {
    class Builder(val context: Context, val appId: String, val dataCenter: ta.a_2) {
        var notificationConfig: va.l_2? = null
            private set

        fun b(notificationConfig: va.l_2): Builder {
            this.notificationConfig = notificationConfig
            return this
        }
    }
}
