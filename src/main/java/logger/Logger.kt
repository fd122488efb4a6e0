/*
 * Sends messages to the Android log through one private method, under the instance's tag or, for
 * calls through the companion, the fixed tag SDK. Messages are passed as lambdas and are built
 * only when written.
 */
package logger

import android.util.Log

/**
 * Writes to Android's log. Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose.
 */
class Logger(private val tag: String) {

    fun log(level: Int = 5, throwable: Throwable? = null, message: () -> String) = write(tag, level, throwable, message)

    fun logException(level: Int, throwable: Throwable, message: () -> String) = write(tag, level, throwable, message)

    fun print(level: Int, throwable: Throwable, message: () -> String) = write(tag, level, throwable, message)

    companion object {
        private const val TAG = "SDK"

        fun print(message: () -> String) = write(TAG, 5, null, message)

        fun printException(level: Int, throwable: Throwable, message: () -> String) = write(TAG, level, throwable, message)

        private fun write(tag: String, level: Int, throwable: Throwable?, message: () -> String) {
            val text = if (throwable == null) message() else message() + "\n" + Log.getStackTraceString(throwable)
            // The priority is Log.ASSERT minus the level after the level is clamped to 1..5. Level
            // 1 gives 6, which is ERROR, and level 5 gives 2, which is VERBOSE; a level of 9 is
            // treated as 5.
            Log.println(Log.ASSERT - level.coerceIn(1, 5), tag, text)
        }
    }
}
