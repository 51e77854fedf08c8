package app.solrivo

import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side of the app over the stand-in engine: launches MainActivity as Android would,
 * calls its channels and keeps what the platform side sends back.
 */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val engine = activity.flutterEngine!!
    private val messenger = engine.dartExecutor.binaryMessenger
    /** Channel, method and arguments of each call from the platform side. */
    val events = mutableListOf<Triple<String, String, Any?>>()

    init {
        messenger.dartSide = { channel, method, arguments -> events += Triple(channel, method, arguments) }
    }

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var message: String? = null

        override fun success(result: Any?) {
            done = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true
            error = errorCode
            message = errorMessage
        }

        override fun notImplemented() {
            done = true
            error = "notImplemented"
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { check(messenger.call(channel, method, arguments, it)) { "nothing listens on $channel" } }

    /** The user's answer to the last permission request: all of it allowed, or all of it denied. */
    fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /** What a platform view widget does: asks the engine for a view, and answers its id. */
    fun createView(args: Map<String, Any?>): Int =
        engine.platformViewsController.createView("solrivo/vendor/view", args)

    /** The arguments of each call of [method] on [channel] so far. */
    fun sent(channel: String, method: String) = events.filter { it.first == channel && it.second == method }.map { it.third }

    /**
     * Runs the main looper, 100 ms of its clock a step, until [condition] holds, for at most
     * [seconds] of real time.
     */
    fun idleUntil(seconds: Long = 10, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out; events: $events" }
            Thread.sleep(10)
        }
    }
}
