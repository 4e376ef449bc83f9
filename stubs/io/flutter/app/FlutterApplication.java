/*
 * Stand-in for the Flutter engine's FlutterApplication (the engine is not served here): the plain
 * Application that the app's MainApplication extends.
 */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
