/*
 * Bridges the "flutter_log" method channel to this package's Log object, so Dart code can write
 * log entries natively. On attach it stores the application context and calls Log.init. The calls
 * i, d, v, w and e each go to the Log method of the same name, with "tag" and "msg" taken from a
 * map argument. "et" appends a stacktrace to the message, "init" runs Log.init again, and every
 * handled call replies success(null). On detach it unhooks the handler and flushes the log.
 */
package com.privilin.flutter_log

import android.content.Context

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterLogPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
        private const val TAG = "FlutterLogPlugin"
    }

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Kept so the "init" call can re-initialize Log with the same application context.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(
        @NonNull binding: FlutterPlugin.FlutterPluginBinding
    ) {
        channel = MethodChannel(binding.binaryMessenger, "flutter_log")
        channel.setMethodCallHandler(this)
        android.util.Log.w(TAG, "onAttachedToEngine: ${binding.applicationContext}")
        context = binding.applicationContext

        // Runs at attach, so Dart does not have to send "init" before logging.
        Log.init(binding.applicationContext)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "init" -> {
                android.util.Log.w(TAG, "onMethodCall: init")
                Log.init(context)
                result.success(null)
            }
            "i" -> {
                // Arguments must be a string map; the generic cast is unchecked, and a missing
                // "tag" or "msg" key passes null to Log.
                val param = call.arguments as Map<String, String>
                Log.i(param["tag"], param["msg"])
                result.success(null)
            }
            "d" -> {
                val param = call.arguments as Map<String, String>
                Log.d(param["tag"], param["msg"])
                result.success(null)
            }
            "v" -> {
                val param = call.arguments as Map<String, String>
                Log.v(param["tag"], param["msg"])
                result.success(null)
            }
            "w" -> {
                val param = call.arguments as Map<String, String>
                Log.w(param["tag"], param["msg"])
                result.success(null)
            }
            "e" -> {
                val param = call.arguments as Map<String, String>
                Log.e(param["tag"], param["msg"])
                result.success(null)
            }
            "et" -> {
                val param = call.arguments as Map<String, String>
                // Example: msg "boom" with stacktrace "at main" logs "boom\nat main"; a missing
                // key appears as the text "null".
                Log.e(param["tag"], "${param["msg"]}\n${param["stacktrace"]}")
                result.success(null)
            }
            else -> {
                // Any other method name tells the Dart side that it is not implemented.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Uses the package Log, not android.util.Log, so this entry goes through the same path and
        // is flushed next.
        Log.w(TAG, "onDetachedFromEngine: ")
        Log.flush()
    }
}
