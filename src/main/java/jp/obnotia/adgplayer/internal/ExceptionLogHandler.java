/*
 * Captures the default handler at construction and forwards to it after logging, so installing
 * this keeps the app's own handler working; with no earlier handler the exception is only logged.
 */
package jp.obnotia.adgplayer.internal;

import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it on to the handler that was the
 * default when this one was made.
 */
public class ExceptionLogHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        AdgLogger.error("Uncaught exception: " + Log.getStackTraceString(e));
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
