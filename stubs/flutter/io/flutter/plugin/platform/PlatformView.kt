// Stand-in for Flutter's engine (not the real embedding): platform views are made by the
// registered factory when the Dart side asks for one, with no rendering behind them.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()
    private var nextId = 0

    /** What the Dart side's platform view widget asks for: the new view's id. */
    fun createView(viewType: String, args: Any?): Int {
        val factory = registry.factories[viewType] ?: error("No factory for $viewType")
        val id = nextId++
        factory.create(context, id, args)
        return id
    }
}
