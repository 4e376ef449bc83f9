/*
 * Logs its own creation through android.util.Log after FlutterApplication's setup.
 */
package com.lanvevik.privilin.flutter

import android.util.Log

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()

        Log.i("MainApplication", "onCreate: ")
    }
}
