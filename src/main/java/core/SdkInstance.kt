/*
 * Ties each SDK instance to its logger and to its own single-threaded task runner. A registry lets
 * code that holds only an instance id look the instance up. An instance must be passed to register
 * before getInstance can return it.
 */
package core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import logger.Logger

/**
 * One SDK instance per app id. Instances are registered by id, so calls that carry only an
 * instance id can find theirs.
 */
class SdkInstance(val instanceMeta: InstanceMeta) {

    val logger = Logger("SDK_${instanceMeta.instanceId}")

    val taskHandler = TaskHandler(logger)

    companion object {
        private val instances = ConcurrentHashMap<String, SdkInstance>()

        fun register(sdkInstance: SdkInstance) {
            // A second instance with the same id replaces the first in the registry.
            instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
        }

        fun getInstance(instanceId: String): SdkInstance? = instances[instanceId]
    }
}

class InstanceMeta(val instanceId: String, val isSdkEnabled: Boolean)

data class AccountMeta(val appId: String)

/**
 * Runs the instance's work off the calling thread, one job at a time, in the order submitted.
 */
class TaskHandler(private val logger: Logger) {

    /**
     * A daemon thread, so jobs still pending do not keep the JVM running.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "sdk-tasks").apply { isDaemon = true } }

    fun submit(job: Runnable) {
        executor.execute {
            try {
                job.run()
            } catch (t: Throwable) {
                logger.logException(1, t) { "TaskHandler submit() : job failed" }
            }
        }
    }

    /**
     * submitRunnable and execute are the same call as submit under other names.
     */
    fun submitRunnable(runnable: Runnable) = submit(runnable)

    fun execute(job: Runnable) = submit(job)
}
