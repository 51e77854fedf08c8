/*
 * Walks through discovery and then a camera view, printing each step followed by the channel
 * events it produced. The camera's name is registered in HiCamera's reachable map as admin and
 * secret. A view opened with those credentials and the sub profile is therefore expected to reach
 * "streaming".
 */
package app.solrivo

import android.bluetooth.BluetoothManager
import app.solrivo.stubs.BleCamera
import app.solrivo.vendor.CameraRuntime
import com.velrevia.control.HiCamera
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: launches MainActivity under Robolectric as Android would, and plays the Dart
 * side's part against the stand-in camera. Its name matches no test pattern, so the test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        CameraRuntime.setCurrentView(null)
        val dart = DartSide()
        var shown = 0
        fun show(step: String) {
            println(step)
            // Prints only the events added since the last step; shown counts the events already
            // printed.
            dart.events.drop(shown).forEach { (channel, method, arguments) -> println("  $channel $method $arguments") }
            shown = dart.events.size
        }
        val adapter = dart.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)

        val start = dart.call("solrivo/camera-discovery", "start")
        show("start: answered ${start.done}")
        dart.answerPermissionRequest(granted = true)
        show("permissions granted: start answered ${start.done}, error ${start.error}")
        val camera = BleCamera("ABCD-123456-EFGH", "00:11:22:33:44:01", listOf(mapOf("ssid" to "Home", "rssi" to -40)), "Home", "pass1234")
        camera.advertise(adapter)
        dart.idleUntil { dart.sent("solrivo/camera-discovery", "device").isNotEmpty() }
        show("the stand-in camera advertises")

        HiCamera.reachable[camera.name] = "admin" to "secret"
        val id = dart.createView(mapOf("uid" to camera.name, "username" to "admin", "password" to "secret", "profile" to "sub"))
        val view = "solrivo/vendor/view/$id"
        dart.idleUntil { dart.sent(view, "state").any { (it as Map<*, *>)["state"] == "streaming" } }
        show("camera view $id opened")
        dart.call(view, "close")
        // The single-thread executor runs tasks in order, so once this empty task finishes,
        // everything queued before it has run.
        CameraRuntime.executor().submit {}.get()
    }
}
