// Stand-in for the vendor camera SDK (a device's SDK, not rebuilt): the two listener types that
// the app registers on a camera.
package com.velrevia.callback

import com.velrevia.control.HiCamera

interface ICameraPlayStateCallback {
    /** 0 when the first frame of a live view or playback is shown; negative on a decoding error. */
    fun callbackState(camera: HiCamera, state: Int)

    /** The time of the frame just shown, in seconds since 1970. */
    fun callbackPlayUTC(camera: HiCamera, utc: Int)
}

interface ICameraIOSessionCallback {
    /** The camera's reply to an IO-control request: result 0 when it was carried out. */
    fun receiveIOCtrlData(camera: HiCamera, type: Int, data: ByteArray?, result: Int)
}
