/*
 * Shows a custom toast built from layout_toast, moving to the main thread when called from another
 * thread. init must run first, because it stores the Context used to inflate the view and the
 * main-looper Handler used to post from background threads.
 */
package com.privilin.flutter_bluetooth.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privilin.flutter_bluetooth.R;

public class Toast {

  private static Context mContext;
  private static Handler mHandler;

  public static void init(Context application) {
    mContext = application;
    mHandler = new Handler(Looper.getMainLooper());
  }

  public static void show(String text) {
    // On the main thread the toast is built directly; from any other thread the work is posted to
    // the main looper, where toast views must be created.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      showInternal(text, android.widget.Toast.LENGTH_SHORT);
    } else {
      mHandler.post(() -> {
        showInternal(text, android.widget.Toast.LENGTH_SHORT);
      });
    }
  }

  private static void showInternal(String text, int duration) {
    LayoutInflater inflater = (LayoutInflater) mContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.layout_toast, null);
    TextView tv = view.findViewById(R.id.tv);
    tv.setText(text);

    android.widget.Toast toast = new android.widget.Toast(mContext);
    // The view is centered vertically with a y offset of -46.
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, -46);
    toast.setDuration(android.widget.Toast.LENGTH_LONG);
    toast.setView(view);
    // The duration the caller passes is the one the toast keeps.
    toast.setDuration(duration);
    toast.show();
  }

  public static void showLong(String text) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      showInternal(text, android.widget.Toast.LENGTH_LONG);
    } else {
      mHandler.post(() -> {
        showInternal(text, android.widget.Toast.LENGTH_LONG);
      });
    }
  }
}
