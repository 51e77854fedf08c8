/*
 * Drives the discovery channel "solrivo/camera-discovery" through DartSide under Robolectric, with
 * BleCamera objects playing the cameras. Each test starts from a fresh activity made in launch.
 * The helpers grant the four permissions, switch the adapter on, start a scan, wait until a
 * camera's advertisement comes back as a "device" event, and then connect to it. The tests check
 * the state events and the replies or error codes of start, stop, connect, networks, configure and
 * disconnect, including how these fail when no camera is connected.
 */
package app.solrivo

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import app.solrivo.stubs.BleCamera
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraDiscoveryTest {
    private val permissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    /**
     * The default camera reports these two networks, and the "networks" reply is compared with
     * this list exactly.
     */
    private val home = listOf(mapOf("ssid" to "Home", "rssi" to -40), mapOf("ssid" to "Cafe", "rssi" to -71))
    private lateinit var dart: DartSide
    /**
     * The adapter is read anew on each use, because startAnswersCancelDenialAndAdapterOff replaces
     * dart partway through.
     */
    private val adapter get() = dart.activity.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun launch() {
        dart = DartSide()
    }

    private fun states() = dart.sent(CHANNEL, "state")

    private fun devices() = dart.sent(CHANNEL, "device").map { it as Map<*, *> }

    /**
     * Runs the main looper until the reply arrives, so its result can be asserted right away.
     */
    private fun call(method: String, arguments: Any? = null) =
        dart.call(CHANNEL, method, arguments).also { reply -> dart.idleUntil { reply.done } }

    /** A camera that accepts the "Home" network with password "pass1234". */
    private fun camera(
        name: String = "ABCD-123456-EFGH",
        address: String = "00:11:22:33:44:01",
        networks: List<Map<String, Any?>> = home,
        rssi: Int = -55,
    ) = BleCamera(name, address, networks, "Home", "pass1234", rssi)

    /** Scans with the permissions granted and the adapter on, and finds [camera]. */
    private fun find(camera: BleCamera) {
        shadowOf(dart.activity.application).grantPermissions(*permissions)
        shadowOf(adapter).setEnabled(true)
        call("start")
        camera.advertise(adapter)
        // A device event's id is the camera's Bluetooth address, so this waits for this particular
        // camera.
        dart.idleUntil { devices().any { it["id"] == camera.address } }
    }

    /**
     * Returns only with a connected camera; a connect reply other than true fails the test here.
     */
    private fun connected(camera: BleCamera) = camera.also {
        find(it)
        assertEquals(true, call("connect", mapOf("id" to it.address)).value)
    }

    @Test
    fun startAsksForPermissionThenListsCamerasUntilFinished() {
        shadowOf(adapter).setEnabled(true)
        // Without permissions, start sends a "permission" state and stays unanswered until the
        // request is answered. A second start made meanwhile is refused with "busy".
        val start = dart.call(CHANNEL, "start")
        assertEquals(listOf("permission"), states())
        assertEquals("busy", dart.call(CHANNEL, "start").error)
        dart.answerPermissionRequest(granted = true)
        assertTrue(start.done && start.error == null)
        assertEquals(listOf("permission", "scanning"), states())

        val uid = camera(rssi = -48)
        val named = camera("IPC-Porch", "00:11:22:33:44:02")
        val speaker = camera("Speaker", "00:11:22:33:44:03")
        listOf(uid, named, speaker).forEach { it.advertise(adapter) }
        // "Speaker" is never listed, while the UID-shaped name and the "IPC-" name are, in the
        // order they were advertised.
        dart.idleUntil { devices().size == 2 }
        assertEquals(mapOf("id" to uid.address, "uid" to "ABCD-123456-EFGH", "name" to "ABCD-123456-EFGH", "rssi" to -48), devices()[0])
        assertEquals("IPC-Porch", devices()[1]["uid"])

        // After 30 seconds of looper time the scan ends by itself with a "finished" state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("finished", states().last())
    }

    @Test
    fun startAnswersCancelDenialAndAdapterOff() {
        val pending = dart.call(CHANNEL, "start")
        // Destroying the activity while start waits for permission answers start with "cancelled".
        dart.controller.pause().stop().destroy()
        assertEquals("cancelled", pending.error)

        dart = DartSide()
        val denied = dart.call(CHANNEL, "start")
        dart.answerPermissionRequest(granted = false)
        assertEquals("permission", denied.error)
        assertEquals("unauthorized", states().last())

        shadowOf(dart.activity.application).grantPermissions(*permissions)
        // The permissions are granted but the adapter was never switched on, so start reports
        // "poweredOff".
        call("start")
        assertEquals("poweredOff", states().last())
    }

    @Test
    fun stopDropsLaterAdvertisements() {
        find(camera())
        call("stop")
        camera("WXYZ-654321-ABCD", "00:11:22:33:44:09").advertise(adapter)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, devices().size)
    }

    @Test
    fun connectSubscribesOrAnswersUnknownDevice() {
        connected(camera())
        assertEquals("device", call("connect", mapOf("id" to "00:00:00:00:00:00")).error)
    }

    @Test
    fun networksComeWholeOrInFragments() {
        assertEquals("connection", call("networks").error)
        connected(camera())
        assertEquals(home, call("networks").value)

        // Thirty long entries make the JSON list longer than one 512-byte packet. BleCamera then
        // sends it as notifications between the "S" and "E" markers, and the reply must still
        // equal the whole list.
        val crowded = (1..30).map { mapOf("ssid" to "Neighbour network number $it", "rssi" to -60 - it) }
        connected(camera("WXYZ-654321-ABCD", "00:11:22:33:44:02", crowded))
        assertEquals(crowded, call("networks").value)
    }

    @Test
    fun configureIsAcceptedOrRefused() {
        connected(camera())
        assertEquals(true, call("configure", mapOf("ssid" to "Home", "password" to "pass1234")).value)
        // BleCamera answers a wrong password with a "fail" notification and an unknown SSID with a
        // "nossid" state, and each is expected to reach Dart as its own message.
        assertEquals("摄像头未接受无线信息，请重试", call("configure", mapOf("ssid" to "Home", "password" to "wrong")).message)
        assertEquals("摄像头拒绝配置，请检查无线名称和密码", call("configure", mapOf("ssid" to "Cafe", "password" to "pass1234")).message)
        // An empty SSID and a 33-character SSID are both refused with the "configuration" code.
        assertEquals("configuration", call("configure", mapOf("ssid" to "", "password" to "pass1234")).error)
        assertEquals("configuration", call("configure", mapOf("ssid" to "x".repeat(33), "password" to "pass1234")).error)
    }

    @Test
    fun disconnectAnswersThePendingCall() {
        connected(camera())
        val networks = dart.call(CHANNEL, "networks")
        // Disconnecting answers the networks call that is still waiting, and after that networks
        // fails as if no camera had ever been connected.
        call("disconnect")
        assertEquals("操作已取消", networks.message)
        assertEquals("connection", call("networks").error)
    }

    private companion object {
        const val CHANNEL = "solrivo/camera-discovery"
    }
}
