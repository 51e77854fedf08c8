// Stand-in for the vendor camera SDK (a device's SDK, not rebuilt): the surface that a camera
// shows its video on. Nothing is drawn on it here.
package com.velrevia.control

import android.content.Context
import android.opengl.GLSurfaceView

class HiGLMonitor(context: Context) : GLSurfaceView(context)
