/*
 * Sets up file logging through com.jalralin.utils.Log and puts a crash handler in front of
 * whatever default handler already exists, so a crash is written and flushed to the file before
 * the earlier handling goes on.
 */
package com.jalralin.apputils;

import android.content.Context;

import com.jalralin.instagramfit.data.Constants;
import com.jalralin.utils.Log;

import java.io.File;

/**
 * Starts the app's file log (com.jalralin.utils.Log) and writes uncaught crashes into it.
 */
public class LogReport {
    private static final String TAG = "LogReport";

    /**
     * Turns file logging on or off and points it at the app's external files folder (prefix
     * Constants.CRASH_LOG_FILE). Without mounted storage there is no such folder and only logcat
     * is used. An uncaught exception is logged and flushed to the file, then handed to the
     * handler that was installed before; repeated calls install the crash handler only once.
     */
    public static void initLogReport(Context context, boolean log2File) {
        // The switch is set even when the path below is skipped for lack of storage.
        Log.setLog2File(log2File);
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            Log.setLogFilePath(dir.getAbsolutePath(), Constants.CRASH_LOG_FILE);
        }

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof test keeps a second call from wrapping a CrashHandler inside another,
        // which would log every crash twice.
        if (!(previous instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
        }
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
            // Flushed before passing the exception on, because the next handler may end the
            // process before buffered lines reach the file.
            Log.flush();
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, ex);
            }
        }
    }
}
