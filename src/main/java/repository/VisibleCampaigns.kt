/*
 * Tracks the in-apps on screen in state that is shared across the whole process by all instances.
 * Entries are cleared one campaign at a time or all at once.
 */
package repository

import configmeta.InAppConfigMeta
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The in-apps on screen: at most one general in-app, and the nudges beside it.
 */
object VisibleCampaigns {
    @Volatile
    var currentInApp: InAppConfigMeta? = null

    val visibleNudges = CopyOnWriteArrayList<InAppConfigMeta>()

    fun remove(campaignId: String) {
        if (currentInApp?.campaignId == campaignId) currentInApp = null
        // Removes every nudge with this id, not only the first one.
        visibleNudges.removeIf { it.campaignId == campaignId }
    }

    fun clear() {
        currentInApp = null
        visibleNudges.clear()
    }
}
