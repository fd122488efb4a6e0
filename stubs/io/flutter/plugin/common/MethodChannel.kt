// Stand-in for Flutter's embedding: method channels between the app and the Dart side. The Dart side
// is the host's, so the messenger lets a caller (a test or a launcher) send a call on a named channel
// and read the answer, and keeps in order what the app invokes back on each channel.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val invoked = HashMap<String, MutableList<MethodCall>>()

    /** Sends a call as Dart would; the reply is filled in when the handler answers, now or later. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What the app invoked on the channel so far, in order. */
    fun invoked(channel: String): List<MethodCall> = synchronized(invoked) { invoked[channel].orEmpty().toList() }

    internal fun record(channel: String, call: MethodCall) {
        synchronized(invoked) { invoked.getOrPut(channel) { ArrayList() }.add(call) }
    }

    /** The answer to one call: a success value, an error code and message, or notImplemented. */
    class Reply : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var errorMessage: String? = null
            private set
        var isNotImplemented = false
            private set

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() {
            answered = true
            isNotImplemented = true
        }
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments other than a Map give null here, while Flutter's MethodCall reads a JSONObject by
     * key and throws ClassCastException for any other type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.record(name, MethodCall(method, arguments))
    }
}
