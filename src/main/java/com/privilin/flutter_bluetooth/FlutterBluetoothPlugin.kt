/*
 * Bridges a Flutter Dart side to a BLE client through one method channel and two event channels.
 * The method channel takes commands to scan, connect, disconnect, send raw or hex-encoded bytes
 * and query the adapter, and answers with integer codes or a device list. BleClient reports back
 * through the listener callbacks, which forward to whichever event sinks onListen has stored.
 * Events raised before Dart listens are dropped because the sinks stay null. onAttachedToEngine
 * must run first, since every other method uses the lateinit handler, channels and client it
 * creates.
 */
package com.privilin.flutter_bluetooth

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.privilin.flutter_bluetooth.utils.ContextProvider
import com.privilin.flutter_bluetooth.utils.StringUtils
import com.privilin.flutter_bluetooth.utils.Toast

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class FlutterBluetoothPlugin : BleClient.BluetoothListener, FlutterPlugin, MethodCallHandler,
    EventChannel.StreamHandler {
    companion object {
        private const val TAG = "BluetoothPlugin"
    }

    private lateinit var methodChannel: MethodChannel
    /**
     * Main-looper handler that moves sink calls off BleClient callback threads onto the main
     * thread.
     */
    private lateinit var uiThreadHandler: Handler
    private lateinit var bleStateEventChannel: EventChannel
    /**
     * Stored by onListen for the argument "checkCoreBluetooth"; while null, state callbacks send
     * nothing.
     */
    private var bleStateSink: EventChannel.EventSink? = null
    private lateinit var receivedDataEventChannel: EventChannel
    /**
     * Stored by onListen for the argument "receiveData"; while null, received bytes are discarded.
     */
    private var receivedDataSink: EventChannel.EventSink? = null
    private lateinit var bleClient: BleClient


    /**
     * The handler and channels are created before the client gets this listener, so
     * uiThreadHandler is ready for any callback.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        uiThreadHandler = Handler(Looper.getMainLooper())

        methodChannel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_bluetooth")
        methodChannel.setMethodCallHandler(this)
        bleStateEventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "flutter_bluetooth/state")
        // Both event channels share this plugin as stream handler, so onListen tells them apart by
        // the listen argument, not by channel.
        bleStateEventChannel.setStreamHandler(this)
        receivedDataEventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "flutter_bluetooth/data")
        receivedDataEventChannel.setStreamHandler(this)

        Log.w(TAG, "onAttachedToEngine: ${flutterPluginBinding.applicationContext}")
        Toast.init(flutterPluginBinding.applicationContext)
        ContextProvider.init(flutterPluginBinding.applicationContext)

        bleClient = BleClient.getInstance()
        bleClient.setBluetoothListener(this)
        bleClient.initialize(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        com.privilin.flutter_log.Log.w(TAG, "onDetachedFromEngine: ")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startScan" -> {
                // Each found device becomes a map with "name" and "macAddrss" keys. A scan error
                // is answered with an empty list rather than a channel error, so Dart always
                // receives a list.
                bleClient.startLeScan(6_000)
                    .subscribe({
                        val devices = it.map { dev ->
                            mapOf("name" to dev.name, "macAddrss" to dev.address)
                        }
                        com.privilin.flutter_log.Log.i(TAG, "onMethodCall: startScan: $devices")
                        result.success(devices)
                    }, {
                        com.privilin.flutter_log.Log.e(TAG, "onMethodCall: 扫描蓝牙出错：$it")
                        Toast.show(it.message)
                        result.success(listOf<Any>())
                    })
            }
            "connectBle" -> {
                com.privilin.flutter_log.Log.i(TAG, "onMethodCall: connectBle: macAddress: ${call.arguments}")
                // The argument must be a String or the cast throws. The reply is 1 when the
                // connect completes and 2 on any error, delivered on the main thread via
                // observeOn.
                bleClient.connect(call.arguments as String)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                                result.success(1)
                    }, {
                        com.privilin.flutter_log.Log.e(
                            TAG,
                            "onMethodCall: 连接蓝牙[${call.arguments}]出错：$it"
                        )
                        result.success(2)
                    })
            }
            "disconnectBle" -> {
                com.privilin.flutter_log.Log.i(TAG, "onMethodCall: disconnectBle")
                // Replies 1 at once; the actual link loss is reported later through
                // onDeviceDisconnected on the state channel.
                bleClient.disconnect()
                result.success(1)
            }
            "sendBytes" -> {
                // Expects the Dart side to pass bytes, which arrive as a ByteArray; it uses the
                // same 1/2 reply codes as sendData.
                bleClient.send(call.arguments as ByteArray)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                                result.success(1)
                    }, {
                        com.privilin.flutter_log.Log.w(
                            TAG,
                            "onMethodCall: sendBytes: 数据发送失败：$it"
                        )
                        result.success(2)
                    })
            }
            "sendData" -> {
                com.privilin.flutter_log.Log.i(TAG, "onMethodCall: sendData: ${call.arguments}")
                // A malformed hex string is caught here and answered with 2, the same code as a
                // failed send, so Dart cannot tell the two apart.
                try {
                    val bytes = StringUtils.hexStrToBytes(call.arguments as String)
                    bleClient.send(bytes)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                                    result.success(1)
                        }, {
                            com.privilin.flutter_log.Log.w(
                                TAG,
                                "onMethodCall: sendData: 数据发送失败：$it"
                            )
                            result.success(2)
                        })
                } catch (e: Exception) {
                    com.privilin.flutter_log.Log.e(
                        TAG,
                        "onMethodCall: sendData: 十六进制数据[${call.arguments}]转换失败",
                        e
                    )
                    result.success(2)
                }
            }
            "initSdk" -> {
                // Only reports the adapter state, 1 if on and 0 if off; nothing is set up here.
                val bluetoothOpen = bleClient.isBluetoothOpen
                com.privilin.flutter_log.Log.i(TAG, "onMethodCall: initSdk: 蓝牙状态：$bluetoothOpen")
                result.success(if (bluetoothOpen) 1 else 0)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        com.privilin.flutter_log.Log.i(TAG, "onListen: $arguments")
        // A second listen with the same argument replaces the earlier sink, and any other argument
        // leaves both sinks unchanged.
        if (arguments == "checkCoreBluetooth") {
            bleStateSink = events
        } else if (arguments == "receiveData") {
            receivedDataSink = events
        }
    }

    /**
     * Only logs; the stored sink is kept and still receives events.
     */
    override fun onCancel(arguments: Any?) {
        com.privilin.flutter_log.Log.i(TAG, "onCancel: $arguments")
    }

    /**
     * State channel codes are 0 for off, 1 for on and 2 for connected. These three callbacks call
     * the sink on the calling thread, unlike onDeviceDisconnected.
     */
    override fun onBluetoothOff() {
        com.privilin.flutter_log.Log.i(TAG, "onBluetoothOff: ")
        Toast.show("蓝牙已关闭")
        bleStateSink?.success(0)
    }

    override fun onBluetoothOn() {
        com.privilin.flutter_log.Log.i(TAG, "onBluetoothOn: ")
        Toast.show("蓝牙已打开")
        bleStateSink?.success(1)
    }

    override fun onDeviceConnected() {
        com.privilin.flutter_log.Log.i(TAG, "onDeviceConnected: ")
        Toast.show("蓝牙设备已连接")
        bleStateSink?.success(2)
    }

    override fun onDeviceDisconnected() {
        com.privilin.flutter_log.Log.i(TAG, "onDeviceDisconnected: ")
        Toast.show("蓝牙连接已断开")
        // A disconnect sends 1, the same value as bluetooth on, so Dart sees it as adapter on with
        // no link.
        bleStateSink?.let { successOnUiThread(it, 1) }
    }

    override fun onDataReceived(data: ByteArray) {
        // The whole body is posted, so receivedDataSink is read when the runnable runs on the main
        // thread, not when the data arrives.
        uiThreadHandler.post {
            com.privilin.flutter_log.Log.v(TAG, "onDataReceived: ${StringUtils.bytesToHexStr2(data)}")
            receivedDataSink?.success(data)
        }
    }

    /**
     * Sends directly when already on the main looper and otherwise posts, so sink.success always
     * runs on the main thread, without an extra hop when it is already there.
     */
    private fun successOnUiThread(sink: EventChannel.EventSink, result: Any?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sink.success(result)
        } else {
            uiThreadHandler.post {
                sink.success(result)
            }
        }
    }
}
