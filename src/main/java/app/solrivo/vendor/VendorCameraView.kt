/*
 * Runs a vendor camera SDK, loaded by reflection through CameraRuntime's class loader, inside a
 * Flutter platform view, and links it to a MethodChannel that belongs to that one view.
 * Construction reads the connection arguments and installs the call handler. It then works on the
 * CameraRuntime executor: it releases the previous view, builds the SDK camera and GL surface on
 * the main handler, registers two dynamic-proxy listeners, connects and polls the connection
 * state, queries the stream resolutions and starts the live show. Channel operations run on the
 * executor and answer on the main handler. SDK callbacks send "state", "frameProgress", "profiles"
 * and "control" events back to Dart. The disposed flag, camera handle and the playback and record
 * flags are shared across these threads.
 */
package app.solrivo.vendor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class VendorCameraView(
    context: Context,
    id: Int,
    args: Map<*, *>,
    messenger: BinaryMessenger,
) : PlatformView {
    /**
     * A fixed container handed to Flutter; the GL surface is added to it after setup and removed
     * again by release.
     */
    private val root = FrameLayout(context)
    /**
     * The channel name includes the view id, so each view instance gets its own channel.
     */
    private val channel = MethodChannel(messenger, "solrivo/vendor/view/$id")
    /**
     * The callback passed to AudioFocus does not stop audio on the caller's thread; it queues
     * stopAudioAndTalk on the executor, where every other SDK call is made.
     */
    private val audio = AudioFocus(context) { CameraRuntime.executor().execute { stopAudioAndTalk() } }
    /**
     * Volatile because the executor, main-handler tasks and the SDK listener proxies all read it.
     */
    @Volatile
    private var disposed = false
    /**
     * Set on the main handler during setup and left null until then; every operation checks camera
     * for null before using cameraClass.
     */
    private var cameraClass: Class<*>? = null
    /**
     * The SDK camera handle; release sets it back to null, so later operations fail their check
     * and a second release skips the SDK teardown.
     */
    private var camera: Any? = null
    private var glView: GLSurfaceView? = null
    /**
     * Non-null only while a recording is running; it blocks startRecord and setStream, and
     * stopRecord returns it.
     */
    private var recordPath: String? = null
    /**
     * True once a playback has been started; it keeps live progress reports from firing and lets
     * callbackState mark playback as ready.
     */
    private var playingBack = false
    @Volatile
    private var playbackReady = false
    /**
     * Holds the one outstanding factoryReset result. The camera's reply, a send failure or the
     * 12-second timeout answers it, whichever comes first, and then clears it.
     */
    private var pendingReset: MethodChannel.Result? = null
    @Volatile
    private var pendingStream = false
    /**
     * The elapsedRealtime of the last progress report; setStream sets it to zero so the next
     * callback reports at once.
     */
    private var lastFrameTime = 0L
    /**
     * Mirrors whether talk is active; it stops listen from being enabled during a talk.
     */
    private var talking = false

    init {
        // These three arguments are required strings; a missing or non-string value throws here,
        // before the channel handler is installed.
        val uid = args["uid"] as String
        val username = args["username"] as String
        val password = args["password"] as String
        // "main" selects 0 and any other value, including none, selects 1, the same mapping
        // setStream uses.
        val streamType = if (args["profile"] == "main") 0 else 1

        channel.setMethodCallHandler { call, result ->
            if (call.method == "close") {
                dispose()
                result.success(null)
                return@setMethodCallHandler
            }
            // Listed methods run asynchronously; any other method name gets notImplemented.
            if (call.method in listOf("snapshot", "startRecord", "stopRecord", "playback",
                    "setStream", "factoryReset", "sendControl", "previewFrame",
                    "listen", "talk", "pausePlayback", "preparePlaybackSeek")) {
                if (call.method == "factoryReset") {
                    // A reset is refused without a camera, after dispose, or while another reset
                    // is pending, so at most one is in flight.
                    if (camera == null || disposed || pendingReset != null) {
                        result.error("offline", "请先打开预览，或等待当前复位请求完成", null)
                        return@setMethodCallHandler
                    }
                    // The result is stored before the send is queued, so a reply that arrives
                    // quickly still finds it.
                    pendingReset = result
                    CameraRuntime.executor().execute { requestReset() }
                    CameraRuntime.handler().postDelayed({
                        // Only this request's result; a later reset keeps its own 12 seconds.
                        if (pendingReset === result) {
                            result.error("timeout", "未收到摄像头复位确认", null)
                            pendingReset = null
                        }
                    }, 12_000)
                    return@setMethodCallHandler
                }
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as? Map<String, Any?> ?: emptyMap()
                CameraRuntime.executor().execute {
                    try {
                        val handle = camera
                        // A failed check throws IllegalStateException, which the catch below turns
                        // into a "media" error like any other failure.
                        check(handle != null && !disposed)
                        // Operations without a value of their own reply with true.
                        var reply: Any? = true
                        when (call.method) {
                            "snapshot" -> {
                                // playback=true requires a playback that has reported ready;
                                // live=true requires live mode; with neither flag there is no mode
                                // condition.
                                check(arguments["playback"] != true || (playingBack && playbackReady))
                                check(arguments["live"] != true || !playingBack)
                                // A null bitmap means no frame has been decoded yet, and the call
                                // fails.
                                val bitmap = cameraClass!!.getMethod("getSnapshot").invoke(handle) as? Bitmap
                                    ?: error("尚未收到画面")
                                val path = arguments["path"] as String
                                // Writes a JPEG at quality 92 and fails if compress returns false;
                                // the reply is the same path.
                                FileOutputStream(path).use {
                                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it))
                                }
                                reply = path
                            }
                            "previewFrame" -> {
                                // Unlike snapshot, a missing frame here gives a null reply instead
                                // of an error; frames are JPEG at quality 85 as a byte array.
                                check(!playingBack)
                                val bitmap = cameraClass!!.getMethod("getSnapshot").invoke(handle) as? Bitmap
                                reply = bitmap?.let {
                                    ByteArrayOutputStream().use { output ->
                                        check(it.compress(Bitmap.CompressFormat.JPEG, 85, output))
                                        output.toByteArray()
                                    }
                                }
                            }
                            "startRecord" -> {
                                // Recording is refused during playback or while already recording;
                                // recordPath is set only after the SDK call returns without error.
                                check(recordPath == null && !playingBack)
                                val path = arguments["path"] as String
                                cameraClass!!.getMethod("startRecording", String::class.java).invoke(handle, path)
                                recordPath = path
                            }
                            "stopRecord" -> {
                                // recordPath is cleared before the wait, so a failed check still
                                // leaves the view in the not-recording state.
                                cameraClass!!.getMethod("stopRecording").invoke(handle)
                                val path = recordPath
                                recordPath = null
                                // Waits 700 ms before checking the file; the reply is the path
                                // only if the file exists and is non-empty, since File.length() is
                                // 0 for a missing file.
                                Thread.sleep(700)
                                check(path != null && File(path).length() > 0)
                                reply = path
                            }
                            "playback" -> {
                                // Stops the running playback or the live show before starting a
                                // new playback, so switching between playbacks reuses the same
                                // surface.
                                if (playingBack) {
                                    cameraClass!!.getMethod("stopPlayback").invoke(handle)
                                } else {
                                    cameraClass!!.getMethod("stopLiveShow").invoke(handle)
                                }
                                // Loaded through the camera class's loader; the time struct is
                                // built from the caller's start bytes at offset 0.
                                val clazz = cameraClass!!.classLoader!!
                                    .loadClass("com.velrevia.content.VelreViaDefines\$STimeDay")
                                val day = clazz.getConstructor(ByteArray::class.java, Int::class.javaPrimitiveType)
                                    .newInstance(arguments["start"] as ByteArray, 0)
                                // playbackReady is reset before playingBack is set, so a playback
                                // snapshot waits for this session's callbackState 0 and live
                                // progress stops at once.
                                playbackReady = false
                                playingBack = true
                                val monitor = cameraClass!!.classLoader!!.loadClass("com.velrevia.control.HiGLMonitor")
                                cameraClass!!.getMethod("startPlayback", clazz, monitor)
                                    .invoke(handle, day, glView)
                            }
                            "setStream" -> {
                                // Stream switching is refused while recording or in playback, and
                                // the profile must be exactly "main" or "sub".
                                check(recordPath == null && !playingBack)
                                val profile = arguments["profile"] as? String
                                check(profile == "main" || profile == "sub")
                                // With pendingStream set and lastFrameTime at zero, the next
                                // callbackPlayUTC posts "streaming" and a progress report
                                // immediately.
                                pendingStream = true
                                lastFrameTime = 0L
                                cameraClass!!.getMethod("ChangeStream", Int::class.javaPrimitiveType)
                                    .invoke(handle, if (profile == "main") 0 else 1)
                            }
                            "pausePlayback" -> cameraClass!!.getMethod("SetPlaybackTimePause").invoke(handle)
                            "preparePlaybackSeek" -> {
                                // Seeking needs an active playback and 0 <= seconds < duration;
                                // for duration 60, seconds 0 to 59 pass and 60 fails. The target
                                // is passed before the total.
                                check(playingBack)
                                val total = (arguments["duration"] as Number).toInt()
                                val target = (arguments["seconds"] as Number).toInt()
                                check(total > 0 && target >= 0 && target < total)
                                cameraClass!!.getMethod("SetPlaybackSeekbar", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                                    .invoke(handle, target, total)
                            }
                            "listen" -> {
                                // Enabling is refused during a talk, and audio focus is taken
                                // before listening starts; focus is released if the SDK call
                                // throws or when listening is turned off.
                                val enabled = arguments["enabled"] == true
                                check(!talking || !enabled) { "松开麦克风后恢复声音" }
                                check(!enabled || audio.acquire()) { "声音焦点暂不可用" }
                                try {
                                    cameraClass!!.getMethod(if (enabled) "startListening" else "stopListening").invoke(handle)
                                } catch (error: Throwable) {
                                    audio.release(); throw error
                                }
                                if (!enabled) audio.release()
                            }
                            "talk" -> {
                                // Without RECORD_AUDIO, the code walks the ContextWrapper chain to
                                // an Activity, posts a permission request with code 7021 on the
                                // main thread, and fails this call, so Dart has to call again
                                // after the grant.
                                val enabled = arguments["enabled"] == true
                                if (enabled && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                                    var owner = context
                                    while (owner is ContextWrapper && owner !is Activity) owner = owner.baseContext
                                    val activity = owner as? Activity
                                    CameraRuntime.handler().post { activity?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7021) }
                                    throw IllegalStateException("Microphone permission required")
                                }
                                // Enabling talk stops listening first, so listen and talk never
                                // share the audio focus.
                                if (enabled) {
                                    cameraClass!!.getMethod("stopListening").invoke(handle)
                                    check(audio.acquire()) { "声音焦点暂不可用" }
                                }
                                // talking changes only after the SDK call succeeds; on failure it
                                // is reset to false and focus is released before the error goes on
                                // to the outer catch.
                                try {
                                    cameraClass!!.getMethod(if (enabled) "startTalk" else "stopTalk").invoke(handle)
                                    talking = enabled
                                } catch (error: Throwable) {
                                    talking = false; audio.release(); throw error
                                }
                                if (!enabled) audio.release()
                            }
                            "sendControl" -> {
                                // Only commands that ControlCommands accepts are sent, and data
                                // has to be a ByteArray.
                                val command = (arguments["command"] as Number).toInt()
                                check(isSupportedControl(command))
                                cameraClass!!.getMethod("sendIOCtrl", Int::class.javaPrimitiveType, ByteArray::class.java)
                                    .invoke(handle, command, arguments["data"] as ByteArray)
                            }
                        }
                        // MethodChannel results are answered on the platform thread, so the reply
                        // is posted to the main handler instead of being sent from the executor.
                        CameraRuntime.handler().post { result.success(reply) }
                    } catch (error: Throwable) {
                        // Unwraps one level of reflection wrapping so that both the log and the
                        // Dart error name the SDK's own exception class.
                        val cause = if (error is InvocationTargetException) error.targetException ?: error else error
                        // Logs only the first four stack frames of the cause.
                        Log.e("SolriVoMedia", "operation=${call.method} cause=${cause.javaClass.name} at=${cause.stackTrace.take(4).joinToString()}")
                        CameraRuntime.handler().post {
                            result.error("media", "摄像头操作失败：${cause.javaClass.simpleName}", null)
                        }
                    }
                }
                return@setMethodCallHandler
            }
            result.notImplemented()
        }

        // All SDK setup and connection work runs on the executor, off the main thread.
        CameraRuntime.executor().execute {
            try {
                // Only one view is active in CameraRuntime; the previous one is released before
                // this one registers.
                CameraRuntime.currentView()?.release()
                CameraRuntime.setCurrentView(this)
                // A dispose during the wait for the executor ends setup here; release for this
                // view is already queued by dispose.
                if (disposed) return@execute
                val loader = CameraRuntime.classLoader(context)
                val sdk = loader.loadClass("com.velrevia.control.HiCamera")
                val monitorClass = loader.loadClass("com.velrevia.control.HiGLMonitor")

                // The SDK objects and the surface are created on the main thread.
                val ready = CountDownLatch(1)
                var failure: Throwable? = null
                CameraRuntime.handler().post {
                    try {
                        // If the view was disposed before this ran, the latch still counts down
                        // and camera stays null.
                        if (disposed) return@post
                        cameraClass = sdk
                        camera = sdk.getConstructor(Context::class.java, String::class.java, String::class.java, String::class.java)
                            .newInstance(context, uid, username, password)
                        glView = monitorClass.getConstructor(Context::class.java).newInstance(context) as GLSurfaceView
                        root.addView(glView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                        val playback = loader
                            .loadClass("com.velrevia.callback.ICameraPlayStateCallback")
                        // Object methods are answered by the proxy itself, so the SDK sees
                        // identity equality and a stable hash; every other callback returns null.
                        val playbackProxy = Proxy.newProxyInstance(
                            loader,
                            arrayOf(playback),
                        ) { proxy, method, args ->
                            when (method.name) {
                                "equals" -> return@newProxyInstance proxy === args?.get(0)
                                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                                "toString" -> return@newProxyInstance "SolriVoPlaybackListener"
                            }
                            // Progress comes only from live mode; during playback these callbacks
                            // are ignored.
                            if (method.name == "callbackPlayUTC" && !playingBack) {
                                // The SDK passes the time in seconds as a signed Int; masking with
                                // 0xffff_ffff reads it as unsigned 32-bit, so -1 becomes
                                // 4294967295 instead of a negative timestamp.
                                val utc = (args?.get(1) as? Int)?.toLong()?.and(0xffff_ffffL)
                                val now = SystemClock.elapsedRealtime()
                                // Progress is reported at most once per second.
                                if (utc != null && now - lastFrameTime >= 1_000) {
                                    lastFrameTime = now
                                    // The first report after setStream also posts "streaming" and
                                    // clears pendingStream; seconds become milliseconds, so utc
                                    // 100 is sent as 100000.
                                    CameraRuntime.handler().post {
                                        if (!disposed && pendingStream) {
                                            pendingStream = false
                                            postState("streaming")
                                        }
                                        if (!disposed) channel.invokeMethod(
                                            "frameProgress",
                                            mapOf("timestampMilliseconds" to utc * 1000),
                                        )
                                    }
                                }
                            }
                            // Code 0 marks a playback as ready and reports "streaming" unless a
                            // stream switch is still waiting for progress; a negative code reports
                            // an error, and a null code does nothing.
                            if (method.name == "callbackState") {
                                val code = args?.get(1) as? Int
                                if (code == 0) {
                                    if (playingBack) playbackReady = true
                                    if (!pendingStream) postState("streaming")
                                }
                                if ((code ?: 0) < 0) postState("error", "SDK 解码错误 $code")
                            }
                            null
                        }
                        cameraClass!!.getMethod("registerPlayStateListener", playback)
                            .invoke(camera, playbackProxy)
                        val notify = loader
                            .loadClass("com.velrevia.callback.ICameraIOSessionCallback")
                        // Collects the main and sub labels from separate replies; a concurrent map
                        // because the proxy writes to it and the main thread copies it.
                        val supportedProfiles = ConcurrentHashMap<String, String>()
                        val notifyProxy = Proxy.newProxyInstance(
                            loader,
                            arrayOf(notify),
                        ) { proxy, method, args ->
                            when (method.name) {
                                "equals" -> return@newProxyInstance proxy === args?.get(0)
                                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                                "toString" -> return@newProxyInstance "SolriVoCapabilitiesListener"
                            }
                            // Every reply to a supported command is forwarded to Dart as a
                            // "control" event; a null payload becomes an empty array.
                            if (method.name == "receiveIOCtrlData" && args != null) {
                                val type = args[1] as Int
                                val result = args[3] as Int
                                val data = args[2] as? ByteArray ?: ByteArray(0)
                                if (isSupportedControl(type)) {
                                    CameraRuntime.handler().post { sendControlResult(type, result, data) }
                                }
                            }
                            // This reply and the 12-second timeout both run on the main handler.
                            // Whichever runs first answers the pending result and clears it, so
                            // the other no longer finds that result and does nothing.
                            if (method.name == "receiveIOCtrlData" && args != null && args[1] == 0x9102) {
                                val ok = args[3] == 0
                                CameraRuntime.handler().post {
                                    pendingReset?.apply {
                                        if (ok) success(true) else error("reset", "摄像头拒绝复位", null)
                                    }
                                    pendingReset = null
                                }
                            }
                            // Handles successful resolution replies of at least 12 bytes, read
                            // little-endian: the first int is skipped, the second is the stream
                            // index and the third the resolution code.
                            if (method.name == "receiveIOCtrlData" && args != null && args[1] == 0x411C && args[3] == 0) {
                                val data = args[2] as? ByteArray
                                if (data != null && data.size >= 12) {
                                    val stream = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                                    stream.int
                                    val streamIndex = stream.int
                                    val resolution = stream.int
                                    val label = mapOf(
                                        6 to "1280×720",
                                        7 to "640×352",
                                        13 to "1920×1080",
                                        16 to "2560×1440",
                                        17 to "800×448",
                                        20 to "2560×1920",
                                        22 to "3840×2160",
                                        23 to "2880×1620",
                                    )[resolution]
                                    // Codes outside the table or indices outside 0..1 are dropped;
                                    // for example, index 0 with code 13 stores "1920×1080" plus
                                    // the main-stream label under "main".
                                    if (label != null && streamIndex in 0..1) {
                                        val role = if (streamIndex == 0) "主码流" else "子码流"
                                        supportedProfiles[if (streamIndex == 0) "main" else "sub"] = "$label · $role"
                                        CameraRuntime.handler().post {
                                            // A copy is sent, so writes from later replies do not
                                            // touch the map being delivered.
                                            if (!disposed) channel.invokeMethod("profiles", HashMap(supportedProfiles))
                                        }
                                    }
                                }
                            }
                            null
                        }
                        cameraClass!!.getMethod("registerIOSessionListener", notify)
                            .invoke(camera, notifyProxy)
                    } catch (error: Throwable) {
                        failure = error
                    } finally {
                        ready.countDown()
                    }
                }
                // A timeout makes the check throw, and the outer catch reports it as a setup
                // error.
                check(ready.await(10, TimeUnit.SECONDS))
                failure?.let { throw it }
                // A dispose during setup releases here, before connect is ever called.
                if (disposed) { release(); return@execute }
                // Polls every 100 ms for up to 25 seconds until the state is 4, 3 or -8; on a
                // timeout the last polled value falls through to the else branch.
                cameraClass!!.getMethod("connect").invoke(camera)
                val deadline = System.currentTimeMillis() + 25_000
                var state = -1
                while (!disposed && System.currentTimeMillis() < deadline) {
                    state = cameraClass!!.getMethod("getConnectState").invoke(camera) as Int
                    if (state == 4 || state == 3 || state == -8) break
                    Thread.sleep(100)
                }
                if (disposed) { release(); return@execute }
                when (state) {
                    // States 3 and -8 each post their own error and release; state 4 continues;
                    // any other value throws into the catch.
                    3 -> { postState("error", "authentication: 摄像头密码错误"); release(); return@execute }
                    -8 -> { postState("error", "invalidConfiguration: 摄像头 UID 不正确"); release(); return@execute }
                    4 -> Unit
                    else -> error("SDK 连接失败 state=$state")
                }
                // Query the resolution of the main and the sub stream.
                ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0).putInt(0).array().also {
                        cameraClass!!.getMethod("sendIOCtrl", Int::class.javaPrimitiveType, ByteArray::class.java)
                            .invoke(camera, 0x411C, it)
                    }
                ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0).putInt(1).array().also {
                        cameraClass!!.getMethod("sendIOCtrl", Int::class.javaPrimitiveType, ByteArray::class.java)
                            .invoke(camera, 0x411C, it)
                    }
                // The live show starts on the profile chosen at creation, and listening is stopped
                // right after, so audio begins muted until "listen" enables it.
                cameraClass!!.getMethod("startLiveShow", Int::class.javaPrimitiveType, monitorClass).invoke(camera, streamType, glView)
                cameraClass!!.getMethod("stopListening").invoke(camera)
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                // The transport type is probed but not reported.
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                }
                // "connected" is posted here; "streaming" comes later from the playback callbacks.
                postState("connected", "连接中")
            } catch (error: Throwable) {
                // Unwraps any depth of reflection wrapping before naming the cause.
                var cause = error
                while (cause is InvocationTargetException) cause = cause.targetException
                postState("error", "SDK 播放失败：${cause.javaClass.simpleName}")
                release()
            }
        }
    }

    override fun getView(): View = root

    /**
     * Idempotent. disposed is set first so that queued tasks and callbacks stop sending events,
     * and release is queued behind operations already on the executor.
     */
    override fun dispose() {
        if (disposed) return
        disposed = true
        channel.setMethodCallHandler(null)
        CameraRuntime.executor().execute { release() }
    }

    /**
     * Releases focus, then stops recording, playback, talk, listening and live show, disconnects
     * and deinitialises in that order, each step swallowing its own failure so the rest still run.
     * The view is removed on the main thread. The current view is cleared only if it is still this
     * one, so a newer view stays registered.
     */
    private fun release() {
        audio.release()
        camera?.let { handle ->
            try {
                if (recordPath != null) cameraClass?.getMethod("stopRecording")?.invoke(handle)
                recordPath = null
            } catch (_: Throwable) {}
            try {
                if (playingBack) cameraClass?.getMethod("stopPlayback")?.invoke(handle)
                playingBack = false
            } catch (_: Throwable) {}
            try { cameraClass?.getMethod("stopTalk")?.invoke(handle) } catch (_: Throwable) {}
            try { cameraClass?.getMethod("stopListening")?.invoke(handle) } catch (_: Throwable) {}
            try { cameraClass?.getMethod("stopLiveShow")?.invoke(handle) } catch (_: Throwable) {}
            try { cameraClass?.getMethod("disconnect", Int::class.javaPrimitiveType)?.invoke(handle, 0) } catch (_: Throwable) {}
            try { cameraClass?.getMethod("Dinit")?.invoke(handle) } catch (_: Throwable) {}
        }
        camera = null
        CameraRuntime.handler().post {
            glView?.onPause()
            root.removeAllViews()
        }
        if (CameraRuntime.currentView() === this) CameraRuntime.setCurrentView(null)
    }

    private fun isSupportedControl(command: Int) = ControlCommands.isSupported(command)

    /**
     * Sends the reset command with an empty payload; if the send throws, the pending reset is
     * answered with an error and cleared on the main handler.
     */
    private fun requestReset() {
        try {
            cameraClass!!.getMethod("sendIOCtrl", Int::class.javaPrimitiveType, ByteArray::class.java)
                .invoke(camera, 0x9102, ByteArray(0))
        } catch (_: Throwable) {
            CameraRuntime.handler().post {
                pendingReset?.error("reset", "发送复位失败", null)
                pendingReset = null
            }
        }
    }

    /**
     * Stops listening and talk after a loss of audio focus without releasing focus, and clears
     * talking so listen can be enabled again.
     */
    private fun stopAudioAndTalk() {
        try { cameraClass?.getMethod("stopListening")?.invoke(camera) } catch (_: Throwable) {}
        try { cameraClass?.getMethod("stopTalk")?.invoke(camera) } catch (_: Throwable) {}
        talking = false
    }

    /**
     * Forwards a control reply to Dart unless the view has been disposed.
     */
    private fun sendControlResult(command: Int, status: Int, data: ByteArray) {
        if (!disposed) channel.invokeMethod(
            "control",
            mapOf("command" to command, "status" to status, "data" to data),
        )
    }

    /**
     * Posts to the main handler and checks disposed there, so no event reaches a closed channel;
     * detail defaults to empty.
     */
    private fun postState(state: String, detail: String = "") =
        CameraRuntime.handler().post {
            if (!disposed) channel.invokeMethod("state", mapOf("state" to state, "detail" to detail))
        }
}
