// Stand-in for Flutter's engine (not the real embedding): method channels in-process, with no
// codec and no threads. A call from the Dart side reaches the channel's handler on the calling
// thread, and invokeMethod hands method and arguments to whatever listens on the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: gets each (channel, method, arguments) that the platform side invokes. */
    var dartSide: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun toDart(channel: String, method: String, arguments: Any?) {
        dartSide?.invoke(channel, method, arguments)
    }

    /** A call from the Dart side; false when no handler listens on the channel. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }
}

class MethodCall(val method: String, val arguments: Any?) {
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

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)
}
