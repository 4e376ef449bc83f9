/*
 * Checks that the Toast utility shows its layout, with the text in R.id.tv and a short or long
 * duration, both when called on the test thread and when called from another thread.
 */
package com.privilin.flutter_bluetooth.utils;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lanvevik.privilin.flutter.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {
    /**
     * Reads the latest toast, checks its duration and returns the text of its tv view.
     */
    private static String shown(int duration) {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        assertEquals(duration, toast.getDuration());
        return ((TextView) toast.getView().findViewById(com.privilin.flutter_bluetooth.R.id.tv)).getText().toString();
    }

    @Test
    public void showsTheLayoutToastFromAnyThread() throws Exception {
        Toast.init(RuntimeEnvironment.getApplication());
        Toast.show("short");
        assertEquals("short", shown(android.widget.Toast.LENGTH_SHORT));
        // The test waits for the thread to finish, then advance(0) runs any work it posted to a
        // looper before the toast is read.
        Thread other = new Thread(() -> Toast.showLong("long"));
        other.start();
        other.join();
        Host.advance(0);
        assertEquals("long", shown(android.widget.Toast.LENGTH_LONG));
    }
}
