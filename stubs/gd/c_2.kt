// Stand-in for the engagement SDK's initialiser (release-build name kept): it creates the
// project's SdkInstance for the app id, with the SDK enabled or not, and starts the project's
// in-app module for it.
package gd

import android.app.Application
import android.content.Context
import com.moengage.core.MoEngage
import core.AppStateHelper
import core.InstanceMeta
import core.SdkInstance
import manager.InAppManager

class c_2 {
    object a_5 {
        /** The last configuration initialised, and the instance made for it. */
        var config: MoEngage.Builder? = null
            private set
        var sdkInstance: SdkInstance? = null
            private set

        fun b(context: Context, config: MoEngage.Builder, isSdkEnabled: Boolean) {
            val application = context.applicationContext as Application
            val instance = SdkInstance(InstanceMeta(config.appId, isSdkEnabled))
            SdkInstance.register(instance)
            this.config = config
            sdkInstance = instance
            AppStateHelper.register(application)
            InAppManager.getInstance().initialiseModule(application, instance)
        }
    }
}
