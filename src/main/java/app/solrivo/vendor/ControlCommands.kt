package app.solrivo.vendor

/**
 * The vendor IO-control codes that the camera screens may send through "sendControl". 0x411C
 * (stream resolution) and 0x9102 (factory reset) have their own paths in [VendorCameraView].
 */
object ControlCommands {
    private val supported = setOf(
        0x8101, // pan and tilt
        0x3105, // get display settings
        0x3106, // set display settings
        0x7111, // device info
        0x7112, // SD card info
        0x7113, // format SD card
        0x9101, // reboot
        0x2000, // days with recordings
    )

    fun isSupported(command: Int) = command in supported
}
