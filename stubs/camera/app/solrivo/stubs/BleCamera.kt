// Stand-in for a camera's Bluetooth provisioning side: a device, not rebuilt. Robolectric's
// Bluetooth shadows are its medium. It advertises its UID, offers one service with the 2B11, 2B12
// and 2B13 characteristics, and answers what is written to it: " &" with the Wi-Fi networks it
// sees, and a framed configure payload with whether it accepts the SSID and password in it.
package app.solrivo.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class BleCamera(
    val name: String,
    val address: String,
    private val networks: List<Map<String, Any?>>,
    private val ssid: String,
    private val password: String,
    private val rssi: Int = -55,
) {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)
    private val status = characteristic(0x2B11, BluetoothGattCharacteristic.PROPERTY_READ)
    private val write = characteristic(
        0x2B12,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
            BluetoothGattCharacteristic.PROPERTY_READ,
    )
    private val notify = characteristic(
        0x2B13,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(status)
        addCharacteristic(write)
        addCharacteristic(notify)
    }
    private val configure = ByteArrayOutputStream()

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Sends one advertisement (flags and the complete local name) to the scans running now. */
    fun advertise(adapter: BluetoothAdapter) {
        val text = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, (text.size + 1).toByte(), 0x09) + text)
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        // The camera sees each write before the phone is told that it went through.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, descriptor, status)

            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                app.onCharacteristicRead(g, c, value, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                received(g, app, c.value)
                app.onCharacteristicWrite(g, c, status)
            }
        })
        shadow.notifyConnection(address)
    }

    private fun received(gatt: BluetoothGatt, app: BluetoothGattCallback, value: ByteArray) {
        if (value.contentEquals(" &".toByteArray())) {
            val list = JSONObject().put("slt", JSONArray(networks.map { JSONObject(it) })).toString().toByteArray()
            if (list.size <= PACKET) {
                write.value = list
                return
            }
            send(gatt, app, """{"slt":"S"}""".toByteArray())
            list.asList().chunked(PACKET).forEach { send(gatt, app, it.toByteArray()) }
            send(gatt, app, """{"slt":"E"}""".toByteArray())
            return
        }
        if (value.size >= 2 && value[0] == ' '.code.toByte() && value[1] == '$'.code.toByte()) configure.reset()
        configure.write(value)
        val framed = configure.toByteArray()
        if (framed.size < 4 || framed[framed.size - 2] != 0xFD.toByte() || framed.last() != 0xFE.toByte()) return
        val message = JSONObject(String(framed, 2, framed.size - 4))
        configure.reset()
        when {
            message.optString("s") != ssid -> write.value = """{"state":"nossid"}""".toByteArray()
            message.optString("p") != password -> send(gatt, app, """{"wifimsg":"fail"}""".toByteArray())
            else -> write.value = """{"state":"ok"}""".toByteArray()
        }
    }

    /** A change notification on 2B13. */
    private fun send(gatt: BluetoothGatt, app: BluetoothGattCallback, packet: ByteArray) {
        notify.value = packet
        app.onCharacteristicChanged(gatt, notify, packet)
    }

    private companion object {
        /** The largest attribute value that one packet carries. */
        const val PACKET = 512

        fun uuid(short: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(short))

        fun characteristic(short: Int, properties: Int) = BluetoothGattCharacteristic(
            uuid(short),
            properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
    }
}
