/*
 * Holds one instance's in-memory in-app state, read and written from job threads and the main
 * thread. It relies on concurrent collections and @Volatile fields, not locks. Fields with private
 * setters change only through the update methods. None of it is persisted, so it starts empty in
 * each process.
 */
package app.inapp

import campaigns.InAppCampaign
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import listeners.InAppLifeCycleListener
import listeners.SelfHandledInAppListener
import positions.InAppPosition
import testdata.TestInAppCampaignData
import testdata.TestInAppEvent
import testdata.TestInAppMeta

/**
 * The in-app state of one SDK instance that lives in memory.
 */
internal class InAppCache {
    /**
     * A weak reference, so holding a pending listener here never keeps that listener alive.
     */
    var pendingSelfHandledListener = WeakReference<SelfHandledInAppListener>(null)
    /**
     * A synchronized wrapper, because positions can be added from several threads.
     */
    val pendingNudgeCalls: MutableList<InAppPosition> = Collections.synchronizedList(mutableListOf())
    /**
     * Keyed by campaign id; the delayed-show job removes its own entry when it runs.
     */
    val scheduledCampaigns = ConcurrentHashMap<String, ScheduledCampaign>()
    /**
     * A set, so a listener added twice is kept once, and iteration works on a snapshot while
     * listeners are added or removed.
     */
    val lifecycleListeners = CopyOnWriteArraySet<InAppLifeCycleListener>()

    /** Gets self-handled campaigns that a trigger makes eligible. */
    @Volatile
    var selfHandledListener: SelfHandledInAppListener? = null

    /** Synced campaigns that have a trigger. */
    @Volatile
    var triggerCampaigns: List<InAppCampaign> = emptyList()

    /** Events of the test in-app session, kept while one is on. */
    val testInAppEvents = CopyOnWriteArrayList<TestInAppEvent>()

    /**
     * Replaced as a whole set on update, so readers always see one complete set of contexts.
     */
    @Volatile
    var inAppContext: Set<String> = emptySet()
        private set

    @Volatile
    var lastScreenData: ScreenData? = null
        private set

    /**
     * Set to true again by the app-open job; ViewHandler shows nothing while it is false.
     */
    @Volatile
    var isShowInAppEnabled = true
        private set

    @Volatile
    var testInAppMeta: TestInAppMeta? = null
        private set

    /** The test campaign that a test session's sync brought, until it is shown. */
    @Volatile
    var testInAppCampaignData: TestInAppCampaignData? = null
        private set

    fun addToPendingNudgeCalls(position: InAppPosition) {
        pendingNudgeCalls.add(position)
    }

    fun updateInAppContext(inAppContext: Set<String>) {
        this.inAppContext = inAppContext
    }

    fun updateLastScreenData(screenData: ScreenData) {
        lastScreenData = screenData
    }

    fun updateShowInAppState(enabled: Boolean) {
        isShowInAppEnabled = enabled
    }

    fun updateTestInAppMeta(testInAppMeta: TestInAppMeta?) {
        this.testInAppMeta = testInAppMeta
        // Ending the test session, by passing null, also drops the events collected for it.
        if (testInAppMeta == null) testInAppEvents.clear()
    }

    fun updateTestInAppCampaignData(data: TestInAppCampaignData?) {
        testInAppCampaignData = data
    }

    /**
     * Forgets the screen state when the app leaves the foreground.
     */
    fun reset() {
        // Only the screen data is cleared; contexts, the test session and listeners stay.
        lastScreenData = null
    }
}
