/*
 * A single shared daemon thread runs delayed in-app work. ScheduledCampaign pairs a campaign
 * payload with the future of its pending run.
 */
package app.inapp

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import payloads.CampaignPayload

internal object DelayedTaskScheduler {
    /**
     * As a daemon, the thread never keeps the process alive; with only one thread, due tasks run
     * one after another.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "inapp-delays").apply { isDaemon = true } }

    /**
     * Runs the task after delay seconds.
     */
    fun schedule(delay: Long, task: () -> Unit): ScheduledFuture<*> = executor.schedule(Runnable { task() }, delay, TimeUnit.SECONDS)
}

internal class ScheduledCampaign(val payload: CampaignPayload, val scheduledFuture: ScheduledFuture<*>)
