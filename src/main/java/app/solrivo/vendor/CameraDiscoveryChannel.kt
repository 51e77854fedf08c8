/*
 * Bridges a Flutter method channel to Android Bluetooth LE so that Dart code can find nearby
 * cameras, connect to one, fetch the Wi-Fi networks it reports and send it Wi-Fi credentials. Dart
 * calls arrive in handleMethodCall, and scan hits and state changes go back through invokeMethod
 * on the same channel. Every Bluetooth callback reposts its work to the main-looper handler, so
 * the fields are only touched on the main thread. Only one connect, networks or configure call can
 * be in flight: its Result waits in pendingResult under a timeout until replyResult answers it and
 * resets the shared state. Connect must succeed before networks or configure, because both need
 * the characteristics gathered during service discovery.
 */
package app.solrivo.vendor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap
import java.util.UUID

import org.json.JSONObject

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Permissions are checked at run time through hasPermissions, and handleMethodCall turns any
 * SecurityException into a "permission" error.
 */
@SuppressLint("MissingPermission")
class CameraDiscoveryChannel(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    /**
     * Every Bluetooth callback posts its work here, and both timeouts run here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(messenger, "solrivo/camera-discovery").also {
        it.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }
    /**
     * Holds scan hits keyed by device address. Connect looks up its "id" argument here, and each
     * new scan clears the map.
     */
    private val devices = LinkedHashMap<String, BluetoothDevice>()
    /**
     * Filled by onServicesDiscovered and keyed by the upper-case 16-bit part of the UUID, such as
     * "2B12". It is cleared on each connect and each disconnect.
     */
    private val characteristics = LinkedHashMap<String, BluetoothGattCharacteristic>()
    /**
     * Holds the Result of the single in-flight connect, networks or configure call, and non-null
     * means busy. armTimeout sets it and replyResult clears it.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Holds a start call that is waiting for the permission dialog. onRequestPermissionsResult or
     * cancel answers it.
     */
    private var permissionResult: MethodChannel.Result? = null
    private var gatt: BluetoothGatt? = null
    private var scanning = false
    /**
     * Holds the framed configure message being written, and configureOffset is the index of the
     * first byte not yet sent.
     */
    private var payload = ByteArray(0)
    private var configureOffset = 0
    /**
     * Names the in-flight operation. Callbacks use it to decide whether a write, a descriptor
     * write or an incoming response belongs to them.
     */
    private var action = ""
    /**
     * Becomes true once the camera sends {"slt":"S"}. Only after that are later networks fragments
     * appended to responseBuffer.
     */
    private var networksStarted = false
    /**
     * Collects response fragments until they form one JSON object. It is reset when each operation
     * starts and in replyResult.
     */
    private val responseBuffer = ByteArrayOutputStream()
    /**
     * Matches four capital letters, a dash, six digits, a dash and then four or five capital
     * letters.
     */
    private val wifiPattern = Regex("[A-Z]{4}-[0-9]{6}-[A-Z]{4,5}")
    private val timeoutRunnable = Runnable { onOperationTimeout() }
    private val scanTimeoutRunnable = Runnable { onScanTimeout() }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "start" -> {
                    // Rejects a second start while the permission dialog is open, because
                    // permissionResult can hold only one caller.
                    if (permissionResult != null) {
                        result.error("busy", "正在请求蓝牙权限", null)
                        return
                    }
                    // This result is answered later from onRequestPermissionsResult, which the
                    // hosting activity must forward.
                    if (!hasPermissions()) {
                        permissionResult = result
                        emitState("permission")
                        activity.requestPermissions(requiredPermissions(), REQUEST_CODE_PERMISSIONS)
                        return
                    }
                    startScan()
                    result.success(null)
                }
                "stop" -> {
                    stopScan()
                    result.success(null)
                }
                "connect" -> {
                    val device = devices[call.argument<String>("id")]
                    // Also rejects a connect while another operation holds pendingResult.
                    if (device == null || pendingResult != null) {
                        result.error("device", "摄像头不可用或正在操作，请重新搜索", null)
                        return
                    }
                    stopScan()
                    // Drops any previous connection. pendingResult is null at this point, so the
                    // cancel error it sends reaches no caller.
                    disconnectGatt()
                    characteristics.clear()
                    action = "connect"
                    // The timeout is armed before connectGatt so that a null return can be
                    // answered through replyResult. Success is only reported after
                    // onDescriptorWrite.
                    armTimeout(result, 15_000L)
                    gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    if (gatt == null) replyResult(error = "无法连接摄像头蓝牙")
                }
                "networks" -> {
                    val indication = characteristics["2B13"]
                    val write = characteristics["2B12"]
                    // Both characteristics exist only after a connect has finished service
                    // discovery.
                    if (pendingResult != null || gatt == null || indication == null || write == null) {
                        result.error("connection", "请先连接摄像头", null)
                        return
                    }
                    action = "networks"
                    // Reset so that fragments from an earlier listing are not kept ahead of the
                    // camera's new "S" marker.
                    networksStarted = false
                    responseBuffer.reset()
                    armTimeout(result, 25_000L)
                    // Sends the request on 2B13 when that characteristic accepts writes with
                    // response. Otherwise it goes to 2B12 as a write without response.
                    val target = if ((indication.properties and
                            BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                    ) indication else write
                    if (!writeValue(target, " &".toByteArray(Charsets.UTF_8), target === write)) {
                        replyResult(error = "读取无线列表失败，可手动输入")
                    }
                }
                "configure" -> {
                    val ssid = call.argument<String>("ssid").orEmpty()
                    val password = call.argument<String>("password").orEmpty()
                    val write = characteristics["2B12"]
                    // The SSID must be 1 to 32 UTF-8 bytes and the password at most 63 bytes, and
                    // an empty password passes. Length is counted in bytes, so 11 three-byte
                    // characters (33 bytes) are rejected.
                    if (pendingResult != null || gatt == null || write == null ||
                        ssid.isEmpty() || ssid.toByteArray(Charsets.UTF_8).size > 32 ||
                        password.toByteArray(Charsets.UTF_8).size > 63
                    ) {
                        result.error("configuration", "连接或无线信息无效", null)
                        return
                    }
                    val message = JSONObject()
                        .put("s", ssid)
                        .put("p", password)
                        .put("l", 0)
                        .put("t", "26")
                        .put("d", 1)
                    // Framed as " $" + JSON + 0xFD 0xFE.
                    payload = " $".toByteArray(Charsets.UTF_8) +
                        message.toString().toByteArray(Charsets.UTF_8) + byteArrayOf(
                        0xfd.toByte(), 0xfe.toByte(),
                    )
                    configureOffset = 0
                    responseBuffer.reset()
                    action = "configure"
                    // The timeout is long because the payload goes out 20 bytes at a time with 50
                    // ms gaps, and the answer is then polled.
                    armTimeout(result, 60_000L)
                    // Only the first chunk is written here, and onCharacteristicWrite drives the
                    // rest.
                    writeNextChunk()
                }
                "disconnect" -> {
                    disconnectGatt()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (_: SecurityException) {
            result.error("permission", "请在系统设置中允许附近设备和蓝牙权限", null)
        } catch (_: Exception) {
            // If the failing call had already become the pending operation, replyResult also
            // clears its state and timeout. Otherwise the result is answered directly.
            if (pendingResult === result) replyResult(error = "蓝牙操作失败，请重试")
            else result.error("bluetooth", "蓝牙操作失败，请重试", null)
        }
    }

    private fun onScanTimeout() {
        stopScan()
        emitState("finished")
    }

    private fun onOperationTimeout() {
        replyResult(error = "摄像头未在规定时间内响应，请检查 Wi-Fi 后重试")
    }

    /**
     * The hosting activity must call this for each permission result. It returns false for other
     * request codes so the activity can handle them, and it re-checks permissions instead of
     * reading grant results.
     */
    fun onRequestPermissionsResult(requestCode: Int): Boolean {
        if (requestCode != REQUEST_CODE_PERMISSIONS) return false
        val pending = permissionResult
        // Cleared before answering, so a new start is accepted right away.
        permissionResult = null
        if (hasPermissions()) {
            try {
                startScan()
                pending?.success(null)
            } catch (_: Exception) {
                pending?.error("bluetooth", "无法启动蓝牙搜索", null)
            }
        } else {
            emitState("unauthorized")
            pending?.error("permission", "请在系统设置中允许附近设备和精确位置权限后重新搜索", null)
        }
        return true
    }

    private fun startScan() {
        // Clears any earlier scan and its timeout before the device list is emptied.
        stopScan()
        val adapter = bluetoothAdapter
        when {
            adapter == null -> { emitState("unsupported"); return }
            !adapter.isEnabled -> { emitState("poweredOff"); return }
        }
        devices.clear()
        scanning = true
        // The scan has no filters, so every advertiser is reported and scanCallback filters by
        // content.
        adapter.bluetoothLeScanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback,
        )
        emitState("scanning")
        // onScanTimeout ends the scan after 30 seconds, and stopScan removes this pending
        // callback.
        handler.postDelayed(scanTimeoutRunnable, 30_000L)
    }

    private fun stopScan() {
        handler.removeCallbacks(scanTimeoutRunnable)
        // The platform stop call is skipped without granted permissions. Failures while stopping
        // are ignored, and the flag is cleared in every case.
        if (scanning && hasPermissions()) {
            try {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            } catch (_: Exception) {
            }
        }
        scanning = false
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                // Drops results that were queued before the scan stopped.
                if (!scanning) return@post
                val record = result.scanRecord ?: return@post
                val name = record.deviceName ?: runCatching { result.device.name }.getOrNull().orEmpty()
                // The raw advertisement bytes are decoded as ISO-8859-1, which maps each byte to
                // one character, and also as UTF-8, so an identifier in either form can match.
                val text = name + " " + String(record.bytes, Charsets.ISO_8859_1) + " " +
                    String(record.bytes, Charsets.UTF_8)
                val wifi = wifiPattern.find(text)?.value.orEmpty()
                // A device is kept if the text holds the Wi-Fi style identifier or any of these
                // markers, ignoring case.
                val solriVo = Regex("(HLINK|IPC|CAM|SSAT|SSAU|C6F0)", RegexOption.IGNORE_CASE).containsMatchIn(text)
                if (wifi.isEmpty() && !solriVo) return@post
                val address = result.device.address
                // The uid prefers the matched identifier, then the name, then the end of the
                // address. For example, address AA:BB:CC:DD:EE:FF with neither gives BLE-DD:EE:FF.
                val uid = wifi.ifEmpty { name.ifEmpty { "BLE-${address.takeLast(8)}" } }
                // A repeated advertisement overwrites the same entry and is sent to Dart again
                // with a fresh RSSI.
                devices[address] = result.device
                channel.invokeMethod("device", mapOf(
                    "id" to address,
                    "uid" to uid,
                    "name" to name,
                    "rssi" to result.rssi,
                ))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post {
                stopScan()
                emitState("finished")
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(
            g: BluetoothGatt,
            status: Int,
            newState: Int,
        ) {
            handler.post {
                // Ignores callbacks from a connection that was replaced or closed.
                if (g !== gatt) return@post
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) replyResult(error = "读取蓝牙服务失败")
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    replyResult(error = "蓝牙已断开，尚未收到配置成功响应")
                    gatt = null
                    g.close()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post {
                if (g !== gatt) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    replyResult(error = "读取蓝牙服务失败")
                    return@post
                }
                // Collect the camera's provisioning characteristics by their 16-bit UUID.
                g.services.flatMap { it.characteristics }.forEach { characteristic ->
                    val short = characteristic.uuid.toString().substring(4, 8).uppercase()
                    if (short in listOf("2B11", "2B12", "2B13")) characteristics[short] = characteristic
                }
                val indication = characteristics["2B13"]
                // This is the standard Client Characteristic Configuration descriptor, which must
                // be written to turn on notifications or indications.
                val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                val descriptor = indication?.getDescriptor(cccd)
                if (indication == null || descriptor == null || characteristics["2B12"] == null
                    || !g.setCharacteristicNotification(indication, true)
                ) {
                    replyResult(error = "摄像头不支持无线配网服务")
                    return@post
                }
                // Uses notifications when 2B13 supports them, and indications otherwise.
                descriptor.value = if ((indication.properties and
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                if (!g.writeDescriptor(descriptor)) replyResult(error = "摄像头通知订阅失败")
            }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            handler.post {
                // Only a connect waits for this callback, so descriptor writes during other
                // operations are ignored.
                if (g !== gatt || action != "connect") return@post
                if (status == BluetoothGatt.GATT_SUCCESS) replyResult(true)
                else replyResult(error = "摄像头通知订阅失败")
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            handler.post {
                if (g !== gatt || pendingResult == null) return@post
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    replyResult(error = "蓝牙写入失败")
                } else if (action == "configure" && configureOffset < payload.size) {
                    handler.postDelayed({ writeNextChunk() }, 50)
                } else if (action == "configure" || action == "networks") {
                    scheduleRead()
                }
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // The bytes are copied before posting, so the parse sees them as they were even if the
            // characteristic's value changes later.
            val bytes = characteristic.value?.copyOf() ?: return
            handler.post { if (g === gatt) parseResponse(bytes) }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            val bytes = characteristic.value?.copyOf() ?: return
            handler.post { if (g === gatt && status == BluetoothGatt.GATT_SUCCESS) parseResponse(bytes) }
        }
    }

    // Sends the payload in 20-byte chunks; each following chunk is sent from the write callback.
    private fun writeNextChunk() {
        // Returns once the payload is fully sent or the operation has ended. A 45-byte payload is
        // written as bytes 0–19, 20–39 and 40–44.
        if (pendingResult == null || action != "configure" || configureOffset >= payload.size) return
        val characteristic = characteristics["2B12"] ?: return
        val end = minOf(configureOffset + 20, payload.size)
        // Each chunk is written without response to 2B12, and the offset advances only when the
        // write is accepted.
        if (!writeValue(characteristic, payload.copyOfRange(configureOffset, end), true)) {
            replyResult(error = "蓝牙写入失败，请重试")
        } else configureOffset = end
    }

    private fun scheduleRead() {
        // The delay lets the camera prepare its answer before 2B12 is read.
        handler.postDelayed({ readNetworkCharacteristic() }, 500)
    }

    private fun readNetworkCharacteristic() {
        // Drops the read if the operation ended during the delay.
        if (pendingResult == null) return
        characteristics["2B12"]?.let { gatt?.readCharacteristic(it) }
    }

    /**
     * Feeds one incoming fragment into the current action and answers pendingResult once a
     * complete answer is found.
     */
    private fun parseResponse(bytes: ByteArray) {
        if (pendingResult == null) return
        val text = String(bytes, Charsets.UTF_8)
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (action == "networks") {
            when {
                // A complete listing in a single fragment is answered directly.
                json?.optJSONArray("slt") != null -> replyResult(parseNetworks(json))
                json?.optString("slt") == "S" -> {
                    networksStarted = true
                    responseBuffer.reset()
                    return
                }
                json?.optString("slt") == "E" -> {
                    // On the end marker, the fragments buffered since "S" are parsed as one object
                    // that holds an "slt" array.
                    val networks = runCatching { parseNetworks(JSONObject(responseBuffer.toString("UTF-8"))) }.getOrNull()
                    if (networks == null) replyResult(error = "无法解析无线列表，可手动输入名称")
                    else replyResult(networks)
                    return
                }
                // After "S", every other fragment is appended. Before it, such fragments are
                // ignored.
                networksStarted -> responseBuffer.write(bytes)
            }
        } else if (action == "configure") {
            when {
                json?.has("wifimsg") == true -> {
                    // Any wifimsg value other than "fail" counts as progress and is not buffered.
                    if (json.optString("wifimsg") == "fail") replyResult(error = "摄像头未接受无线信息，请重试")
                    return
                }
                else -> responseBuffer.write(bytes)
            }
            // The buffer is re-parsed after each fragment. Once it forms an object with "state",
            // "ok" means success and any other value means rejection.
            val buffered = runCatching { JSONObject(responseBuffer.toString("UTF-8")) }.getOrNull()
            if (buffered != null && buffered.has("state")) {
                if (buffered.optString("state") == "ok") replyResult(true)
                else replyResult(error = "摄像头拒绝配置，请检查无线名称和密码")
                return
            }
        }
        // Caps buffered fragments at 65,536 bytes, so an endless stream ends with an error.
        if (responseBuffer.size() > 65_536) replyResult(error = "摄像头返回了无效响应")
    }

    /**
     * Replaces any earlier timeout. If no reply comes in time, the new one answers the result with
     * an error.
     */
    private fun armTimeout(result: MethodChannel.Result, timeoutMs: Long) {
        pendingResult = result
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, timeoutMs)
    }

    /**
     * Answers the pending caller at most once, because the result is taken and cleared before
     * replying. Later callbacks or the timeout then find nothing pending, and payload, action and
     * buffer are reset as well.
     */
    private fun replyResult(success: Any? = null, error: String? = null) {
        handler.removeCallbacks(timeoutRunnable)
        val result = pendingResult
        pendingResult = null
        payload = ByteArray(0)
        action = ""
        responseBuffer.reset()
        if (error != null) result?.error("bluetooth", error, null)
        else result?.success(success)
    }

    private fun writeValue(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        noResponse: Boolean,
    ): Boolean {
        // The write type and value are set on the characteristic object just before writing. A
        // false return means there is no connection or the stack refused the write.
        characteristic.writeType =
            if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = value
        return gatt?.writeCharacteristic(characteristic) == true
    }

    private fun disconnectGatt() {
        // Any pending operation is answered with a cancel error before the connection is closed.
        replyResult(error = "操作已取消")
        val current = gatt
        gatt = null
        characteristics.clear()
        current?.disconnect()
        current?.close()
    }

    /**
     * Tears everything down for the owner: it stops scanning, closes the connection, answers a
     * waiting permission request and detaches from the channel.
     */
    fun cancel() {
        stopScan()
        disconnectGatt()
        permissionResult?.error("cancelled", "操作已取消", null)
        permissionResult = null
        channel.setMethodCallHandler(null)
    }

    private fun emitState(state: String) = channel.invokeMethod("state", state)

    private fun hasPermissions(): Boolean = requiredPermissions().all {
        activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * On Android 12 (API 31) and later, this needs the nearby-device permissions plus both
     * location permissions. Earlier versions need only fine location.
     */
    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    private val bluetoothAdapter: BluetoothAdapter?
        get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Turns each entry of "slt" into a map of its keys, with JSON nulls as null. It throws if
     * "slt" is missing, and both callers either check for it first or catch the failure.
     */
    private fun parseNetworks(json: JSONObject): List<Map<String, Any?>> {
        val items = json.getJSONArray("slt")
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            item.keys().asSequence().associateWith { key ->
                item.get(key).takeIf { it != JSONObject.NULL }
            }
        }
    }

    companion object {
        const val REQUEST_CODE_PERMISSIONS = 4812
    }
}
