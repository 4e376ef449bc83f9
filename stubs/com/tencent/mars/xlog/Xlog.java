/*
 * Stand-in for Tencent Mars Xlog (not served here; its native libraries are Android-only): a small
 * working replacement. Once the appender is open, each entry (time, level, tag, message) is kept
 * in a buffer and written on a flush to a plain text file in logDir named with the prefix and the
 * day; while the console is open, entries go to logcat as well.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    public static final int LEVEL_ALL = 0;
    public static final int AppednerModeAsync = 0;

    private final StringBuilder buffer = new StringBuilder();
    private File file;
    private int level;
    private volatile boolean console;

    @Override
    public synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
        this.level = level;
        new File(logDir).mkdirs();
        file = new File(logDir, namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".xlog");
    }

    @Override
    public void log(int level, String tag, String msg) {
        if (console) {
            android.util.Log.println(android.util.Log.VERBOSE + level, tag, msg);
        }
        synchronized (this) {
            if (file != null && level >= this.level) {
                buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()))
                        .append(' ').append("VDIWE".charAt(level)).append('/').append(tag)
                        .append(": ").append(msg).append('\n');
            }
        }
    }

    @Override
    public synchronized void appenderFlush(boolean isSync) {
        if (file == null || buffer.length() == 0) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            android.util.Log.e("Xlog", "appenderFlush: " + file, e);
        }
    }

    @Override
    public void setConsoleLogOpen(boolean isOpen) {
        console = isOpen;
    }
}
