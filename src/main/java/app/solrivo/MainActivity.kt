/*
 * Sets up the native side of the Flutter engine. It makes one discovery channel per engine and a
 * factory that builds a VendorCameraView for each "solrivo/vendor/view" platform view; both use
 * the engine's messenger. Permission results reach the base activity only when discovery does not
 * claim them. Clean-up cancels and drops discovery before the base class runs.
 */
package app.solrivo

import android.content.Context
import app.solrivo.vendor.CameraDiscoveryChannel
import app.solrivo.vendor.VendorCameraView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MainActivity : FlutterActivity() {
    private var discovery: CameraDiscoveryChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        discovery = CameraDiscoveryChannel(this, messenger)
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "solrivo/vendor/view",
            object : PlatformViewFactory() {
                // The cast throws if the creation arguments are missing or are not a map.
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    VendorCameraView(context, viewId, args as Map<*, *>, messenger)
            },
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A null discovery counts as not claiming the result.
        if (discovery?.onRequestPermissionsResult(requestCode) != true) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        discovery?.cancel()
        discovery = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
