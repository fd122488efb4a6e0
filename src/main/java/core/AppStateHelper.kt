/*
 * Counts the activities that are between onActivityStarted and onActivityStopped, and uses that
 * count to tell whether the app is in the background. register must be called with the application
 * before the count means anything; the other lifecycle callbacks are left empty.
 */
package core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells whether the app is in the background: no activity is started.
 */
object AppStateHelper : Application.ActivityLifecycleCallbacks {

    private var application: Application? = null
    private var startedActivities = 0

    /**
     * Zero started activities means background, so before register the app always reads as
     * backgrounded.
     */
    fun isAppInBackground() = startedActivities == 0

    fun register(application: Application) {
        // A repeat call with the same application returns early, so the callbacks are never
        // registered twice for it; a different application resets the count to zero.
        if (this.application === application) return
        this.application = application
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going below zero when a stop arrives without a matching
        // start.
        if (startedActivities > 0) startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
