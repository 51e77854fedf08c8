/*
 * Checks that a launched MainActivity answers on both native channels. On the discovery channel,
 * start sends a "permission" state, asks for at least one permission and leaves the call waiting.
 * A vendor view created through the platform view registry gets its own channel named after its
 * id. Because reset empties HiCamera's reachable map, no camera accepts the uid, and the view
 * reports an "invalidConfiguration" error.
 */
package app.solrivo

import app.solrivo.vendor.CameraRuntime
import com.velrevia.control.HiCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun reset() {
        CameraRuntime.setCurrentView(null)
        HiCamera.reachable.clear()
    }

    @Test
    fun launchReachesBothChannels() {
        val dart = DartSide()
        val start = dart.call("solrivo/camera-discovery", "start")
        assertEquals(listOf("permission"), dart.sent("solrivo/camera-discovery", "state"))
        assertTrue(shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.isNotEmpty())
        assertTrue(!start.done)

        val id = dart.createView(mapOf("uid" to "ABCD-123456-EFGH", "username" to "admin", "password" to "x"))
        val channel = "solrivo/vendor/view/$id"
        val unknown = dart.call(channel, "zoom")
        assertEquals("notImplemented", unknown.error)
        dart.idleUntil { dart.sent(channel, "state").isNotEmpty() }
        val state = dart.sent(channel, "state").first() as Map<*, *>
        assertEquals("error", state["state"])
        assertTrue((state["detail"] as String).startsWith("invalidConfiguration:"))
        dart.call(channel, "close")
    }
}
