/*
 * Tests the vendor camera platform view through its own channel, "solrivo/vendor/view/<id>". setUp
 * clears CameraRuntime's current view and HiCamera's cameras and reachable list, then makes UID
 * reachable as admin and secret, so open with its defaults connects and streams. closeView closes
 * whatever view is left and waits for CameraRuntime's executor to drain. Each test opens a view,
 * waits for its state events and checks one feature: streaming and profiles, login failures,
 * snapshots and preview frames, recording, playback, stream switching, factory reset, control
 * commands, audio, or closing.
 */
package app.solrivo

import android.Manifest
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.os.Looper
import app.solrivo.vendor.CameraRuntime
import com.velrevia.control.HiCamera
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VendorCameraViewTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var dart: DartSide
    /**
     * open sets this to the newest view's channel, so states, detail, call and closeView all act
     * on the view opened last.
     */
    private var channel = ""

    @Before
    fun setUp() {
        CameraRuntime.setCurrentView(null)
        HiCamera.cameras.clear()
        HiCamera.reachable.clear()
        HiCamera.reachable[UID] = "admin" to "secret"
        dart = DartSide()
    }

    @After
    fun closeView() {
        // DartSide.call throws when nothing listens on the channel, as happens when no view was
        // opened or the view is already closed.
        runCatching { dart.call(channel, "close") }
        // get returns once all work queued before this empty task has run, so one test's camera
        // work cannot spill into the next test.
        CameraRuntime.executor().submit {}.get()
    }

    private fun open(uid: String = UID, password: String = "secret", profile: String = "main"): String {
        val id = dart.createView(mapOf("uid" to uid, "username" to "admin", "password" to password, "profile" to profile))
        channel = "solrivo/vendor/view/$id"
        return channel
    }

    private fun states(view: String = channel) = dart.sent(view, "state").map { (it as Map<*, *>)["state"] }

    /**
     * Reads the detail of the newest state event, whatever state it carries.
     */
    private fun detail(view: String = channel) = (dart.sent(view, "state").last() as Map<*, *>)["detail"] as String

    private fun streaming() {
        open()
        dart.idleUntil { "streaming" in states() }
    }

    private fun call(method: String, arguments: Any? = null) =
        dart.call(channel, method, arguments).also { reply -> dart.idleUntil { reply.done } }

    /**
     * JPEG data starts with the bytes FF D8.
     */
    private fun isJpeg(bytes: ByteArray) = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    private fun path(name: String) = File(folder.root, name).path

    @Test
    fun openingStreamsAndReportsProfiles() {
        val first = open()
        dart.idleUntil {
            states().containsAll(listOf("connected", "streaming")) && dart.sent(first, "frameProgress").isNotEmpty() &&
                (dart.sent(first, "profiles").lastOrNull() as? Map<*, *>)?.size == 2
        }
        // "connected" must come before "streaming".
        assertEquals(listOf("connected", "streaming"), states().take(2))
        assertEquals(mapOf("main" to "1280×720 · 主码流", "sub" to "640×352 · 子码流"), dart.sent(first, "profiles").last())
        // The first frame's timestamp must be wall-clock milliseconds from within the last five
        // seconds.
        val shown = (dart.sent(first, "frameProgress").first() as Map<*, *>)["timestampMilliseconds"] as Long
        assertTrue(System.currentTimeMillis() - shown in 0..5_000)

        // Once a second view streams, the first camera object that HiCamera made is expected to
        // report connect state 0.
        open()
        dart.idleUntil { "streaming" in states() }
        assertEquals(0, HiCamera.cameras.first().getConnectState())
    }

    @Test
    fun openingReportsWrongPasswordAndUnknownUid() {
        // A known uid with the wrong password fails with an "authentication:" detail, and a uid
        // that is not in reachable fails with "invalidConfiguration:".
        val wrong = open(password = "guess")
        dart.idleUntil { "error" in states(wrong) }
        assertTrue(detail(wrong).startsWith("authentication:"))

        val unknown = open(uid = "ZZZZ-000000-ZZZZ")
        dart.idleUntil { "error" in states(unknown) }
        assertTrue(detail(unknown).startsWith("invalidConfiguration:"))
    }

    @Test
    fun snapshotAndPreviewFrameAreJpeg() {
        streaming()
        val live = path("live.jpg")
        // A live snapshot answers with the path it wrote to.
        assertEquals(live, call("snapshot", mapOf("path" to live, "live" to true)).value)
        assertTrue(isJpeg(File(live).readBytes()))
        // A playback snapshot while no playback runs fails with "media".
        assertEquals("media", call("snapshot", mapOf("path" to path("p.jpg"), "playback" to true)).error)
        assertTrue(isJpeg(call("previewFrame").value as ByteArray))
    }

    @Test
    fun recordingWritesAFile() {
        streaming()
        val video = path("clip.mjpeg")
        assertEquals(true, call("startRecord", mapOf("path" to video)).value)
        // A second startRecord while a recording runs is refused.
        assertEquals("media", call("startRecord", mapOf("path" to path("other"))).error)
        // Real time passes so that frames get written before stopping; the file must then start as
        // a JPEG.
        Thread.sleep(400)
        assertEquals(video, call("stopRecord").value)
        assertTrue(isJpeg(File(video).readBytes()))
    }

    @Test
    fun playbackSnapshotsPausesAndSeeks() {
        streaming()
        // 2026-12-01 08:30:00, as the SDK's date layout holds it.
        val start = byteArrayOf(0xEA.toByte(), 0x07, 12, 1, 2, 8, 30, 0)
        // Playback takes its start time as the eight bytes above.
        assertEquals(true, call("playback", mapOf("start" to start)).value)
        Thread.sleep(300)
        assertNotNull(call("snapshot", mapOf("path" to path("played.jpg"), "playback" to true)).value)
        assertEquals(true, call("pausePlayback").value)
        // Seeking to 10 of 60 seconds is accepted and seeking to 60 of 60 is refused, so the
        // target must be below the duration.
        assertEquals(true, call("preparePlaybackSeek", mapOf("seconds" to 10, "duration" to 60)).value)
        assertEquals("media", call("preparePlaybackSeek", mapOf("seconds" to 60, "duration" to 60)).error)
    }

    @Test
    fun setStreamSwitchesToSub() {
        streaming()
        val before = states().size
        assertEquals(true, call("setStream", mapOf("profile" to "sub")).value)
        dart.idleUntil { states().drop(before).contains("streaming") }
        val frame = call("previewFrame").value as ByteArray
        // After the switch, preview frames are 640 pixels wide, matching the 640×352 sub profile
        // reported earlier. An unknown profile name fails with "media".
        assertEquals(640, BitmapFactory.decodeByteArray(frame, 0, frame.size).width)
        assertEquals("media", call("setStream", mapOf("profile" to "hd")).error)
    }

    @Test
    fun factoryResetIsConfirmedOnce() {
        streaming()
        val reset = dart.call(channel, "factoryReset")
        // A second reset while the first one is still pending fails with "offline".
        assertEquals("offline", dart.call(channel, "factoryReset").error)
        dart.idleUntil { reset.done }
        assertEquals(true, reset.value)
        // A second reset 6 s later, confirmed only after the first one's 12 s have passed, is still
        // confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The latch keeps the single-thread executor busy, so the second reset's queued work
        // cannot run until countDown. That happens after another 6 s of looper time, 12 s in all
        // since the first reset.
        val cameraBusy = CountDownLatch(1)
        CameraRuntime.executor().execute { cameraBusy.await() }
        val second = dart.call(channel, "factoryReset")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        cameraBusy.countDown()
        dart.idleUntil { second.done }
        assertEquals(true, second.value)
    }

    @Test
    fun sendControlRepliesThroughControlEvents() {
        streaming()
        val data = byteArrayOf(1, 0, 0, 0)
        // An accepted command answers true at once. The camera's reply arrives later as a
        // "control" event that carries the command, status 0 and the same data that was sent.
        assertEquals(true, call("sendControl", mapOf("command" to 0x7111, "data" to data)).value)
        dart.idleUntil { dart.sent(channel, "control").isNotEmpty() }
        val reply = dart.sent(channel, "control").single() as Map<*, *>
        assertEquals(listOf(0x7111, 0), listOf(reply["command"], reply["status"]))
        assertArrayEquals(data, reply["data"] as ByteArray)
        // A command outside the accepted codes fails with "media".
        assertEquals("media", call("sendControl", mapOf("command" to 0x1234, "data" to data)).error)
    }

    @Test
    fun listenAndTalkFollowAudioFocus() {
        streaming()
        val camera = HiCamera.cameras.last()
        val audio = shadowOf(dart.activity.getSystemService(AudioManager::class.java))
        assertEquals(true, call("listen", mapOf("enabled" to true)).value)
        assertTrue(camera.listening)
        // Calls the registered focus listener with a permanent loss, then waits for the executor
        // before checking that listening has stopped.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        CameraRuntime.executor().submit {}.get()
        assertFalse(camera.listening)

        // Talking without RECORD_AUDIO fails with "media" and asks for exactly that permission;
        // once it is granted, talk succeeds.
        assertEquals("media", call("talk", mapOf("enabled" to true)).error)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, call("talk", mapOf("enabled" to true)).value)
        assertTrue(camera.talking)
        assertEquals(true, call("talk", mapOf("enabled" to false)).value)
        assertFalse(camera.talking)
        // Turning talk off must abandon the same focus request that was made last.
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun closeReleasesTheSdk() {
        streaming()
        val camera = HiCamera.cameras.last()
        assertEquals(null, call("close").value)
        // After close the view's channel has no handler, so DartSide.call's check throws.
        dart.idleUntil { camera.getConnectState() == 0 }
        assertThrows(IllegalStateException::class.java) { dart.call(channel, "previewFrame") }
    }

    private companion object {
        const val UID = "ABCD-123456-EFGH"
    }
}
