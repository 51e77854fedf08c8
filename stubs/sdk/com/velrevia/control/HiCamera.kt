// Stand-in for the vendor camera SDK and the network camera behind it: a device, not rebuilt.
// Whoever runs it sets up the cameras that are reachable; a camera then answers by what it was
// made with and what it is sent. Its video is plain frames, one colour each, made on the SDK's own
// thread at a steady rate and sized by the stream in use.
package com.velrevia.control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import app.solrivo.vendor.ControlCommands
import com.velrevia.callback.ICameraIOSessionCallback
import com.velrevia.callback.ICameraPlayStateCallback
import com.velrevia.content.VelreViaDefines
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@Suppress("UNUSED_PARAMETER", "FunctionName")
class HiCamera(context: Context, private val uid: String, private val username: String, private val password: String) {
    private val sdk = Executors.newSingleThreadScheduledExecutor { Thread(it, "sdk-$uid").apply { isDaemon = true } }
    @Volatile
    private var state = 0
    private var playState: ICameraPlayStateCallback? = null
    private var ioSession: ICameraIOSessionCallback? = null
    private var frames: ScheduledFuture<*>? = null
    private var stream = 1
    private var firstFrame = true
    private var frameCount = 0
    /** During playback, the time shown, in milliseconds since 1970; null in live view. */
    private var playbackTime: Long? = null
    /** Where playback started, in seconds since 1970. */
    private var playbackStart = 0L
    private var paused = false
    private var recording: FileOutputStream? = null
    @Volatile
    private var lastFrame: Bitmap? = null
    @Volatile
    var listening = false
        private set
    @Volatile
    var talking = false
        private set

    init {
        cameras += this
    }

    fun registerPlayStateListener(callback: ICameraPlayStateCallback) { playState = callback }

    fun registerIOSessionListener(callback: ICameraIOSessionCallback) { ioSession = callback }

    /** Connects in the background: the state is 1 until the camera has checked the login. */
    fun connect() {
        state = 1
        sdk.schedule({
            val account = reachable[uid]
            state = when (account) {
                null -> -8
                username to password -> 4
                else -> 3
            }
        }, 50, TimeUnit.MILLISECONDS)
    }

    fun getConnectState(): Int = state

    fun sendIOCtrl(type: Int, data: ByteArray) {
        sdk.execute {
            val (reply, result) = when {
                state != 4 -> null to -1
                type == 0x411C -> {
                    val index = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(4)
                    ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(0).putInt(index).putInt(STREAMS[index][2]).array() to 0
                }
                type == 0x9102 -> ByteArray(0) to 0
                ControlCommands.isSupported(type) -> data to 0
                else -> null to -1
            }
            ioSession?.receiveIOCtrlData(this, type, reply, result)
        }
    }

    fun startLiveShow(stream: Int, monitor: HiGLMonitor) = onSdk {
        this.stream = stream
        playbackTime = null
        startFrames()
    }

    fun stopLiveShow() = onSdk { stopFrames() }

    fun ChangeStream(stream: Int) = onSdk { this.stream = stream }

    fun getSnapshot(): Bitmap? = lastFrame

    fun startRecording(path: String) = onSdk { recording = FileOutputStream(path) }

    fun stopRecording() = onSdk {
        recording?.close()
        recording = null
    }

    fun startPlayback(day: VelreViaDefines.STimeDay, monitor: HiGLMonitor) = onSdk {
        playbackStart = day.utcSeconds()
        playbackTime = playbackStart * 1000
        startFrames()
    }

    fun stopPlayback() = onSdk {
        stopFrames()
        playbackTime = null
    }

    /** Pauses playback, or resumes it when paused. */
    fun SetPlaybackTimePause() = onSdk { paused = !paused }

    /** Moves playback to [seconds] of a recording [total] seconds long that began where playback started. */
    fun SetPlaybackSeekbar(seconds: Int, total: Int) = onSdk {
        if (playbackTime != null) playbackTime = (playbackStart + seconds) * 1000
    }

    fun startListening() { listening = true }

    fun stopListening() { listening = false }

    fun startTalk() { talking = true }

    fun stopTalk() { talking = false }

    fun disconnect(reason: Int) = onSdk {
        stopFrames()
        recording?.close()
        recording = null
        state = 0
    }

    fun Dinit() {
        sdk.shutdown()
    }

    private fun startFrames() {
        stopFrames()
        firstFrame = true
        paused = false
        frames = sdk.scheduleAtFixedRate({ frame() }, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS)
    }

    private fun stopFrames() {
        frames?.cancel(false)
        frames = null
    }

    private fun frame() {
        if (paused) return
        val size = STREAMS[stream]
        val bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(frameCount++ * 8 % 256, 96, 160))
        lastFrame = bitmap
        recording?.let { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val time = playbackTime ?: System.currentTimeMillis()
        playbackTime = playbackTime?.plus(FRAME_MS)
        if (firstFrame) {
            firstFrame = false
            playState?.callbackState(this, 0)
        }
        playState?.callbackPlayUTC(this, (time / 1000).toInt())
    }

    private fun onSdk(block: () -> Unit) {
        sdk.submit(block).get()
    }

    companion object {
        /** The cameras that are reachable: UID to username and password. */
        val reachable = ConcurrentHashMap<String, Pair<String, String>>()
        /** Every camera handle made, newest last, for whoever runs it to look at. */
        val cameras = CopyOnWriteArrayList<HiCamera>()
        private const val FRAME_MS = 100L
        /** Width, height and the vendor's resolution code of the main (0) and the sub (1) stream. */
        private val STREAMS = arrayOf(intArrayOf(1280, 720, 6), intArrayOf(640, 352, 7))
    }
}
