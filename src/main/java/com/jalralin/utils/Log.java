package com.jalralin.utils;

import android.text.format.Time;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Log {
    /**
     * Buffered characters beyond which println writes the buffer to the file.
     */
    private static final int MAX_BUFF_SIZE = 20000;
    /**
     * On-disk size in bytes past which the next message switches to the other file, emptying it.
     */
    private static final int MAX_FILE_SIZE = 200000;
    
    public final static String fileExtension = ".log";
    private static String logFileDir;
    private static String logFileNamePrefix;
    private static Log instance;
    /**
     * Cleared by any failure to open a log file, after which println only writes to logcat.
     */
    private static boolean log2File = true;
    private static boolean flushEveryTime = false;
    private StringBuilder logBuilder;
    private FileOutputStream logFileStream;
    private File logFile;
    /**
     * Index, 0 or 1, of the file the next getNewLogFilePath call returns.
     */
    private static int fileCount = 0;

    /**
     * Turning this on also builds the singleton and tries to open a file; turning it off only
     * stops buffering and leaves any open stream as it is.
     */
    public static void setLog2File(boolean log) {
        log2File = log;
        Log mLog = getInstance();
        if (log2File) {
            mLog.createLogFile();
        }
    }

    public static boolean getLog2File() {
        return log2File;
    }

    public static void setFlushEveryTime(boolean flush) {
        flushEveryTime = flush;
    }

    /**
     * Once a file is open, createLogFile returns early, so a new directory or prefix only takes
     * effect at the next rotation.
     */
    public static void setLogFilePath(String dir, String fileName) {
        logFileDir = dir;
        logFileNamePrefix = fileName;
        Log mLog = getInstance();
        if (log2File) {
            mLog.createLogFile();
        }
    }

    /**
     * Runs inside the first getInstance call; if the path is not set yet, createLogFile returns
     * without opening anything.
     */
    private Log() {
        android.util.Log.e("", "Log instance=" + instance);
        if (log2File) {
            createLogFile();
        }
    }

    /**
     * Chooses the file to continue, opens it for appending and creates the buffer; on failure it
     * closes whatever was opened, clears the fields and turns file logging off.
     */
    private void createLogFile(){
        if(logFile != null || logFileStream != null || logFileDir == null || logFileNamePrefix == null){
            return;
        }

        try {
            fileCount = getNextFileCount();
            logFile = new File(getNewLogFilePath());
            logFileStream = new FileOutputStream(logFile, true);
            logBuilder = new StringBuilder();
        } catch (Exception e) {
            e.printStackTrace();
            logFile = null;
            if (logFileStream != null) {
                try {
                    logFileStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                logFileStream = null;
            }
            log2File = false;
        }
    }

    // Continue with the older of the two rotating log files
    private int getNextFileCount() {
        // Returns the index of the more recently modified file, so appending resumes there. A
        // missing file counts as time 0, so when neither file exists, or both have the same time,
        // 0 is chosen.
        long mostEditTime = 0;
        long preEditTime = 0;
        File preFile = new File(logFileDir + "/" + logFileNamePrefix + 0 + fileExtension);
        if(preFile.exists()){
            preEditTime = preFile.lastModified();
        }
        
        File mostFile = new File(logFileDir + "/" + logFileNamePrefix + 1 + fileExtension);
        if(mostFile.exists()){
            mostEditTime = mostFile.lastModified();
        }
        
        return preEditTime >= mostEditTime ? 0 : 1;
    }

    /**
     * Returns the path for the current fileCount and then flips fileCount, so the next rotation
     * targets the other file: with fileCount 1 it returns prefix1.log and leaves 0.
     */
    private static String getNewLogFilePath() {
        String path = logFileDir + "/" + logFileNamePrefix + fileCount + fileExtension;
        fileCount += 1;
        fileCount %= 2;
        return path;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    private static synchronized Log getInstance() {
        if (instance == null) {
            instance = new Log();
            android.util.Log.println(android.util.Log.ERROR, "", "Log instance=" + instance);
        }
        return instance;
    }

    public static int v(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return println(android.util.Log.VERBOSE, tag, msg + '\n' +
                android.util.Log.getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(android.util.Log.DEBUG, tag, msg + '\n' +
                android.util.Log.getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(android.util.Log.INFO, tag, msg + '\n' +
                android.util.Log.getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(android.util.Log.WARN, tag, msg + '\n' +
                android.util.Log.getStackTraceString(tr));
    }

    public static int w(String tag, Throwable tr) {
        return println(android.util.Log.WARN, tag, android.util.Log.getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(android.util.Log.ERROR, tag, msg + '\n' +
                android.util.Log.getStackTraceString(tr));
    }

    /**
     * The message always reaches logcat. With file logging active, the size check runs before the
     * line is appended, and the return value is 0 instead of logcat's result.
     */
    public static int println(int priority, String tag, String msg) {
        Log mLog = getInstance();
        if (!log2File || mLog.logBuilder == null) {
            return android.util.Log.println(priority, tag, msg);
        } else {
            android.util.Log.println(priority, tag, msg);

            // File size is measured on disk, so text still in the buffer is not counted until the
            // next flush.
            checkFileSize();
            synchronized (Log.class) {
                mLog.logBuilder.append("\r\n");
                mLog.logBuilder.append(getCurrentTime());
                mLog.logBuilder.append("--> ").append(tag).append(" -->").append(msg);
            }

            if (mLog.logBuilder.length() > MAX_BUFF_SIZE || flushEveryTime) {
                Log.flush();
            }
            return 0;
        }
    }

    /**
     * Writes the whole buffer in the platform default charset and flushes the stream; with no
     * stream open the text is simply dropped by the clear below.
     */
    public static synchronized void flush() {
        Log mLog = getInstance();
        if (mLog.logBuilder == null) {
            return;
        }

        if (mLog != null && mLog.logFileStream != null) {
            try {
                mLog.logFileStream.write(mLog.logBuilder.toString().getBytes());
                mLog.logFileStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        synchronized (Log.class) {
            // The buffer is cleared even when the write failed, so those lines are dropped rather
            // than retried. flush holds this lock from the write on, so no line appended after
            // the write is cleared unwritten.
            mLog.logBuilder.delete(0, mLog.logBuilder.length());
        }
    }

    /**
     * Closes the full file and reopens the other one in overwrite mode, so logging alternates
     * between two files and each switch erases the older one's content.
     */
    private static synchronized void checkFileSize() {
        Log mLog = getInstance();
        if (mLog != null && mLog.logFile != null) {
            if (mLog.logFile.length() > MAX_FILE_SIZE) {
                try {
                    mLog.logFileStream.close();
                    mLog.logFile = new File(getNewLogFilePath());
                    mLog.logFileStream = new FileOutputStream(mLog.logFile, false);
                } catch (IOException e) {
                    // As when the first file cannot be opened, file logging is turned off.
                    mLog.logFile = null;
                    mLog.logFileStream = null;
                    log2File = false;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Local time to the second from android.text.format.Time, plus the millisecond part padded to
     * three digits, so a time 7 ms past the second ends in .007.
     */
    public static String getCurrentTime() {
        Time t = new Time();
        Calendar cl = Calendar.getInstance();
        long time = cl.getTimeInMillis();
        t.set(cl.getTimeInMillis());
        return t.format("%Y-%m-%d %H:%M:%S") + "." + String.format("%03d", time % 1000) ;
    }
}
