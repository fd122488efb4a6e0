/*
 * Tracks the app's activities through lifecycle callbacks. It keeps a weak reference to the
 * current activity and counts started activities. When the count goes from 0 to 1 it reports app
 * open to InAppManager, and when it drops back to 0 it reports background. register must run
 * before any of this.
 */
package app.inapp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import manager.InAppManager
import repository.VisibleCampaigns

/**
 * Follows the app's activities: the current one, and the app coming to the foreground or leaving it.
 */
internal object InAppModuleManager : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    /**
     * Weak, so a finished activity can still be garbage-collected.
     */
    private var activityReference = WeakReference<Activity>(null)
    /**
     * Started minus stopped activities: a move from 0 to 1 means app open, and a drop from 1 to 0
     * means background.
     */
    private var startedActivities = 0

    fun getActivity(): Activity? = activityReference.get()

    fun getCurrentScreenName(): String? = getActivity()?.javaClass?.name

    fun isInAppVisible() = VisibleCampaigns.currentInApp != null

    /**
     * A new application is a new process: nothing of an earlier one is on screen.
     */
    fun register(application: Application) {
        // Registering the same application again is a no-op, so the callbacks are never added
        // twice.
        if (this.application === application) return
        this.application = application
        activityReference = WeakReference(null)
        startedActivities = 0
        VisibleCampaigns.clear()
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        activityReference = WeakReference(activity)
        // Post-increment compares the old value, so only the first start, at count 0, triggers
        // onAppOpen; a second activity starting finds 1.
        if (startedActivities++ == 0) InAppManager.getInstance().onAppOpen(activity.applicationContext)
    }

    override fun onActivityResumed(activity: Activity) {
        activityReference = WeakReference(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going negative when an activity started before register
        // is stopped.
        if (startedActivities > 0 && --startedActivities == 0) InAppManager.getInstance().onAppBackground(activity.applicationContext)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when the destroyed activity is still the current one; a
        // newer activity may already have replaced it on start or resume.
        if (getActivity() === activity) {
            activityReference = WeakReference(null)
            VisibleCampaigns.clear()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
