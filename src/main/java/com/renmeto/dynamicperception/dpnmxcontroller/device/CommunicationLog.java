/*
 * Appends "tag:message" lines to an app-private file and, through log, also writes them to logcat.
 * All three methods synchronize on the class, so lines from different threads never interleave in
 * the file. initialize must run with a Context before any write, or logWithoutLog throws. Once the
 * file reaches 2 MB after a write it is deleted whole, so the next line starts a new file.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CommunicationLog {

    public static final String LOG_FILENAME = "log";
    private static final String PREFERRED_CHARSET = "UTF-8";
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, compared against the file length after each append.
     */
    private static final long MAX_FILESIZE = 2 * 1024 * 1024; // 2 MB
    private static Context _context;

    private CommunicationLog() {}

    /**
     * Wrapper method to synchronize FileIo and log messages.
     */
    static synchronized void logWithoutLog(String tag, String log) {
        FileOutputStream fos;
        if (_context == null) {
            throw new RuntimeException("Context must not be null, did you forget to initialize?");
        }
        try {
            fos = _context.openFileOutput(CommunicationLog.LOG_FILENAME, Context.MODE_APPEND);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file cannot be opened the line is dropped, and the caller gets no error.
            return;
        }

        try {
            fos.write(tag.getBytes(PREFERRED_CHARSET));
            fos.write(":".getBytes(PREFERRED_CHARSET));
            fos.write(log.getBytes(PREFERRED_CHARSET));
            fos.write("\n".getBytes(PREFERRED_CHARSET));
            fos.close();
            final File file = new File(_context.getFilesDir(), CommunicationLog.LOG_FILENAME);
            // The length is read after close, so it includes the line just written; at the limit
            // the whole log is removed, not trimmed.
            if (file.length() >= MAX_FILESIZE) {
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write still releases the file.
            try {
                fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Wrapper method to synchronize FileIo and log messages.
     */
    static synchronized void log(String tag, String log) {
        Log.d(tag, log); // debug
        logWithoutLog(tag, log);
    }

    static synchronized void initialize(Context context) {
        _context = context;
    }
}
