/*
 * Holds one process-wide Context set by init. getContext throws IllegalStateException until init
 * has been called.
 */
package com.privilin.flutter_bluetooth.utils;

import android.content.Context;

public final class ContextProvider {
  static Context applicationContext;

  private ContextProvider() {

  }

  public static void init(Context ctx) {
    applicationContext = ctx;
  }

  public static Context getContext() {
    if (applicationContext == null) {
      throw new IllegalStateException("should init at first");
    }
    return applicationContext;
  }
}
