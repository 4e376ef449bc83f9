/*
 * Exposes two native calls on the "app_plugin" method channel: a device identifier lookup and
 * initialization of the Baidu map SDK. onAttachedToEngine must run first, because it creates the
 * channel, registers this instance as handler and stores the application context that both calls
 * use. For getDeviceId, releases above P answer with ANDROID_ID, while older ones ask
 * TelephonyManager for one IMEI per SIM slot, or a single device id below API 23. Every success
 * value is a list. Failures reply with code "-1" when no slot is reported and "-3" when any
 * exception is thrown.
 */
package com.lanvevik.privilin.flutter

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import com.baidu.mapapi.SDKInitializer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AppPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "AppPlugin"
    }

    /**
     * Set in onAttachedToEngine; as a lateinit field, touching it before attach throws.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * The application context from the binding, not an activity, used for the content resolver,
     * the telephony service and the SDK.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, "app_plugin")
        methodChannel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler so calls stop reaching this instance once the engine detaches.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDeviceId" -> {
                // "> P" means API 29 and later, where Android limits IMEI access to privileged
                // apps, so ANDROID_ID is used instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    val androidID =
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    Log.i(TAG, "getDeviceId: android_id --- $androidID")

                    result.success(listOf(androidID));
                } else {
                    try {
                        Log.i(TAG, "getDeviceId: Android版本： ${Build.VERSION.SDK_INT}")
                        val telephonyManager =
                            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        // phoneCount and the per-slot lookups below need API 23.
                        if (Build.VERSION.SDK_INT >= 23) {
                            val phoneCount = telephonyManager.phoneCount
                            if (phoneCount < 1) {
                                Log.w(TAG, "getDeviceId: 无SIM卡槽？")
                                result.error("-1", "无SIM卡槽？", null)
                                return
                            }
                            val imeiList = ArrayList<String>()
                            // Example: a dual-SIM phone reports phoneCount 2, so slots 0 and 1 are
                            // queried and the list holds two entries in slot order.
                            for (i in 0 until phoneCount) {
                                @Suppress("DEPRECATION")
                                val imei = if (Build.VERSION.SDK_INT >= 26) {
                                    telephonyManager.getImei(i)
                                } else {
                                    telephonyManager.getDeviceId(i)
                                }
                                imeiList.add(imei)
                            }
                            Log.i(TAG, "getDeviceId: Build.VERSION.SDK_INT >= 23, imei: $imeiList")
                            result.success(imeiList)
                        } else {
                            @Suppress("DEPRECATION")
                            val imei = telephonyManager.deviceId
                            Log.i(TAG, "getDeviceId: Build.VERSION.SDK_INT < 23, imei: $imei")
                            result.success(listOf(imei))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "getDeviceId: ", e)
                        result.error("-3", "获取IMEI出错", null);
                    }
                }
            }
            "initBaiduSdk" -> {
                Log.i(TAG, "onMethodCall: initBaiduSdk")
                // Depends on the context stored at attach.
                SDKInitializer.initialize(context)
            }
        }
    }
}
