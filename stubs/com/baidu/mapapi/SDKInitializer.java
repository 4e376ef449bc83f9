/*
 * Stand-in for the Baidu map SDK's SDKInitializer (a map renderer and key service, not served
 * here): it only logs the context it is given, so that initBaiduSdk runs.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {
    public static void initialize(Context context) {
        Log.i("SDKInitializer", "initialize: " + context);
    }
}
