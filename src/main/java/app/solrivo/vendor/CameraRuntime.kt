package app.solrivo.vendor

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * What all camera views share: one executor, so each view's operations queue behind its
 * connection setup, and the one view that drives the vendor SDK now.
 */
object CameraRuntime {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "vendor-camera").apply { isDaemon = true }
    }
    @Volatile
    private var current: VendorCameraView? = null

    fun executor(): ExecutorService = executor

    fun handler() = Handler(Looper.getMainLooper())

    fun currentView(): VendorCameraView? = current

    fun setCurrentView(view: VendorCameraView?) {
        current = view
    }

    /** The vendor SDK ships inside the app, so the app's own class loader holds it. */
    fun classLoader(context: Context): ClassLoader = context.classLoader
}
